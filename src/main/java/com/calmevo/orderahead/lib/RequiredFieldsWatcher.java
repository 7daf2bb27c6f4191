/*
 * Counts each watched field's first text change in a counter shared by one TextWatcher per field.
 * The instance stays reachable only through those listeners. watchEmptyFields limits the set to
 * fields that are empty when it is called.
 */
package com.calmevo.orderahead.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Given a set of edit texts, disable the provided button until all of the edit 
 * texts in the set have been modified by the user.
 */
public class RequiredFieldsWatcher {  
	private Button button;
	private EditText[] fields ;
	private final int[] filledCount = new int[] { 0 }; 

	private RequiredFieldsWatcher(EditText[] fields, Button button) { 
		this.fields = fields;
		this.button = button;
		// if all of the fields are filled, then auto-enable button     
		button.setEnabled(fields.length == 0);
		for(final EditText field :fields ) { 
			field.addTextChangedListener(createWatcher(field));
		}
	}
	public static void watchEmptyFields(EditText[] fields, Button button) { 
		List<EditText> emptyFields = new ArrayList<EditText>(); 
		for(EditText field :fields) { 
			if( field.getText().length() == 0) {
				emptyFields.add(field);     
			}
		} 
		// If no field is empty, the array has length 0 and the button is enabled at once.
		watch(emptyFields.toArray(new EditText[emptyFields.size()] ), button); 
	}

	public static void watch( EditText[] fields, Button button) { 
		new RequiredFieldsWatcher(fields, button); 	     
	} 

	private TextWatcher createWatcher(final EditText field) { 
		return new TextWatcher() {                  
			private boolean notified = false; 

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start,int count, int after) { }

			public void afterTextChanged(Editable s) { 
				// With three fields, edits in two leave the count at 2 and the button disabled,
				// and the first edit in the third field makes 3 and enables it. Clearing a field
				// later never disables the button again.
				if(!this.notified) {
					this.notified = true;

					int updatedCount =  ++filledCount[0]; 
					if(updatedCount >= fields.length ) { 
						button.setEnabled(true); 
					}
				}
				final TextWatcher watcher = this;
				// Removal is posted to run after this callback returns, rather than inside it.
				field.post(new Runnable() { 	
					@Override
					public void run() {
						field.removeTextChangedListener(watcher);
					}
				});
			}
		};
	}
}
