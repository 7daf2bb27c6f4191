package com.calmevo.orderahead.model;

import com.google.a.o;
import com.calmevo.orderahead.json.JsonObjectWrapper;

/**
 * data is a JsonObjectWrapper; an id marks a record already stored on the server.
 */
public abstract class JsonApiRequest<T> extends ApiRequest {

    @Override
    protected Object parse(o data) {
        return wrap(data);
    }

    public JsonObjectWrapper copyData() {
        // Deep copy through a JSON string, so edits to the result do not touch data.
        return new JsonObjectWrapper(((JsonObjectWrapper) data).toJsonString());
    }

    public String getId() {
        return ((JsonObjectWrapper) data).getString("id");
    }

    public boolean isNew() {
        return data == null || !((JsonObjectWrapper) data).hasValue("id");
    }

    @Override
    protected String getHttpMethod() {
        // Records without an id are created with POST, and existing ones are updated with PUT.
        return isNew() ? "POST" : "PUT";
    }

    protected JsonObjectWrapper wrap(o item) {
        return new JsonObjectWrapper(item);
    }

    @Override
    protected JsonObjectWrapper createRequestBody() {
        // Sends the current data as is; null before the first fetch or set.
        return (JsonObjectWrapper) data;
    }
}
