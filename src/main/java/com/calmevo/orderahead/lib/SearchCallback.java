package com.calmevo.orderahead.lib;

import c.a.d_2;

import java.util.List;

class SearchCallback implements d_2<List<String> > {

  final SearchTask task;
  SearchCallback(SearchTask task) {
	this.task = task;
  }
  
  @Override
  public void a(List<String> results) {
	// only the newest query may publish its results
	if( this.task.filter.lastQuery == this.task.query) {
	  this.task.filter.adapter.publishStrings(results.toArray(new String[results.size()] ));
	}
  }
}
