/*
 * Shows a checkbox row with a primary line, an optional secondary line and an optional icon, and
 * tapping anywhere on the row toggles the box. Views are bound lazily through ensureBound, so
 * setContent, setEnabled, setChecked and isChecked work whether or not ButterKnife has bound the
 * view yet.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.lib.AppUtils;

public class CheckboxRowView extends RelativeLayout {
	
	@Bind(R.id.check_box)
	CheckBox	checkBox;
	
	@Bind(R.id.primary_text)
	TextView	primary;
	
	@Bind(R.id.secondary_text)
	TextView	secondary;
	
	public CheckboxRowView(Context context) {
		super(context);
	}
	
	public CheckboxRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setContent(String primaryString, String secondaryString, int primaryDrawableAddEnd, boolean checked,
		final CompoundButton.OnCheckedChangeListener listener) {
		ensureBound();
		
		primary.setText(primaryString);
		// A positive value is treated as a drawable resource placed on the left of the primary
		// text; zero or less keeps whatever drawable the text already had.
		if (primaryDrawableAddEnd > 0) {
			Drawable d = ContextCompat.getDrawable(getContext(), primaryDrawableAddEnd);
			primary.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			primary.setCompoundDrawablePadding((int) AppUtils.dpToPx(5));
		}
		if (secondaryString != null && secondary != null) {
			secondary.setText(secondaryString);
		}
		checkBox.setChecked(checked);
		
		// Each call replaces the row listener. The callback fires only for row clicks, not for
		// setChecked or direct changes to the box, and it reports the state after the toggle.
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkBox.setChecked(!checkBox.isChecked());
				if (listener != null) {
					listener.onCheckedChanged(checkBox, checkBox.isChecked());
				}
			}
		});
	}
	
	private void ensureBound() {
		if (checkBox == null) {
			ButterKnife.bind(this);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		ensureBound();
		checkBox.setEnabled(enabled);
		primary.setEnabled(enabled);
		if (secondary != null) {
			secondary.setEnabled(enabled);
		}
	}
	
	public void setChecked(boolean b) {
		ensureBound();
		checkBox.setChecked(b);
	}
	
	public boolean isChecked() {
		ensureBound();
		return checkBox.isChecked();
	}
}
