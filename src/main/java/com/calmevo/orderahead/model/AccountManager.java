/*
 * Keeps the signed-in user as one JSON object that is saved to and restored from PreferenceStore
 * under "user"; a null object means logged out. Login, signup and profile calls replace that
 * object through applyUserData and announce changes on the bus with send. Addresses and cards are
 * cached arrays built from the object or from later fetches: addresses drop whenever the object is
 * replaced, and cards are replaced by a fetch and cleared on logout. The nested
 * CurrentOrdersLoader only reacts to bus events after setTarget registers it. Notification, tip
 * and preparation-type settings are stored straight in PreferenceStore.
 */
package com.calmevo.orderahead.model;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.koushikdutta.async.future.FutureCallback;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.google.gson.JsonObject;
import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AccountNotifications;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.app.PreferenceStore;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.ApiRequest;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.EventForwarder;
import com.calmevo.orderahead.lib.IntBitSet;
import com.calmevo.orderahead.lib.JsonUtils;
import com.calmevo.orderahead.lib.LocationFinder;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.lib.ResultChecks;
import com.calmevo.orderahead.lib.Tickable;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager extends EventForwarder {
    /**
     * Set only by updateCompanyFlag and cleared only by logout; loadUser does not recompute it, so
     * after a restart it stays false until a login, signup or promo response sets it.
     */
    private boolean hasCompanyIds = false;

    /**
     * Holds the user's current orders as an Order[] in the inherited data field; every cast here
     * relies on each assignment storing that type. Bus events trigger refetches, and as a Tickable
     * it refetches from execute.
     */
    public class CurrentOrdersLoader extends com.calmevo.orderahead.model.ApiRequest<CurrentOrdersLoader, Order[]> implements Tickable{
        @Override
        public String getUrl() {
            // The URL is built twice, once for the log line and once for the return value.
            AppUtils.debugLogFormatted(this, "PULLING CURRENT ORDERS: %s", ApiUrls.currentOrderUrl());
            return ApiUrls.currentOrderUrl();
        }

        @Override
        protected Order[] parse(JsonObject jsonObject) {
            return parseOrders(jsonObject);
        }

        @Override
        protected void setData(Order[] result) {
            // Goes through setOrders so every fetched list is also broadcast.
            setOrders((Order[]) result);
        }

        public CurrentOrdersLoader() {
            // Runs after the superclass constructor, so getOrders and the loops over data have an
            // empty array before the first response arrives.
            resetOrders();
        }

        @Subscribe
        public void orderCancelled(ArgumentHolders.OrderCancelledHolder event) {
            fetch();
        }

        @Subscribe
        public void orderPlaced(ArgumentHolders.OrderPlacedHolder event) {
            // Placing an order also refreshes the profile; the null callback is allowed because
            // refreshUser checks for it.
            fetch();
            refreshUser(null);
        }

        @Subscribe
        public void loginStateChange(ArgumentHolders.LoginStateChangedHolder event) {
            // The empty list is broadcast at once so listeners drop the previous user's orders
            // before the new fetch, which fetch rejects anyway if the user has just logged out.
            resetOrders();
            send(new ArgumentHolders.OrderArrayHolder((Order[]) data));
            fetchIfStale(true);
        }

        /**
         * Does not broadcast; callers that need listeners updated send the holder themselves.
         */
        public void resetOrders() {
            data = new Order[0];
        }

        @Subscribe
        public void PastOrderFetch(ArgumentHolders.OrderFetchedHolder event) {
            // Replaces the matching entry in place, found by id; only the first match changes, an
            // order not in the list is ignored, and no event is sent.
            Order refreshed = event.order;
            for (int i = 0; i < ((Order[]) data).length; i++) {
                if (((Order[]) data)[i].getId().equals(refreshed.getId())) {
                    ((Order[]) data)[i] = refreshed;
                    break;
                }
            }
        }

        protected Order[] parseOrders(JsonObject response) {
            // An empty "orders" array gives a zero-length result, which setData then stores and
            // broadcasts.
            JsonArrayWrapper orders = new JsonObjectWrapper(response).getArray("orders");
            Order[] result = new Order[orders.size()];
            for (int i = 0; i < orders.size(); i++) {
                result[i] = new Order(orders.getJsonObject(i));
            }
            return result;
        }

        @Override
        public Promise<CurrentOrdersLoader, Exception, Number> fetch() {
            // When logged out no request is made and the promise is already rejected with a bare
            // Exception, so polling never runs without a user.
            if (!isLoggedIn()) {
                return new DeferredObject<CurrentOrdersLoader, Exception, Number>().reject(new Exception()).promise();
            } else {
                return super.fetch();
            }
        }

        public Order[] getOrders() {
            return (Order[]) data;
        }

        protected void setOrders(Order[] orders) {
            data = orders;
            AppUtils.debugLogFormatted(this, "Current order count: %d", ((Order[]) data).length);
            // Every stored list, including an empty one, reaches listeners as an OrderArrayHolder.
            send(new ArgumentHolders.OrderArrayHolder((Order[]) data));
        }

        @Override
        protected boolean isSuccess(Exception ex, JsonObject result) {
            // Requires both the base check and a true "success" field; a missing field counts as
            // failure.
            return super.isSuccess(ex, result) && (new JsonObjectWrapper(result).getBooleanOr("success", false));
        }

        @Override
        public void execute() {
            // Each tick starts a fetch and drops its promise.
            fetch();
        }

        @Override
        public long getDelayMillis() {
            // Returns 60000 ms between ticks.
            return 60 * 1000;
        }
    }

    /**
     * Created by the field initializer before the constructor body runs, but it receives bus
     * events only once setTarget registers it.
     */
    public CurrentOrdersLoader currentOrders = new CurrentOrdersLoader();

    /**
     * Orders saved addresses before recent ones, then by the parsed sort key in descending order;
     * ties compare as equal so Arrays.sort keeps their relative order.
     */
    private static final Comparator<DeliveryAddress> addressComparator = new Comparator<DeliveryAddress>() {
        @Override
        public int compare(DeliveryAddress lhs, DeliveryAddress rhs) {
            // For two saved addresses whose ids parse to 5 and 3, the one parsing to 5 returns -1
            // and sorts first; an unsaved address sorts after both whatever its key.
            if (lhs.isSaved() && !rhs.isSaved()) {
                return -1;
            } else if (!lhs.isSaved() && rhs.isSaved()) {
                return 1;
            } else if (AppUtils.parseCheckCode(lhs.getId()) > AppUtils.parseCheckCode(rhs.getId())) {
                return -1;
            } else {
                return AppUtils.parseCheckCode(lhs.getId()) < AppUtils.parseCheckCode(rhs.getId()) ? 1 : 0;
            }
        }
    };

    /**
     * Only applySignupResponse moves the mode off DEFAULT and nothing here resets it; FREE can be
     * seen only as neither default nor delivery.
     */
    private enum OrderMode {
        DEFAULT, DELIVERY, FREE
    }

    private OrderMode orderMode = OrderMode.DEFAULT;
    /**
     * Lazy cache kept sorted by addressComparator; null means it must be rebuilt from userJson by
     * ensureAddresses.
     */
    private DeliveryAddress[] addresses;
    /**
     * Null until fetchCards or getCurrentCard fills it, which is what hasCards tests; logout sets
     * it back to null.
     */
    private PaymentCard[] cards;
    /**
     * Milliseconds since the epoch of the last login, signup or company-id update; 0 until then
     * and not persisted.
     */
    private long lastUpdated = 0;
    /**
     * Null means logged out; isLoggedIn and most getters depend on this.
     */
    private JSONObject userJson;
    private LocationFinder locationHelper;
    private ResultCallback orderCallback;

    public AccountManager(Context context) {
        // The location helper is built before loadUser; loadUser also runs the one-time
        // notification settings migration.
        locationHelper = new LocationFinder(context);
        loadUser();
        if (userJson != null) {
            AppUtils.debugLog(this, "User loaded: " + userJson);
        }
    }

    public String getAuthToken() {
        // Yields an empty string when logged out, and optString also gives an empty string when
        // the key is missing.
        return isLoggedIn() ? userJson.optString("auth_token") : "";
    }

    public void logout() {
        // Sent while the user data still exists so subscribers can read it before it is cleared.
        send(new ArgumentHolders.BeforeLogoutHolder(this));
        userJson = null;
        hasCompanyIds = false;
        cards = null;
        addresses = null;
        // Stores null under "user", so the next loadUser finds no user.
        saveUser();
        // Fires after all state is cleared; the orders loader reacts by emptying its list.
        send(new ArgumentHolders.LoginStateChangedHolder(this));
    }

    @Override
    public void setTarget(Bus target) {
        super.setTarget(target);
        // The loader's @Subscribe handlers receive events only from this registration on.
        registerOnBus(currentOrders);
    }

    public boolean hasFirstName() {
        return AppUtils.isNotEmpty(getFirstName());
    }

    /**
     * Only ever sets the flag to true; an empty or missing list later does not clear it, and only
     * logout clears it.
     */
    private void updateCompanyFlag() {
        // Needs the key to be a non-empty array; for example a one-element "company_ids" sets the
        // flag.
        if (userJson.has("company_ids") && userJson.optJSONArray("company_ids").length() > 0) {
            hasCompanyIds = true;
        }
    }

    private void markUpdated() {
        // Wall-clock time, so the value is comparable with System.currentTimeMillis elsewhere.
        lastUpdated = System.currentTimeMillis();
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Checks only the keys present, so a partial form validates just its own fields; an empty list
     * means no problem was found.
     */
    public List<String> validateFields(JsonObjectWrapper attrs) {
        List<String> messages = new ArrayList<>();
        if (attrs.has("email") && !attrs.getString("email").contains("@")) {
            messages.add(AppServices.getStringById(R.string.signup_invalid_email));
        }
        // For {"password":"abc","password_confirmation":"abd"} both this check and the next add a
        // message, giving two entries.
        if (attrs.has("password") && attrs.getString("password").length() < 6) {
            messages.add(AppServices.getStringById(R.string.signup_password_short));
        }
        if (attrs.has("password") && !attrs.getString("password").equals(attrs.getString("password_confirmation"))) {
            messages.add(AppServices.getStringById(R.string.signup_password_match));
        }
        if (attrs.has("first_name") && attrs.getString("first_name").length() == 0) {
            messages.add(AppServices.getStringById(R.string.profile_no_first));
        }
        if (attrs.has("last_name") && attrs.getString("last_name").length() == 0) {
            messages.add(AppServices.getStringById(R.string.profile_no_last));
        }
        // The phone rule lives in AppUtils.isValidPhone; this only maps a failure to its message.
        if (attrs.has("phone_number") && !AppUtils.isValidPhone(attrs.getString("phone_number"))) {
            messages.add(AppServices.getStringById(R.string.profile_phone_short));
        }
        return messages;
    }

    public void fetchAddresses(final ResultCallback callback) {
        String url = ApiUrls.deliveryAddressesUrl(this);
        AppUtils.debugLogFormatted(this, "pulling", url);
        ApiRequest.ApiCallback apiCallback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiRequest request, JSONObject data) {
                AppUtils.debugLog(this, data.toString());
                // saveAddresses rebuilds the sorted array and persists the JSON, so the callback
                // receives the sorted array.
                JSONArray addressJson = data.optJSONArray("delivery_addresses");
                saveAddresses(addressJson);
                callback.onResult(true, addresses);
            }

            @Override
            public void onFailure(ApiRequest request) {
                callback.onResult(false, null);
            }
        };
        new ApiRequest(url, 0, null, apiCallback, 180000).start();
    }

    public void fetchCards(final ResultCallback callback) {
        ApiRequest.ApiCallback apiCallback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiRequest request, JSONObject data) {
                boolean ok = false;
                AppUtils.debugLogFormatted(this, "Card status", data.toString());
                // Success is read from the "status" field in the body, not only from transport
                // success.
                if (data.optInt("status") == 200) {
                    ok = true;
                    // The whole cached list is replaced by the server's list.
                    JSONArray cardsJson = data.optJSONObject("response").optJSONArray("payment_cards");
                    cards = new PaymentCard[cardsJson.length()];
                    for (int i = 0; i < cards.length; i++) {
                        cards[i] = new PaymentCard(cardsJson.optJSONObject(i));
                    }
                    // The first card from the server becomes the saved "card" entry, and an empty
                    // list removes it, so hasNoCard and getCurrentCard follow the server.
                    if (cards.length > 0) {
                        saveCard(cardsJson.optJSONObject(0));
                    } else {
                        removeCard();
                    }
                }
                // On a non-200 status ok is false and the callback gets whatever cards array was
                // already cached.
                callback.onResult(ok, cards);
            }

            @Override
            public void onFailure(ApiRequest request) {
                callback.onResult(false, null);
            }
        };
        AppUtils.debugLog(this, ApiUrls.paymentCardsUrl(this));
        new ApiRequest(ApiUrls.paymentCardsUrl(this), 0, null, apiCallback, 180000).start();
    }

    private void applySignupResponse(JSONObject data) {
        JSONObject userData = data.optJSONObject("user");
        // Replaces and persists the user object before the mode and message are read from it.
        applyUserData(userData);

        // The delivery flag wins when both flags are true; with neither, the mode keeps its
        // current value.
        if (userJson.optBoolean("force_delivery_address", false)) {
            orderMode = OrderMode.DELIVERY;
        } else if (userJson.optBoolean("force_no_card", false)) {
            orderMode = OrderMode.FREE;
        }
        if (data.has("message")) {
            // Stored in the in-memory object after applyUserData has saved it, so it is written to
            // preferences only on a later saveUser.
            setMessage(data.optString("message"));
        }

        updateCompanyFlag();
        markUpdated();
        // Sent last so subscribers see the user, mode, flag and timestamp already updated.
        send(new ArgumentHolders.LoginStateChangedHolder(this));
    }

    public Promise<AccountManager, Exception, Number> signup(JsonObjectWrapper attrs) {
        final DeferredObject<AccountManager, Exception, Number> deferred = new DeferredObject<>();
        // This is the same object the caller passed, so the fields added below are also visible to
        // the caller.
        JsonObjectWrapper attrsCopy = attrs;
        attrsCopy.putString("multistep_signup_step1", "1");
        if (hasDeliveryExperiment()) {
            attrsCopy.putNumber("gets_free_delivery", getFreeDeliveryCount());
        }
        if (AppEventTracker.getTrackerId() != null) {
            attrsCopy.putString("mat_id", AppEventTracker.getTrackerId());
        }
        JsonObjectWrapper payload = new JsonObjectWrapper();
        // The server receives the fields nested as {"user": {...}}.
        payload.putObject("user", attrsCopy);

        AppUtils.debugLogFormatted(this, "Signup: ", ApiUrls.usersUrl());
        AppUtils.debugLogFormatted(this, "Signing up with: ", payload.toString());
        ResultChecks.ion().load("POST", ApiUrls.usersUrl()).setJsonObjectBody(payload.getJsonObject()).asString().setCallback(
                new FutureCallback<String>() {

                    @Override
                    public void onCompleted(Exception exception, String result) {
                        Exception failureException = null;
                        // Each path either resolves or sets failureException, so the promise
                        // settles exactly once.
                        if (ResultChecks.isValidResult(exception, result)) {
                            AppUtils.debugLogFormatted(this, "signedup", result);
                            try {
                                JSONObject data = JSONObjectInstrumentation.init(result);
                                if (data.optBoolean("success")) {
                                    // The state update and LoginStateChanged event happen before
                                    // the promise resolves.
                                    applySignupResponse(data);
                                    deferred.resolve(AccountManager.this);
                                } else {
                                    // A server message is preferred; otherwise the localized
                                    // signup failure text is used.
                                    String errorMessage = data.has("message") ? data.optString("message") : AppServices.getStringById(R.string.signup_failure);
                                    failureException = new Exception(errorMessage);
                                }
                            } catch (JSONException ex) {
                                String errorMessage = AppServices.getStringById(R.string.signup_failure);
                                failureException = new Exception(errorMessage);
                            }
                        } else {
                            String errorMessage = AppServices.getStringById(R.string.signup_failure);
                            failureException = new Exception(errorMessage);
                        }
                        if (failureException != null) {
                            deferred.reject(failureException);
                        }
                    }
                });
        return deferred.promise();
    }

    public void requestCompanyIds(String promoCode, final ResultCallback callback) {
        ApiRequest.ApiCallback apiCallback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiRequest request, JSONObject data) {
                // The success flag is reported separately from whether company ids were stored.
                boolean success = data.optBoolean("success");
                try {
                    // New ids update the in-memory user, flag and timestamp but are not saved to
                    // preferences here.
                    if (data.has("data") && data.optJSONObject("data").has("company_ids")) {
                        userJson.put("company_ids", data.optJSONObject("data").optJSONArray("company_ids"));
                        updateCompanyFlag();
                        markUpdated();
                    }
                } catch (JSONException ex) {
                }
                // The message is an empty string when the response has none.
                callback.onResult(success, data.optString("message"));
            }

            @Override
            public void onFailure(ApiRequest request) {
                callback.onResult(false, null);
            }
        };

        List<NameValuePair> params = new ArrayList<>(2);
        new ApiRequest(ApiUrls.promotionUsagesUrl(promoCode), 1, params, apiCallback, 180000).start();
    }

    public void postUserUpdate(List<NameValuePair> params, final ResultCallback callback) {
        ApiRequest.ApiCallback apiCallback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiRequest request, JSONObject data) {
                // Again success means a 200 "status" in the body.
                boolean ok = data.optInt("status") == 200;
                if (ok) {
                    // The whole user object is replaced by "response", which also clears the
                    // address cache through setUserJson.
                    applyUserData(data.optJSONObject("response"));
                }
                // The callback gets the raw response on both success and a non-200 status.
                callback.onResult(ok, data);
            }

            @Override
            public void onFailure(ApiRequest request) {
                callback.onResult(false, null);
            }
        };
        new ApiRequest(ApiUrls.userPath(this), 2, params, apiCallback, 180000).start();
    }

    public void changePassword(String currentPassword, String password, String confirmation, ResultCallback callback) {
        List<NameValuePair> params = new ArrayList<>(2);
        // The nested names put all three values under the server's user parameters in one update.
        params.add(new BasicNameValuePair("user[password]", password));
        params.add(new BasicNameValuePair("user[password_confirmation]", confirmation));
        params.add(new BasicNameValuePair("user[current_password]", currentPassword));
        postUserUpdate(params, callback);
    }

    public void updateName(String firstName, String lastName, ResultCallback callback) {
        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("user[first_name]", firstName));
        params.add(new BasicNameValuePair("user[last_name]", lastName));
        postUserUpdate(params, callback);
    }

    public void updateEmail(String email, ResultCallback callback) {
        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("user[email]", email));
        postUserUpdate(params, callback);
    }

    public void updatePhone(String phone, ResultCallback callback) {
        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("user[phone_number]", phone));
        postUserUpdate(params, callback);
    }

    public void updateNameAndPhone(String firstName, String lastName, String phone, ResultCallback callback) {
        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("user[first_name]", firstName));
        params.add(new BasicNameValuePair("user[last_name]", lastName));
        params.add(new BasicNameValuePair("user[phone_number]", phone));
        postUserUpdate(params, callback);
    }

    private void applyLoginResponse(JSONObject data) {
        // Unlike signup, login leaves orderMode as it was.
        applyUserData(data.optJSONObject("user"));
        updateCompanyFlag();
        markUpdated();
        send(new ArgumentHolders.LoginStateChangedHolder(this));
    }

    public Promise<AccountManager, Exception, Number> login(JsonObjectWrapper fields) {
        final DeferredObject<AccountManager, Exception, Number> deferred = new DeferredObject<>();
        JsonObjectWrapper payload = new JsonObjectWrapper();
        payload.putObject("user", fields);

        AppUtils.debugLogFormatted(this, "Signin: ", ApiUrls.signInUrl());
        // The body is the given fields nested under "user".
        ResultChecks.ion().load("POST", ApiUrls.signInUrl()).setJsonObjectBody(payload.getJsonObject()).asString().setCallback(
                new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception exception, String result) {
                        Exception failureException = null;
                        if (ResultChecks.isValidResult(exception, result)) {
                            AppUtils.debugLogFormatted(this, "signin", result);
                            try {
                                JSONObject data = JSONObjectInstrumentation.init(result);
                                if (data.optBoolean("success")) {
                                    applyLoginResponse(data);
                                    deferred.resolve(AccountManager.this);
                                } else {
                                    // A server message is preferred; otherwise the localized login
                                    // failure text is used.
                                    String errorMessage = data.has("message") ? data.optString("message") : AppServices.getStringById(R.string.login_failure);
                                    failureException = new Exception(errorMessage);
                                }
                            } catch (JSONException ex) {
                                String errorMessage = AppServices.getStringById(R.string.login_failure);
                                failureException = new Exception(errorMessage);

                            }
                        } else {
                            String errorMessage = AppServices.getStringById(R.string.login_failure);
                            failureException = new Exception(errorMessage);
                        }
                        if (failureException != null) {
                            deferred.reject(failureException);
                        }
                    }
                });
        return deferred.promise();
    }

    public void sendInvitations(String[] phones, String[] emails, final ResultCallback callback) {
        ApiRequest.ApiCallback apiCallback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiRequest request, JSONObject data) {
                // The callback receives the "invitations" array, which optJSONArray gives as null
                // when it is missing.
                boolean ok = data.optBoolean("success");
                callback.onResult(ok, data.optJSONArray("invitations"));
            }

            @Override
            public void onFailure(ApiRequest request) {
                callback.onResult(false, null);
            }
        };
        List<NameValuePair> params = new ArrayList<>();
        // Each array is sent as one comma-separated value; an empty array gives an empty string.
        params.add(new BasicNameValuePair("phone_numbers", TextUtils.join(",", phones)));
        params.add(new BasicNameValuePair("emails", TextUtils.join(",", emails)));
        new ApiRequest(ApiUrls.referralInvitationsUrl(), 1, params, apiCallback, 180000).start();
    }

    public void updateCard(PaymentCard card, final ResultCallback callback) {
        ApiRequest.ApiCallback apiCallback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiRequest request, JSONObject data) {
                boolean ok = false;
                PaymentCard updatedCard = null;
                // The cached cards array is not changed; the caller gets the updated card to use.
                if (data.optInt("status") == 200) {
                    ok = true;
                    updatedCard = new PaymentCard(data.optJSONObject("response"));
                }
                callback.onResult(ok, updatedCard);
            }

            @Override
            public void onFailure(ApiRequest request) {
                callback.onResult(false, null);
            }
        };
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("payment_card[usage_type]", card.getUsageType()));
        if (card.isActive()) {
            // Only an active card asks the server to make it the default.
            params.add(new BasicNameValuePair("payment_card[make_default]", "1"));
        }
        AppUtils.debugLog(this, params.toString());
        new ApiRequest(ApiUrls.paymentCardUrl(this, card), 2, params, apiCallback, 180000).start();
    }

    public void updateCardUsage(PaymentCard card, final ResultCallback callback) {
        ApiRequest.ApiCallback apiCallback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiRequest request, JSONObject data) {
                // The callback result is always null; only the boolean carries the outcome.
                callback.onResult(data.optInt("status") == 200, null);
            }

            @Override
            public void onFailure(ApiRequest request) {
                callback.onResult(false, null);
            }
        };
        List<NameValuePair> params = new ArrayList<>(2);
        // Only the usage type is sent to this URL.
        params.add(new BasicNameValuePair("payment_card[usage_type]", card.getUsageType()));
        new ApiRequest(ApiUrls.removePaymentCardUrl(this, card), 2, params, apiCallback, 180000).start();
    }

    public void addCard(PaymentCard card, final ResultCallback callback) {
        ApiRequest.ApiCallback apiCallback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiRequest request, JSONObject data) {
                Object result = data;
                boolean ok = data.optInt("status") == 200;
                if (ok) {
                    PaymentCard card = new PaymentCard(data.optJSONObject("response"));
                    // The first card added while no card is saved becomes the saved card; later
                    // additions leave it unchanged.
                    if (userJson.optJSONObject("card") == null) {
                        saveCard(data.optJSONObject("response"));
                    }
                    result = card;
                }
                // On failure the callback gets the raw response instead of a card.
                callback.onResult(ok, result);
            }

            @Override
            public void onFailure(ApiRequest request) {
                callback.onResult(false, null);
            }
        };
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("payment_card[usage_type]", card.getUsageType()));
        if (card.isActive()) {
            params.add(new BasicNameValuePair("payment_card[make_default]", "1"));
        }
        params.add(new BasicNameValuePair("payment_card[exp_month]", card.getExpirationMonth()));
        params.add(new BasicNameValuePair("payment_card[exp_year]", card.getExpirationYear()));
        params.add(new BasicNameValuePair("payment_card[number]", card.getCardNumber()));
        params.add(new BasicNameValuePair("payment_card[cvc]", card.getCvc()));
        params.add(new BasicNameValuePair("payment_card[zip_code]", card.getZipCode()));

        new ApiRequest(ApiUrls.paymentCardsUrl(this), 1, params, apiCallback, 180000).start();
    }

    public Promise<JsonObjectWrapper, Exception, Number> submitTipAndFeedback(Order order, PaymentSplit split, Survey survey) {
        JsonObjectWrapper payload = new JsonObjectWrapper();
        // A tip is included only for a complete split; with neither tip nor survey the payload is
        // an empty object.
        if (split != null && split.isComplete()) {
            JsonObjectWrapper tip = new JsonObjectWrapper();
            tip.putNumber("store_amount", split.getStoreAmount());
            tip.putNumber("orderahead_amount", split.getOrderAheadAmount());
            tip.putString("order_id", order.getId());
            payload.putObject("tip", tip);
        }
        if (survey != null) {
            JsonObjectWrapper feedbackAttrs = new JsonObjectWrapper();
            // The feedback entry carries only the order id; the survey is used just to decide
            // whether to include it.
            feedbackAttrs.putString("order_id", order.getId());
            payload.putObject("feedback", feedbackAttrs);
        }
        final DeferredObject<JsonObjectWrapper, Exception, Number> deferred = new DeferredObject<>();
        ResultChecks.ion().load(ApiUrls.createTipUrl(order)).setJsonObjectBody(payload.getJsonObject()).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception ex, JsonObject result) {
                        // Success needs no exception, a result, and a true "success" field; any of
                        // these missing rejects.
                        boolean ok = !(ex != null || result == null || !result.has("success") || !result.get("success").getAsBoolean());
                        if (ok) {
                            JsonObjectWrapper data = new JsonObjectWrapper(result);
                            deferred.resolve(data);
                        } else {
                            // The rejection message is null when there is no result or no
                            // "message".
                            String message = result != null && result.has("message") ? result.get("message").getAsString() : null;
                            deferred.reject(new Exception(message));
                        }
                    }
                });
        return deferred.promise();
    }

    public boolean hasMessage() {
        // Reads userJson directly, so it must only be called while logged in.
        return userJson.has("message");
    }

    public void setMessage(String message) {
        try {
            userJson.put("message", message);
        } catch (JSONException ex) {
        }
    }

    public String getMessage() {
        return userJson.optString("message", "");
    }

    public PaymentCard[] getCards() {
        return cards;
    }

    public boolean hasCards() {
        return cards != null;
    }

    public boolean hasNoCard() {
        // Example: logged in, cards never fetched and a saved "card" present gives false, so
        // getCurrentCard can still build a card.
        return !isLoggedIn() || ((cards == null || cards.length == 0) && userJson.optJSONObject("card") == null);
    }

    public PaymentCard getCurrentCard() {
        if (hasNoCard()) {
            return null;
        }
        // Without a fetched list, or with an empty one, falls back to a one-element array built from
        // the saved card; this stays cached until cards are fetched again or the user logs out.
        if (cards == null || cards.length == 0) {
            cards = new PaymentCard[]{new PaymentCard(userJson.optJSONObject("card"))};
        }
        return cards[0];
    }

    private void saveCard(JSONObject card) {
        try {
            // Saves the whole user object, not only the card.
            userJson.put("card", card);
        } catch (JSONException ex) {
        }
        this.saveUser();
    }

    private void removeCard() {
        userJson.remove("card");
        this.saveUser();
    }

    public boolean hasDeliveryExperiment() {
        // A delivery experiment exists when the current store has any sign-up delivery credit
        // setting.
        return AppServices.getBag().getStore() != null && AppServices.getBag().getStore().getSignUpDeliveryCredit() != null;
    }

    public int getFreeDeliveryCount() {
        if (isLoggedIn()) {
            // A logged-in user's count comes from the server data, with 0 if absent.
            return userJson.optInt("free_oa_delivery_count", 0);
        } else {
            if (AppServices.getBag().getStore() != null) {
                String config = AppServices.getBag().getStore().getSignUpDeliveryCredit();
                if (config != null) {
                    // Example: logged out with config "false" returns 0; a null store, null config
                    // or unknown value falls through to 1.
                    switch (config) {
                        case "true":
                            return 1;
                        case "false":
                            return 0;
                        case "ab":
                            // The A/B variant string is parsed as the count.
                            return Integer.parseInt(
                                    AppEventTracker.getAbTestVariant("free_oa_delivery", "0", "1")
                            );
                    }
                }
            }
        }
        return 1;
    }

    public boolean isDeliveryMode() {
        return orderMode == OrderMode.DELIVERY;
    }

    public boolean isDefaultMode() {
        return orderMode == OrderMode.DEFAULT;
    }

    public boolean hasCompanyIds() {
        return hasCompanyIds;
    }

    public DeliveryAddress getDefaultAddress() {
        // Returns the first entry of the sorted array, which prefers saved addresses; null when
        // there are none or when logged out.
        DeliveryAddress[] ownedAddresses = getAddresses();
        if (ownedAddresses.length > 0) {
            return ownedAddresses[0];
        }
        return null;
    }

    private void saveAddresses(JSONArray addressJson) {
        // Builds the in-memory array before writing the JSON, so both reflect the same list.
        setAddresses(addressJson);
        try {
            userJson.put("delivery_addresses", addressJson);
            saveUser();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sortAddresses() {
        Arrays.sort(addresses, addressComparator);
    }

    private void setAddresses(JSONArray addressJson) {
        // The new array replaces the cache entirely and is sorted before anyone can read it.
        addresses = new DeliveryAddress[addressJson.length()];
        for (int i = 0; i < addressJson.length(); i++) {
            addresses[i] = new DeliveryAddress(addressJson.optJSONObject(i));
        }
        sortAddresses();
    }

    private void ensureAddresses() {
        // Rebuilds from the stored JSON only when setUserJson or logout has cleared the cache.
        if (addresses == null) {
            setAddresses(JsonUtils.getJsonArray(userJson, "delivery_addresses"));
        }
    }

    public DeliveryAddress[] getAddresses() {
        // Logged-out callers get an empty array and the cache is left alone.
        if (!isLoggedIn()) {
            return new DeliveryAddress[0];
        }
        ensureAddresses();
        return addresses;
    }

    public int indexOfAddress(DeliveryAddress address) {
        DeliveryAddress[] existing = getAddresses();
        for (int i = 0; i < existing.length; i++) {
            // Compares identity, so the argument must be an instance taken from this array; the
            // index is its position in sorted order.
            if (existing[i] == address) {
                return i;
            }
        }
        return -1;
    }

    public void addAddress(DeliveryAddress address) {
        ensureAddresses();
        // Grows the array by one, appends and re-sorts, so the new address may land anywhere.
        DeliveryAddress[] newAddrs = new DeliveryAddress[addresses.length + 1];
        System.arraycopy(addresses, 0, newAddrs, 0, addresses.length);
        newAddrs[newAddrs.length - 1] = address;
        addresses = newAddrs;
        sortAddresses();

        JSONArray addressJson = JsonUtils.getJsonArray(userJson, "delivery_addresses");
        // The stored JSON receives a copy of the address at its end.
        addressJson.put(address.copyJson());
        try {
            userJson.put("delivery_addresses", addressJson);
        } catch (JSONException ex) {
        }
        saveUser();
    }

    /**
     * The index is a position in the sorted array, as returned by indexOfAddress.
     */
    public void removeAddress(int index, Bag cart) {
        ensureAddresses();
        DeliveryAddress[] newAddrs = new DeliveryAddress[addresses.length - 1];
        if (index > 0) {
            System.arraycopy(addresses, 0, newAddrs, 0, index);
        }
        if (index < (addresses.length - 1)) {
        }
        // Copies the entries after the removed one down by one; when the last entry is removed,
        // the length is 0 and nothing moves.
        System.arraycopy(addresses, index + 1, newAddrs, index, addresses.length - index - 1);
        addresses = newAddrs;
        // Re-sorting keeps the in-memory array ordered; the stored JSON below is rebuilt from it so
        // both lists hold the same entries.
        sortAddresses();

        JSONArray addressJson = new JSONArray();
        for (DeliveryAddress remaining : addresses) {
            addressJson.put(remaining.copyJson());
        }
        try {
            // Stores the remaining addresses in sorted order.
            userJson.put("delivery_addresses", addressJson);
        } catch (JSONException ex) {
        }
        saveUser();

        // Example: cart on address 3, remove 1, and the cart moves to 2; cart on 1 clears its
        // delivery address; cart on 0 is unchanged.
        int cartIndex = cart.getAddressIndex();
        if (cartIndex != -1) {
            if (cartIndex > index) {
                cart.setAddressIndex(--cartIndex);
            } else if (cartIndex == index) {
                cart.clearDeliveryAddress();
            }
        }
    }

    public void setAddress(int index, DeliveryAddress address) {
        // Changes only the in-memory array, and the re-sort may move the address away from index.
        addresses[index] = address;
        sortAddresses();
    }

    public boolean hasNoAddresses() {
        // getAddresses never returns null here, so the emptiness check decides the result.
        return getAddresses() == null || getAddresses().length == 0;
    }

    private void migrateNotificationSettings() {
        // Runs once: after the combined key is written, later calls skip the whole block.
        if (!PreferenceStore.contains("oa_notifications")) {
            // Works on a clone so the shared default bits are never changed.
            IntBitSet notificationBitSet = (IntBitSet) AccountNotifications.DEFAULT_NOTIFICATION_BITS.clone();
            for (int i = 0; i < AccountNotifications.NOTIFICATION_KEYS.length; i++) {
                if (PreferenceStore.contains(AccountNotifications.NOTIFICATION_KEYS[i])) {
                    // Each legacy boolean overrides its bit and is then removed; for example a
                    // stored false for key 2 clears bit 2.
                    notificationBitSet.set(i, PreferenceStore.getBoolean(AccountNotifications.NOTIFICATION_KEYS[i],
                            notificationBitSet.get(i)));
                    PreferenceStore.remove(AccountNotifications.NOTIFICATION_KEYS[i]);
                }
            }
            PreferenceStore.putBitsWithLength("oa_notifications", notificationBitSet, AccountNotifications.DEFAULT_NOTIFICATION_BITS);
        }
    }

    public boolean isNotificationEnabled(int index) {
        // Bits not yet stored fall back to the default bits.
        return PreferenceStore.getBitAt("oa_notifications", index, AccountNotifications.DEFAULT_NOTIFICATION_BITS);
    }

    public void setNotificationEnabled(int index, boolean value) {
        PreferenceStore.setBitAt("oa_notifications", index, value, AccountNotifications.DEFAULT_NOTIFICATION_BITS);
    }

    public int readTipOption(AccountNotifications.TipNotificationType type) {
        // Each tip notification type keeps its own option, percent and split keys, with its own
        // defaults.
        return PreferenceStore.getInt(type.prefKey, type.defaultOption);
    }

    public int readTipPercent(AccountNotifications.TipNotificationType type) {
        return PreferenceStore.getInt(type.getPercentKey(), type.defaultPercent);
    }

    public int readTipStorePercent(AccountNotifications.TipNotificationType type) {
        return PreferenceStore.getInt(type.getSplitKey(), type.getDefaultStorePercent());
    }

    public void writeTipOption(AccountNotifications.TipNotificationType type, int value) {
        PreferenceStore.setInt(type.prefKey, value);
    }

    public void writeTipPercent(AccountNotifications.TipNotificationType type, int value) {
        PreferenceStore.setInt(type.getPercentKey(), value);
    }

    public void writeTipStorePercent(AccountNotifications.TipNotificationType type, int value) {
        PreferenceStore.setInt(type.getSplitKey(), value);
    }

    public void setLastPreparationType(FulfillmentType type) {
        // Stored as the type's integer code and decoded by fromCode.
        PreferenceStore.setInt("last_preparation_type", type.code);
    }

    public FulfillmentType getLastPreparationType() {
        return FulfillmentType.fromCode(
                PreferenceStore.getInt("last_preparation_type", FulfillmentType.NONE.code)
        );
    }

    public void setDefaultPreparationType(FulfillmentType type) {
        PreferenceStore.setInt("default_preparation_type", type.code);
    }

    public FulfillmentType getDefaultPreparationType() {
        return FulfillmentType.fromCode(
                PreferenceStore.getInt("default_preparation_type", FulfillmentType.NONE.code)
        );
    }

    public FulfillmentType getEffectivePreparationType() {
        FulfillmentType type = getDefaultPreparationType();
        // A default of LAST uses the type checkout recorded last; with nothing stored both reads
        // fall back to NONE.
        if (type == FulfillmentType.LAST) {
            type = getLastPreparationType();
        }
        return type;
    }

    public void saveUser() {
        // Null is stored when logged out, which loadUser treats as no user.
        String userData = userJson != null ? userJson.toString() : null;
        PreferenceStore.setString("user", userData);
    }

    public void loadUser() {
        String userData = PreferenceStore.getString("user");
        // JSON that fails to parse leaves the manager logged out.
        if (userData != null) {
            try {
                setUserJson(JSONObjectInstrumentation.init(userData));
            } catch (JSONException ex) {
                userJson = null;
            }
        }
        // Runs whether or not a user was restored.
        migrateNotificationSettings();
    }

    public String getUserId() {
        return getUserString("id");
    }

    public int getCreditRemaining() {
        // Safe to call logged out, unlike the getters that read userJson directly.
        return userJson != null ? userJson.optInt("credit_remaining", 0) : 0;
    }

    public String getFirstName() {
        return getUserString("first_name");
    }

    public String getLastName() {
        return getUserString("last_name");
    }

    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    public String getDisplayName() {
        // Gives "First Last (You)" when logged in and "You" otherwise.
        return isLoggedIn() ? String.format("%s (You)", getFullName()) : "You";
    }

    public String getReferralShareText() {
        return getUserString("text_for_share_user_referral");
    }

    public String getReferralLink(int origin) {
        // Example: origin 3 appends "?m=3" to the share text.
        return getReferralShareText() + "?m=" + origin;
    }

    public String getReferralExplanation() {
        return getUserString("text_for_user_referral_explaination");
    }

    public String getPhoneNumber() {
        return getUserString("phone_number");
    }

    public String getEmail() {
        return getUserString("email");
    }

    public Promise<Order, JsonObjectWrapper, Number> checkout(final Bag cart) {
        final DeferredObject<Order, JsonObjectWrapper, Number> deferred = new DeferredObject<>();
        JsonObjectWrapper payload = cart.buildOrderRequest();
        // Adds the token to the cart's request, or an empty string when logged out.
        payload.putString("auth_token", getAuthToken());
        AppUtils.debugLogFormatted(this, "Sending checkout, %s", payload.toString());
        ResultChecks.ion().load(ApiUrls.ordersUrl()).setJsonObjectBody(payload.getJsonObject()).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        boolean ok = false;
                        JsonObjectWrapper response = new JsonObjectWrapper();
                        if (exception == null && result != null) {
                            response = new JsonObjectWrapper(result);
                            // The response's "success" field decides success even when the
                            // transport succeeded.
                            ok = response.getBoolean("success");
                        }
                        if (ok) {
                            AppUtils.debugLogFormatted(this, "Checkout result: %s", response.toString());
                            // Recorded only on success, which is what getEffectivePreparationType
                            // reads back for LAST.
                            setLastPreparationType(cart.getFulfillment());
                            Order order = new Order(response.getObject("order"));
                            deferred.resolve(order);
                        } else {
                            // Rejects with the server response, or with an empty wrapper when the
                            // request failed.
                            deferred.reject(response);
                        }
                    }
                });
        return deferred.promise();
    }

    public void saveLocation() {
        String url = ApiUrls.userProfileUrl(this);
        AppUtils.debugLogFormatted(this, "Saving location", url);
        // Starts the request and ignores its result.
        com.koushikdutta.ion.Ion.with(OrderAheadApp.getAppContext()).load(url).asString();
    }

    public void refreshUser(final ResultCallback callback) {
        // When logged out nothing is sent and the callback is never called.
        if (isLoggedIn()) {
            ApiRequest.ApiCallback apiCallback = new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiRequest request, JSONObject data) {
                    boolean success = data.optBoolean("success", false);
                    if (success) {
                        // Only a true "success" replaces the user; the callback gets the current
                        // userJson either way.
                        applyUserData(data.optJSONObject("user"));
                    }
                    if (callback != null) {
                        callback.onResult(success, userJson);
                    }
                }

                @Override
                public void onFailure(ApiRequest request) {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                }
            };
            String url = ApiUrls.userProfileUrl(this);
            AppUtils.debugLogFormatted(this, "pulling: %s", url);
            new ApiRequest(url, 0, null, apiCallback, 180000).start();
        }
    }

    private String getUserString(String key) {
        if (userJson != null) {
            // Gives an empty string for a missing key and null when logged out.
            return userJson.optString(key);
        }
        return null;
    }

    public boolean isLoggedIn() {
        return userJson != null;
    }

    private void setUserJson(JSONObject json) {
        userJson = json;
        // Clears the address cache so it is rebuilt from the new JSON; the cards cache is left as
        // it was.
        addresses = null;
    }

    private void applyUserData(JSONObject json) {
        // Every server-driven user update passes through here, so each one is persisted at once.
        setUserJson(json);
        AppUtils.debugLog(this, "User logged in: " + getFullName());
        AppUtils.debugLog(this, "User data " + userJson);
        saveUser();
    }

    public void requestLocation(ResultCallback callback, long timeoutMillis) {
        // The callback is handed straight to the location helper with the given timeout.
        locationHelper.requestLocationWithTimeout(callback, timeoutMillis);
    }

    public Location getLocation() {
        return locationHelper.getLocation();
    }

    public LocationFinder getLocationHelper() {
        return locationHelper;
    }

    /**
     * Held for the screen placing an order; null drops it.
     */
    public void setOrderCallback(ResultCallback callback) {
        orderCallback = callback;
    }

}
