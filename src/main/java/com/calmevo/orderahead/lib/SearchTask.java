/*
 * Runs on the Debouncer's Timer thread after the delay. It sends the query and the session
 * location to GeocoderUtils.autocompletePlaces and attaches a SearchCallback to the returned
 * promise.
 */
package com.calmevo.orderahead.lib;

import com.calmevo.orderahead.app.AppServices;

import java.util.TimerTask;

class SearchTask extends TimerTask {

	 final AutoCompleteFilter filter;
	 final String query;
	 final CharSequence constraint;
	 
	 SearchTask(AutoCompleteFilter filter, String query, CharSequence constraint) {
		this.filter = filter;
		this.query = query;
		this.constraint = constraint;
	 }

	 @Override
	 public void run() {
		// Set before the request, so an earlier request that finishes later is ignored by its
		// SearchCallback.
		this.filter.lastQuery = this.query;
		GeocoderUtils.autocompletePlaces(constraint.toString(), 
				AppServices.getSession().getLocation(),
				true).done(new SearchCallback(this));
	 }  
}
