/*
 * Passes place suggestions to the adapter only while lastQuery still holds this task's query
 * string itself (compared by identity), so replies to replaced queries are dropped.
 */
package com.calmevo.orderahead.lib;

import org.jdeferred.DoneCallback;

import java.util.List;

class SearchCallback implements DoneCallback<List<String> > {

  final SearchTask task;
  SearchCallback(SearchTask task) {
	this.task = task;
  }
  
  @Override
  public void onDone(List<String> results) {
	// only the newest query may publish its results
	if( this.task.filter.lastQuery == this.task.query) {
	  this.task.filter.adapter.publishStrings(results.toArray(new String[results.size()] ));
	}
  }
}
