package com.calmevo.orderahead.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/** An edit text that includes the action button in the editor action mode. */
public class ActionEditText extends EditText {
    /** Constructor */
    public ActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /** Constructor */
    public ActionEditText(Context context) {
        super(context);
    }

    /* Include the action button as the IME action for the editor. */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // Clearing this flag keeps the IME action button shown even when the field is multi-line.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return ic;
    }
}
