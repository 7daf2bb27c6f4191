/*
 * Builds the app's URLs from one domain: API addresses, web pages, a shareable group link, support
 * mail and phone, and links to outside pages. Every API URL is made the same way: base URL with
 * version, then the resource path, then a query string from the current session and bag, then any
 * request-specific parameters starting with "&". Each call reads the session and bag state afresh,
 * so changes in login, location or delivery address show up in the next URL built. A system
 * property can replace the scheme and host for both API and web URLs.
 */
package com.calmevo.orderahead.app;

import android.content.Context;
import android.location.Location;

import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.BagGroup;
import com.calmevo.orderahead.model.BagItem;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.calmevo.orderahead.model.FulfillmentType;
import com.calmevo.orderahead.model.Group;
import com.calmevo.orderahead.model.JsonApiRequest;
import com.calmevo.orderahead.model.MenuCategory;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.PaymentCard;
import com.calmevo.orderahead.model.Store;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;

import java.util.Calendar;

/**
 * Builds every server, web, mail and phone address the app uses. API calls go over https to a
 * versioned path, while the web pages are served from the www host.
 */
public class ApiUrls {

	// domains and urls
    private static String secureScheme() {
        return "https";
    }

    private static String plainScheme() {
        return "http";
    }

    private static String apiHost() {
        return "api." + domain();
    }

    private static String webHost() {
        return "www." + domain();
    }

    /**
     * The API host, web host, support and feedback mail addresses, and the group share path are
     * all built from this one value.
     */
    private static String domain() {
        return "mealpickup.example";
    }

    private static String apiVersion() {
        return "v1.0.10";
    }

    private static String apiBaseUrl() {
        // The "orderahead.server" property, when set, replaces the whole scheme-plus-host part; a
        // value S gives S + "/" + apiVersion() + "/", with the version still added. Without the
        // property the scheme is always https.
        return System.getProperty("orderahead.server", secureScheme() + "://" + apiHost()) + "/" + apiVersion() + "/";
    }

    private static String webBaseUrl() {
        // Uses the same property as the API base, so an override sends the web pages to the same
        // server as the API, with no version segment. The trailing "/" lets the page methods
        // append paths without a leading slash.
        return System.getProperty("orderahead.server", secureScheme() + "://" + webHost()) + "/";
    }

    private static String buildApiUrl(String path) {
        // commonQueryParams begins with "?", so the path must not carry its own query. Further
        // parameters go after it as "&name=value", which is what appendQuery does.
        return AppUtils.format("%s%s%s", apiBaseUrl(), path, commonQueryParams());
    }

    private static String appendQuery(String url, String query) {
        // The query must already start with "&", since it is glued straight onto the common
        // parameters.
        return AppUtils.format("%s%s", buildApiUrl(url), query);
    }

    private static String appendResourceId(JsonApiRequest item, String path) {
        // An unsaved item gets the collection path (e.g. "bags/7/bag_items"). A saved one gets its
        // id added (e.g. "bags/7/bag_items/42").
        if (!item.isNew()) {
            path = AppUtils.format("%s/%s", path, item.getId());
        }
        return buildApiUrl(path);
    }

    private static String userLocationParams(AccountManager user) {
        return locationParams(user.getLocation());
    }

    private static String locationParams(Location location) {
        return locationQueryParams(location, "lat", "lon");
    }

    private static String locationQueryParams(Location location, String latName, String lonName) {
        // A null location adds nothing to the URL, so callers need no null check.
        return location != null ? coordinateQueryParams(location.getLatitude(),
                location.getLongitude(),
                latName,
                lonName) : "";
    }

    /**
     * The %f format gives six decimal places, so 37.5 becomes "37.500000". It follows the default
     * locale unless format fixes one.
     */
    private static String coordinateQueryParams(double latitude, double longitude,
                                                String latName, String lonName) {
        // Each pair starts with "&" so it can follow the "?" part. With names "lat"/"lon", 37.5
        // and -122.25 give "&lat=37.500000&lon=-122.250000".
        return AppUtils.format("&%s=%f&%s=%f",
                latName,
                latitude,
                lonName,
                longitude);
    }

