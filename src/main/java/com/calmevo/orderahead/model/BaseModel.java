/*
 * Gives subclasses shared access to their raw JSON, the Store it belongs to and the
 * FulfillmentType settings, all set in the constructor, with public getters for the store and the
 * settings.
 */
package com.calmevo.orderahead.model;

import org.json.JSONObject;

public abstract class BaseModel {
  protected JSONObject json;
  protected Store context;
  protected FulfillmentType settings;
  
  public BaseModel(JSONObject json, Store context, FulfillmentType settings) {
    this.context = context;
    this.json = json;
    this.settings = settings;
  }
  
  public Store getContext() {
    return context;
  }
  
  public FulfillmentType getSettings() {
    return settings;
  }
}
