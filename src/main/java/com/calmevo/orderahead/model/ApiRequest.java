/*
 * Loads a server resource as JSON through fetch, or sends it through save, and exposes the outcome
 * as a jdeferred promise. Both paths use one shared callback. It checks for success, parses the
 * reply with the subclass's parse, stores the result when it is valid, runs the onComplete hook,
 * then resolves. Subclasses supply the URL and the parser, and may override the validity, success,
 * error, body and HTTP method hooks.
 */
package com.calmevo.orderahead.model;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.google.gson.JsonObject;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.ResultChecks;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public abstract class ApiRequest<T, D> {

    /**
     * Deferred for the fetch in flight. Callers that fetch while it is set share its promise. The
     * callback clears it when that request finishes, so the next fetch goes back to the network.
     */
    protected Deferred<T, Exception, Number> pending;
    protected D data;

    public Promise<T, Exception, Number> fetch() {
        return fetchIfStale(false);
    }

    public Promise<T, Exception, Number> fetchIfStale(boolean stale) {
        // Passing stale as true starts a new request even while one is pending. The older deferred
        // still settles, but it no longer clears pending, because the callback only nulls pending
        // when it is the same deferred.
        if (pending == null || stale) {
            pending = new DeferredObject<T, Exception, Number>();

            AppUtils.debugLog(this, String.format("fetching: %s", getUrl()));

            Ion.getDefault(AppServices.application())
                    .build(AppServices.application())
                    .load(getUrl())
                    .group(this)
                    .asJsonObject()
                    .setCallback(createCallback(pending));
        }

        return pending.promise();
    }

    /**
     * Unlike fetch, each save gets its own deferred and never stores it in pending, so two calls
     * send two requests.
     */
    public Promise<T, Exception, Number> save() {
        Deferred<T, Exception, Number> deferred = new DeferredObject<T, Exception, Number>();

        AppUtils.debugLog(this, String.format("saving: %s", getUrl()));

        ResultChecks.ion()
            .load(getHttpMethod(), getUrl())
            .setJsonObjectBody(createRequestBody().getJsonObject())
            .asJsonObject()
            .setCallback(createCallback(deferred))
        ;

        return deferred.promise();
    }

    private FutureCallback<JsonObject> createCallback(final Deferred<T, Exception, Number> deferred) {
        return new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject data) {
                if (isSuccess(e, data)) {
                    D object = parse(data);

                    // An invalid parse still runs onComplete and resolves the promise, and the
                    // previous data stays in place.
                    if (isValid(object))
                        setData(object);

                    onComplete();

                    // Resolves with the request object itself rather than the parsed data, so T is
                    // expected to be the concrete subclass type. The cast is unchecked.
                    deferred.resolve((T) ApiRequest.this);
                } else {
                    deferred.reject(transformError(e, data));
                }

                if (pending == deferred)
                    pending = null;
            }
        };
    }

    protected Exception transformError(Exception e, JsonObject data) {
        return e;
    }

    protected abstract D parse(JsonObject result);

    protected void setData(D object) {
        data = object;
    }

    protected boolean isValid(D data) {
        return true;
    }

    protected boolean isSuccess(Exception e, JsonObject result) {
        return ResultChecks.isValidResult(e, result);
    }

    public abstract String getUrl();

    protected JsonObjectWrapper createRequestBody() {
        return new JsonObjectWrapper();
    }

    protected String getHttpMethod() {
        return "POST";
    }

    protected void onComplete() { }
}
