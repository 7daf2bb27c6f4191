/*
 * Specialises the request base for payloads held as a JSON object wrapper. An id field marks a
 * record the server already has, which makes save use PUT rather than POST, and save sends the
 * current data object as the body.
 */
package com.calmevo.orderahead.model;

import com.google.gson.JsonObject;
import com.calmevo.orderahead.json.JsonObjectWrapper;

public abstract class JsonApiRequest<T> extends ApiRequest<T, JsonObjectWrapper> {

    @Override
    protected JsonObjectWrapper parse(JsonObject data) {
        return wrap(data);
    }

    @Override
    protected void setData(JsonObjectWrapper object) {
        applyData(object);
    }

    /**
     * Takes a parsed payload as the new data; subclasses override it to read or merge the reply.
     */
    protected void applyData(JsonObjectWrapper object) {
        data = object;
    }

    public JsonObjectWrapper copyData() {
        return new JsonObjectWrapper(data.toJsonString());
    }

    public String getId() {
        return data.getString("id");
    }

    public boolean isNew() {
        // Null data counts as new, so the method choice works before anything is loaded. getId and
        // copyData, by contrast, need data to be set.
        return data == null || !data.hasValue("id");
    }

    @Override
    protected String getHttpMethod() {
        return isNew() ? "POST" : "PUT";
    }

    protected JsonObjectWrapper wrap(JsonObject item) {
        return new JsonObjectWrapper(item);
    }

    @Override
    protected JsonObjectWrapper createRequestBody() {
        return data;
    }
}
