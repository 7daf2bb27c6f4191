/*
 * Copies the checkbox and the primary and secondary text views from the layout into
 * CheckboxRowView's fields when ButterKnife binds it, and clears them on unbind. The first two
 * must exist or findRequiredView fails. The secondary one is looked up optionally and stays null
 * when missing, which CheckboxRowView checks before each use.
 */
package com.calmevo.orderahead.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;

public class CheckboxRowView$$ViewBinder<T extends CheckboxRowView> implements ButterKnife.ViewBinder<T> {
	
	@Override
	public void bind(ButterKnife.Finder finder, T target, Object context) {
		View view;
		
		view = finder.findRequiredView(context, R.id.check_box, "field 'checkBox'");
		target.checkBox = finder.castView(view, R.id.check_box, "field 'checkBox'");
		
		view = finder.findRequiredView(context, R.id.primary_text, "field 'primary'");
		target.primary = finder.castView(view, R.id.primary_text, "field 'primary'");
		
		view = finder.findOptionalView(context, R.id.secondary_text, null);
		target.secondary = finder.castView(view, R.id.secondary_text, "field 'secondary'");
	}
	
	@Override
	public void unbind(T target) {
		target.checkBox = null;
		target.primary = null;
		target.secondary = null;
	}
	
}