    private static String commonQueryParams() {
        // The session and bag are dereferenced without a null check, so both must exist before any
        // API URL is built.
        AccountManager user = AppServices.getSession();
    	Bag dataStore = AppServices.getBag();
    	// The auth token is sent only when logged in. It is inserted as-is, without URL encoding.
    	String authParam = user.isLoggedIn() ? AppUtils.format("&auth_token=%s", user.getAuthToken()) : "";
    	String locationParams = locationQueryParams(user.getLocation(), "current_lat", "current_lon");
        DeliveryAddress deliveryAddress = dataStore.getDeliveryAddress();
        // The delivery address text is URL-encoded because it can contain spaces and commas. Its
        // coordinates are added only when the address has them, so an address may be sent as text
        // alone.
        String desiredAddressParams = deliveryAddress != null ? AppUtils.format("&desired_delivery_address=%s",
                        AppUtils.urlEncode(deliveryAddress.toString())) : "";
        String desiredLocationParams = deliveryAddress != null && deliveryAddress.hasCoordinates() ?
                coordinateQueryParams(deliveryAddress.getLatitude(),
                        deliveryAddress.getLongitude(),
                        "desired_delivery_lat",
                        "desired_delivery_lon") : "";
    	// The four fixed parameters always come first. The optional groups follow in a fixed order
    	// and each is empty when it does not apply. Logged out, with no location and no address,
    	// the result is just "?client_name=android&app_version=…&app_id=…&fp=…".
    	return AppUtils.format("?client_name=%s&app_version=%s&app_id=%s&fp=%s%s%s%s%s",
    			"android",
    			OrderAheadApp.getInstance().getAppVersion(),
    			OrderAheadApp.getInstance().getPackageName(),
    			DeviceId.getDeviceId(),
    			authParam,
    			locationParams,
    			desiredAddressParams,
                desiredLocationParams);
    }

    public static String signInUrl() {
    	return buildApiUrl("users/sign_in.json");
    }

    public static String usersUrl() {
        return buildApiUrl("users.json");
    }
    
    public static String userProfileUrl(AccountManager user) {
        return appendQuery("user", userLocationParams(user));
    }

    public static String userPath(AccountManager user) {
    	return buildApiUrl(AppUtils.format("users/%s", user.getUserId()));
    }
    
    public static String menuCategoriesUrl(MenuCategory category,
                                           FulfillmentType prepType) {
        String query = AppUtils.format("stores/%s/menu_categories/%s", category.getContext()
                .getKey(), category.getId());
        // The type code is always sent here, even for FulfillmentType.NONE, whereas menuUrlForType
        // leaves it out for NONE.
        String params = AppUtils.format("&preparation_type_id=%d", prepType.code);
        return appendQuery(query, params);
    }

    public static String menuUrl(Store store) {
        return appendQuery(AppUtils.format("stores/%s/menu", store.getKey()), "&all=1");
    }

    public static String menuUrlForType(Store store, FulfillmentType prepType) {
        // NONE means no filter. Any other type adds its code after the "&all=1" that menuUrl
        // already ends with.
        String prepTypeFilter = prepType != FulfillmentType.NONE
                ? AppUtils.format("&preparation_type_id=%d", prepType.code)
                : "";
        return AppUtils.format("%s%s", menuUrl(store), prepTypeFilter);
    }
    
    public static String referralInvitationsUrl() {
    	return buildApiUrl("user_referral/invitations");
    }

