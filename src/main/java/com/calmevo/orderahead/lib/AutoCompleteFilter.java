/*
 * Handles each query on Filter's worker thread: it shows the stored items, ignores the query, or
 * starts a debounced place search whose results bypass publishResults.
 */
package com.calmevo.orderahead.lib;

import android.widget.Filter;

class AutoCompleteFilter extends Filter  {
	final AutoCompleteAdapter adapter;
	Object lastQuery;
	private Debouncer debouncer = new Debouncer();
	
	AutoCompleteFilter(AutoCompleteAdapter adapter) {
	   this.adapter= adapter;
	}
	
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
	   FilterResults filterResults = null;
	   if(adapter.items.size() > 0 && (constraint == null || constraint.length() == 0)) {
		 // show the stored items for an empty query
		adapter.publishStrings(null);

		filterResults = new FilterResults();
		filterResults.count = adapter.items.size();
		filterResults.values = adapter.items;

	   }else if (constraint == null || constraint.length() < 3) {
		  // One or two characters, such as "ab", start no search; an empty query also lands here
		  // when no items are stored.
		  return null;  
	   } else {
		  String newString= constraint.toString();
		 
		  SearchTask task = new SearchTask(this, newString, constraint) ;
		  // Typing "abc" and then "abcd" within 200 ms cancels the first task, so only "abcd" is
		  // searched.
		  debouncer.schedule(task, 200);
		}
	   return  filterResults;
	}

	@Override
	protected void publishResults(CharSequence constraint,FilterResults results) {
	}
}
