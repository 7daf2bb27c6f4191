package com.calmevo.orderahead.model;

import com.d.a.b.f;
import com.d.b.k;
import com.google.a.o;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.ResultChecks;
import c.a.a.d_2;
import c.a.b_2;
import c.a.g;

/**
 * Base for requests whose result resolves a promise with the request itself; data holds the parsed
 * payload.
 */
public abstract class ApiRequest<T, D> {

    protected b_2<T, Exception, Number> pending;
    protected D data;

    public g<T, Exception, Number> fetch() {
        return fetchIfStale(false);
    }

    public g<T, Exception, Number> fetchIfStale(boolean stale) {
        // Callers share one fetch in flight unless stale forces a new one.
        if (pending == null || stale) {
            pending = new d_2<T, Exception, Number>();

            AppUtils.debugLog(this, String.format("fetching: %s", getUrl()));

            k.b(AppServices.application())
                    .c(AppServices.application())
                    .b(getUrl())
                    .a(this)
                    .a()
                    .a(createCallback(pending));
        }

        return pending.a();
    }

    public g<T, Exception, Number> save() {
        // Each save gets its own promise, so concurrent saves are not merged.
        b_2<T, Exception, Number> deferred = new d_2<T, Exception, Number>();

        AppUtils.debugLog(this, String.format("saving: %s", getUrl()));

        ResultChecks.createResultSource()
            .b(getHttpMethod(), getUrl())
            .b(createRequestBody().getJsonObject())
            .a()
            .a(createCallback(deferred))
        ;

        return deferred.a();
    }

    private f<o> createCallback(final b_2<T, Exception, Number> deferred) {
        return new f<o>() {
            @Override
            public void a(Exception e, o data) {
                if (isSuccess(e, data)) {
                    D object = parse(data);

                    // Invalid payloads keep the previous data but still resolve successfully.
                    if (isValid(object))
                        setData(object);

                    onComplete();

                    // Resolves with the request object, so T must be this subclass's type.
                    deferred.a((T) ApiRequest.this);
                } else {
                    deferred.b(transformError(e, data));
                }

                // Clears the shared fetch slot only when this callback owns it, so a completed
                // save or an older fetch does not drop a newer fetch; clearing it makes the next
                // fetch request again.
                if (pending == deferred)
                    pending = null;
            }
        };
    }

    protected Exception transformError(Exception e, o data) {
        return e;
    }

    protected abstract D parse(o result);

    protected void setData(D object) {
        data = object;
    }

    protected boolean isValid(D data) {
        return true;
    }

    protected boolean isSuccess(Exception e, o result) {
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