    private static String readyTimeParam(Calendar calendar) {
        // URL-encoded so the ':' and any '+' in the time and offset are not misread in the query.
        // A null calendar adds nothing.
        return calendar != null ?
                AppUtils.format("&ready_time=%s",
                        AppUtils.urlEncode(DateTimeUtils.formatCalendar(calendar, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"))) : "";
    }

    public static String storeSearchUrl(StoreListActivity.SearchParams params, int page, int per) {
        // open_now is sent as true whenever a ready time is chosen, even if openNow is false. %b
        // writes "true"/"false". The location pair comes before "&query", and the ready time comes
        // just before "&mini=1".
        return appendQuery("stores/search/",
                AppUtils.format("%s&query=%s&delivers_to=%b&pickup_at=%b&" +
                                "open_now=%b&featured=%b&page=%d&per=%d%s&mini=1",
                        locationParams(params.location),
                        AppUtils.urlEncode(params.query),
                        params.delivery,
                        params.pickup,
                        params.readyTime != null || params.openNow,
                        params.isFeatured(),
                        page,
                        per,
                        readyTimeParam(params.readyTime)));
    }

    public static String ordersUrl() {
    	return buildApiUrl("users/orders.json");
    }

    public static String paymentCardsUrl(AccountManager user) {
    	return buildApiUrl(AppUtils.format("users/%s/payment_cards", 
    			user.getUserId()));
    }

    public static String deliveryAddressesUrl(AccountManager user) {
    	return buildApiUrl(AppUtils.format("users/%s/delivery_addresses",
    			user.getUserId()));
    }

    public static String deliveryAddressUrl(AccountManager user, DeliveryAddress address) {
        // An unsaved address maps to the collection URL for creation; a saved one maps to its own
        // id.
        return address.isNew() ? deliveryAddressesUrl(user)
                : buildApiUrl(AppUtils.format("users/%s/delivery_addresses/%s",
                user.getUserId(), address.getId()));
    }

    public static String geocodeUrl(String query) {
        return appendQuery("geocode", AppUtils.format("&query=%s", AppUtils.urlEncode(query)));
    }

    private static String paymentCardPath(AccountManager user, PaymentCard card) {
    	return AppUtils.format("users/%s/payment_cards/%s", user.getUserId(), card.getId());
    }

    public static String paymentCardUrl(AccountManager user, PaymentCard card) {
    	return buildApiUrl(paymentCardPath(user, card));
    }

    public static String removePaymentCardUrl(AccountManager user, PaymentCard card) {
        // Removal is its own action path under the card, not the card URL alone.
        return buildApiUrl(AppUtils.format("%s/remove", paymentCardPath(user, card)));
    }

    public static String ordersPageUrl(int page, int per) {
        // Parameters go in the order per, then page.
        return appendQuery("users/orders",
                AppUtils.format("&per=%d&page=%d&shallow=1", per, page));
    }

    public static String storeFilterUrl(String storeKey, int page, int per) {
        // Adds store_id after the whole orders-page URL, so it follows the common parameters. The
        // key is not URL-encoded.
        return AppUtils.format("%s&store_id=%s", ordersPageUrl(page, per), storeKey);
    }

    public static String currentOrderUrl() {
    	return buildApiUrl("users/orders/current");
    }

    public static String currentOrderByIdUrl(Order order) {
        return buildApiUrl(AppUtils.format("users/orders/current/%s", order.getId()));
    }

    public static String bagsUrl(BagGroup bagGroup) {
    	// Same rule as appendResourceId: unsaved groups use "bags", saved ones "bags/<id>".
    	return buildApiUrl(bagGroup.isNew() ? "bags" : AppUtils.format("bags/%s", bagGroup.getId()));
    }

    private static String bagItemsPath(String bagId) {
        return AppUtils.format("bags/%s/bag_items", bagId);
    }

    public static String bagItemsUrl(String bagId, BagItem bagItem) {
        return appendResourceId(bagItem, bagItemsPath(bagId));
    }

    public static String announcementsUrl(Location location) {
    	return appendQuery("announcements", locationParams(location));
    }

    public static String promotionUsagesUrl(String code) {
        // The promotion code is a path segment, so it is encoded to keep characters like "/" or
        // spaces from changing the path.
        return buildApiUrl(AppUtils.format("promotions/%s/usages", AppUtils.urlEncode(code)));
    }

    public static String createTipUrl(Order order) {
        return buildApiUrl(AppUtils.format("users/orders/%s/create_tip", order.getId()));
    }

    public static String cancelOrderUrl(Order order) {
        return buildApiUrl(AppUtils.format("users/orders/%s/cancel_order", order.getId()));
    }

    public static String feedbackUrl(String orderId) {
        return buildApiUrl(AppUtils.format("users/orders/%s/feedback", orderId));
    }

    public static String clientDevicesUrl() {
        return buildApiUrl("client_devices");
    }

    public static String faqUrl() {
        return buildApiUrl("faq");
    }

    public static String bagGroupUrl(Group group) {
        // The group's timestamp goes in as an integer via %d, so its getter must return an
        // integral type.
        return appendQuery(AppUtils.format("bag_groups/%s", group.getId()),
                AppUtils.format("&timestamp=%d", group.getTimestamp()));
    }

    public static String bagGroupPath(Group group) {
        // Gives domain + "/group/" + id with no scheme or host prefix; bagGroupWebUrl adds both.
        return AppUtils.format("%s/group/%s", domain(), group.getId(), 0);
    }

    public static String bagGroupWebUrl(Group group) {
        return AppUtils.format("%s://%s.%s", plainScheme(), "www", bagGroupPath(group));
    }

    public static String supportEmail() {
    	return "support@" + domain();
    }

    public static String feedbackEmail() {
        return "feedback@" + domain();
    }

    public static String telUrl(String number) {
        // The number is not encoded or checked; callers pass it in dialable form. smsUrl does the
        // same.
        return "tel:" + number;
    }

    public static String smsUrl(String number) {
        return AppUtils.format("sms:%s", number);
    }

    public static String supportPhone() {
    	return "5555550100";
    }

    public static String termsUrl() {
        // Web pages skip the version segment and common query parameters that API URLs carry.
        return webBaseUrl() + "oa-terms";
    }

    public static String privacyUrl() {
        return webBaseUrl() + "privacy";
    }

    public static String forgotPasswordUrl() {
        return webBaseUrl() + "password/forgot";
    }

    public static String twitterUrl(){
        return "https://twitter.com/mealpickup";
    }

    public static String playStoreUrl() {
        // Uses the running app's package name, so the store page matches whichever build is
        // installed.
        return AppUtils.format("https://play.google.com/store/apps/details?id=%s",
                OrderAheadApp.getInstance().getPackageName());
    }

    public static String facebookUrl(Context context) {
        String pageId ="000000000000000";
        String url = "https://www.facebook.com/" + pageId;
        try {
            // Only checks whether the social app's package is installed. getPackageInfo throws
            // when it is missing; the catch then keeps the web URL, and only when the package is
            // found does the URL switch to the in-app profile link.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            url = AppUtils.format("fb://profile/%s", pageId);
        } catch (Exception e) {
        }
        return url;
    }
    

}
