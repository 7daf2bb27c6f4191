/*
 * Feeds an autocomplete dropdown from two sources. The stored DeliveryAddress list is shown while
 * filterStrings is null, and search result strings take over once set. AutoCompleteFilter reads
 * items on its worker thread and returns search results through publishStrings, which moves to the
 * UI thread before swapping the strings and notifying the view.
 */
package com.calmevo.orderahead.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.model.DeliveryAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable,  ViewUtils.TagFactory {
   
	private final Context context;
	
	private String[] filterStrings;
	
	List<DeliveryAddress> items = null;

	public AutoCompleteAdapter(Context context) {
		this (context, new DeliveryAddress[0]);
	}

	public AutoCompleteAdapter(Context context, DeliveryAddress[] items) {
		super();
		this.context = context;
		this.items = new ArrayList<DeliveryAddress>(Arrays.asList(items));
	}

	public void setFilterStrings(String[] stringArray) {
		this.filterStrings= stringArray;
		this.notifyDataSetChanged();
	}
	
	private boolean isFiltering() {
		return this.filterStrings != null;		
	}
	
	@Override
	public int getCount() {
		// Caps the rows at 10, so 25 search results still show only 10 rows.
		return Math.min(isFiltering() ? this.filterStrings.length : items.size(), 10);
	}

	@Override
	public Object getItem(int loc) {
		// Returns a String while filtering and a DeliveryAddress otherwise; getView shows either
		// one through toString.
		return isFiltering() ? this.filterStrings[loc] : this.items.get(loc);
	}

	@Override
	public long getItemId(int loc) {
		return loc;
	}
	@Override
	public View getView(int loc, View convert, ViewGroup parent) {
		View row = ViewUtils.inflateWithTag(this.context, this, convert, parent, R.layout.item_text_only_1_list);
		ViewHolder holder = (ViewHolder ) row.getTag();
		
		holder.label.setText(getItem(loc).toString());
		return row;
	}

	/**
	 * The context must be an Activity for this cast to post to the UI thread. Passing null clears
	 * the search results and brings back the stored items.
	 */
	final void publishStrings(final String[] strings) {
	   ((Activity) context).runOnUiThread(new Runnable() {                     
		  @Override
         public void run() {
			setFilterStrings(strings);
		  }
	   });
	}
	
	@Override
    public Filter getFilter() {
       // Each call builds a new filter with its own debouncer and lastQuery.
       return new AutoCompleteFilter(this);
    }

	private class ViewHolder {
		private TextView label;	
	}

	@Override
	public Object createTag(View view) {
		ViewHolder holder = new ViewHolder ();
		holder.label = (TextView) view.findViewById(R.id.primary_text); 
		return holder;
	}

}
