/*
 * Blocks edits that would leave a text field's content outside a decimal pattern built from the
 * two digit limits. filter assembles the full text the edit would produce and tests it. If the
 * text does not match, filter returns the replaced slice so the old text stays; if it matches,
 * filter returns null to accept the edit.
 */
package com.calmevo.orderahead.lib;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
	
	Pattern pattern;
	public DecimalInputFilter(int digitsBeforeZero,int digitsAfterZero) {
		String expression = "[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?"; 
	
		pattern= Pattern.compile(expression);
	}

	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Joins the text before the edit, the inserted slice and the text after it, so the whole
		// result is checked.
		String oldPlusInsert = (dstart > 0 ? dest.subSequence(0, dstart).toString() : "")
				+ (end > start ? source.subSequence(start, end) : "") 
				+ ((dest.length() > dend) ? dest.subSequence(dend, dest.length()) : "");
		Matcher matcher = pattern.matcher(oldPlusInsert);
		if(!matcher.matches())
			return (dend > dstart) ? dest.subSequence(dstart, dend) : "";
		
		return null;
		
	}

}
