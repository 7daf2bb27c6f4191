/*
 * Static helpers that build Intents and launch the app's screens, plus external apps for mail,
 * SMS, sharing, links and the dialer. Checkout is gated: startCheckoutFlow walks a fixed series of
 * bag checks and opens the first screen whose condition fails. Only when every check passes does
 * it open checkout itself. Screens opened for a result receive a request code: 1 for item, cart,
 * store, group and checkout screens, and 3, 5, 6, 9, 11 or 22 for the other flows. Many of them
 * also get the same code as a REQUEST_CODE extra. openStoreWithSearch changes the shared bag
 * (store, fulfillment, ready time) before the store menu opens.
 */
package com.calmevo.orderahead.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.calmevo.orderahead.AccountActivity;
import com.calmevo.orderahead.AddCardActivity;
import com.calmevo.orderahead.AuthenticationActivity;
import com.calmevo.orderahead.CardListActivity;
import com.calmevo.orderahead.CartActivity;
import com.calmevo.orderahead.CheckoutActivity;
import com.calmevo.orderahead.DeliveryAddressActivity;
import com.calmevo.orderahead.DeliveryListActivity;
import com.calmevo.orderahead.FeedbackActivity;
import com.calmevo.orderahead.GroupOrderActivity;
import com.calmevo.orderahead.ItemActivity;
import com.calmevo.orderahead.OrderInformationActivity;
import com.calmevo.orderahead.ProfileActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.StoreMenuActivity;
import com.calmevo.orderahead.TipActivity;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.CartItem;
import com.calmevo.orderahead.model.FulfillmentType;
import com.calmevo.orderahead.model.Group;
import com.calmevo.orderahead.model.MenuItem;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.Store;

public class ActivityNavigator {
    public static void startCheckout(Activity activity, Intent checkoutIntent) {
        startCheckoutFlow(activity, checkoutIntent, true);
    }

    /**
     * Checks run in order and only the first failing one acts. For example, if the menu can order
     * but canSetFulfillment is false, only the authentication screen opens and the later checks
     * are not reached.
     */
    public static void startCheckoutFlow(Activity activity, Intent checkoutIntent, boolean showDeliveryField) {
        Bag dataStore = AppServices.getBag();
        // Blocked only when a menu is loaded, it cannot order now and no time slot is scheduled;
        // the alert names the current store and opens no screen.
        if (dataStore.getMenu() != null && !dataStore.getMenu().canOrder() && !dataStore.getTimeSlot().hasScheduled()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.alert_cant_checkout_title)
                    .setMessage(AppUtils.formatResource(R.string.alert_cant_checkout_text, dataStore.getStore().getDisplayName()))
                    .setPositiveButton(R.string.okay, null)
                    .show();
        } else if (!dataStore.canSetFulfillment()) {
            // Every prerequisite screen uses request code 3, so the caller can handle their
            // results alike and try checkout again.
            Intent authIntent = new Intent(activity, AuthenticationActivity.class);
            authIntent.putExtra("com.calmevo.orderahead.REQUEST_CODE", 3);
            authIntent.putExtra("com.calmevo.orderahead.AUTHENTICATION_SHOW_HEADER", true);
            activity.startActivityForResult(authIntent, 3);
        } else if (!dataStore.canSetPickup()) {
            Intent profileIntent = new Intent(activity, ProfileActivity.class);
            profileIntent.putExtra("com.calmevo.orderahead.REQUEST_CODE", 3);
            activity.startActivityForResult(profileIntent, 3);
        } else if (!dataStore.canEditAddress()) {
            Intent cardIntent = new Intent(activity, AddCardActivity.class);
            cardIntent.putExtra("com.calmevo.orderahead.REQUEST_CODE", 3);
            cardIntent.putExtra("com.calmevo.orderahead.ADD_CARD_SIGNUP", true);
            activity.startActivityForResult(cardIntent, 3);
        } else if (showDeliveryField && !dataStore.canCheckout()) {
            // Passing showDeliveryField as false skips this step entirely, even when canCheckout
            // is false.
            Intent deliveryIntent = new Intent(activity, DeliveryAddressActivity.class);
            deliveryIntent.putExtra("com.calmevo.orderahead.REQUEST_CODE", 3);
            activity.startActivityForResult(deliveryIntent, 3);
        } else {
            // A null checkoutIntent falls back to a plain CheckoutActivity intent; both use
            // request code 1.
            activity.startActivityForResult(checkoutIntent != null ? checkoutIntent : new Intent(activity, CheckoutActivity.class), 1);
        }
    }

    public static void startCheckoutDefault(Activity activity) {
        startCheckout(activity, null);
    }

    /**
     * The profile comes first: with no first name only the profile screen opens, even if no card
     * exists either. If both are present, nothing is launched.
     */
    public static void promptAccountSetup(Activity activity) {
        AccountManager account = AppServices.getSession();
        if (!account.hasFirstName()) {
            Intent profileIntent = new Intent(activity, ProfileActivity.class);
            profileIntent.putExtra("com.calmevo.orderahead.REQUEST_CODE", 5);
            activity.startActivityForResult(profileIntent, 5);
        } else if (account.hasNoCard()) {
            Intent cardIntent = new Intent(activity, AddCardActivity.class);
            cardIntent.putExtra("com.calmevo.orderahead.REQUEST_CODE", 5);
            cardIntent.putExtra("com.calmevo.orderahead.ADD_CARD_SIGNUP", true);
            activity.startActivityForResult(cardIntent, 5);
        }
    }

    /**
     * Started without a result, so the caller gets no onActivityResult for edits made here; the
     * cart index tells the item screen which entry to edit.
     */
    public static void openItemEditor(Activity activity, CartItem cartItem, int cartIndex, boolean fromCheckout) {
        Intent itemIntent = new Intent(activity, ItemActivity.class);
        itemIntent.putExtra("com.calmevo.orderahead.ITEM_SELECTION_ID", cartItem.getMenuItemId());
        itemIntent.putExtra("com.calmevo.orderahead.ITEM_CART_INDEX", cartIndex);
        itemIntent.putExtra("com.calmevo.orderahead.FROM_CHECKOUT", fromCheckout);
        activity.startActivity(itemIntent);
    }

    public static void openItemCopy(Activity activity, CartItem cartItem) {
        Intent itemIntent = new Intent(activity, ItemActivity.class);
        // The item is passed as its toString form rather than as an object extra.
        itemIntent.putExtra("com.calmevo.orderahead.ITEM_TO_COPY", cartItem.toString());
        activity.startActivityForResult(itemIntent, 1);
    }

    public static void openItemFromSummary(Activity activity, MenuItem item) {
        openItemById(activity, item.getId());
    }

    private static void openItemById(Activity activity, String itemId) {
        Intent itemIntent = new Intent(activity, ItemActivity.class);
        itemIntent.putExtra("com.calmevo.orderahead.ITEM_SELECTION_ID", itemId);
        activity.startActivityForResult(itemIntent, 1);
    }

    /**
     * Group members go to the group order screen's page 0. Others get CartActivity with the same
     * page extra set to 0.
     */
    public static void openCart(Activity activity) {
        boolean isGroupMember = AppServices.getBag().isGroupMember();
        if (isGroupMember) {
            openGroupOrderPage(activity, 0);
        } else {
            Intent cartIntent = new Intent(activity, CartActivity.class);
            cartIntent.putExtra("com.calmevo.orderahead.GROUP_ACTIVITY_PAGE", 0);
            activity.startActivityForResult(cartIntent, 1);
        }
    }

    public static void openTipPage(Activity activity, Order order) {
        openPastOrderPage(activity, order, TipActivity.class);
    }

    public static void openFeedbackPage(Activity activity, Order order) {
        openPastOrderPage(activity, order, FeedbackActivity.class);
    }

    /**
     * putExtra accepts Order only because it is Serializable or Parcelable, so any change to Order
     * must keep that for these screens to receive it.
     */
    public static void openPastOrderPage(Activity activity, Order order, Class activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", order);
        activity.startActivity(intent);
    }

    public static void openAccountPage(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AccountActivity.class), 6);
    }

    public static void openGroupOrder(Activity activity) {
        openGroupOrderPage(activity, 2);
    }

    private static void openGroupOrderPage(Activity activity, int groupPage) {
        Intent intent = new Intent(activity, GroupOrderActivity.class);
        intent.putExtra("com.calmevo.orderahead.GROUP_ACTIVITY_PAGE", groupPage);
        activity.startActivityForResult(intent, 1);
    }

    public static void openGroupSummary(Activity activity, Group group) {
        // Opens the group order screen on page 2, group info.
        openGroupOrderPage(activity, 2);
    }

    public static void openStoreMenu(Activity activity) {
        Intent intent = new Intent(activity, StoreMenuActivity.class);
        intent.putExtra("com.calmevo.orderahead.STORE_SOURCE", "other");
        activity.startActivity(intent);
    }

    public static void reorderPastOrder(Activity activity, Order order) {
        // Builds a Store from only the order's id and name, with a null middle argument, then
        // opens it with no search parameters and source "other".
        Store store = new Store(order.getStoreId(), null, order.getStoreName());
        openStore(activity, store);
    }

    public static void openStore(Activity activity, Store store) {
        openStoreWithSearch(activity, store, null, null, "other");
    }

    /**
     * Fulfillment is decided in layers: search parameters (different store only), then
     * preselectedFulfillment overriding them, then the session's preparation type if nothing is
     * set yet. For example, a delivery-only search for a new store calls selectDelivery and flags
     * DELIVERY_SEARCHED, unless a preselected type replaces it.
     */
    public static void openStoreWithSearch(Activity activity, Store store, StoreListActivity.SearchParams searchParams, FulfillmentType preselectedFulfillment, String storeSource) {
        Intent intent = new Intent(activity, StoreMenuActivity.class);
        Bag dataStore = AppServices.getBag();
        Store currentStore = dataStore.getStore();
        // The store is replaced before sameStore is computed, so the comparison is between the
        // previous store and the new one; with no previous store, sameStore is false.
        dataStore.setStore(store);
        // Search parameters only apply when switching to a different store.
        boolean sameStore = currentStore != null && currentStore.isSameStore(dataStore.getStore());
        if (searchParams != null && !sameStore) {
            // A search for both pickup and delivery, or for neither, leaves fulfillment unchanged
            // here.
            if (searchParams.delivery && !searchParams.pickup) {
                dataStore.selectDelivery();
                intent.putExtra("com.calmevo.orderahead.DELIVERY_SEARCHED", true);
            } else if (searchParams.pickup && !searchParams.delivery) {
                dataStore.selectFulfillment(FulfillmentType.PICKUP);
            }
            if (searchParams.address.length() > 0) {
                intent.putExtra("com.calmevo.orderahead.STORE_SEARCH_ADDRESS", searchParams.address);
            }
            if (searchParams.getDeliveryAddress() != null) {
                intent.putExtra("com.calmevo.orderahead.STORE_SEARCH_DELIVERY_ADDRESS", searchParams.getDeliveryAddress());
            }
        }
        intent.putExtra("com.calmevo.orderahead.STORE_SOURCE", storeSource);
        // Applied after the search branch, so an explicit preselection wins over the searched
        // type.
        if (preselectedFulfillment != null) {
            dataStore.selectFulfillment(preselectedFulfillment);
        }
        // NONE counts as "no preference", so the bag is left without fulfillment rather than set
        // to NONE.
        if (!dataStore.hasFulfillment()) {
            FulfillmentType preparationType = AppServices.getSession().getEffectivePreparationType();
            if (preparationType != FulfillmentType.NONE) {
                dataStore.selectFulfillment(preparationType);
            }
        }
        // Returning to the same store keeps its current ready time instead of taking the searched
        // one.
        if (searchParams != null && searchParams.readyTime != null && !sameStore) {
            dataStore.setReadyTime(searchParams.readyTime);
        }
        activity.startActivityForResult(intent, 1);
    }

    public static void openPastOrderDetails(Activity activity, Order order) {
        openOrderInformation(activity, order, 1);
    }

    public static void openPastOrderInfo(Activity activity, Order order) {
        openOrderInformation(activity, order, 0);
    }

    /**
     * orderState picks the screen's initial index: 1 from openPastOrderDetails, 0 from
     * openPastOrderInfo; both use request code 9.
     */
    public static void openOrderInformation(Activity activity, Order order, int orderState) {
        Intent intent = new Intent(activity, OrderInformationActivity.class);
        intent.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", order);
        intent.putExtra("com.calmevo.orderahead.ORDER_INFORMATION_INDEX", orderState);
        activity.startActivityForResult(intent, 9);
    }

    public static void openCardList(Activity activity) {
        // With no card on file, the user lands in card entry in signup mode instead of an empty
        // list; both paths return request code 11.
        if (AppServices.getSession().hasNoCard()) {
            Intent cardIntent = new Intent(activity, AddCardActivity.class);
            cardIntent.putExtra("com.calmevo.orderahead.REQUEST_CODE", 11);
            cardIntent.putExtra("com.calmevo.orderahead.ADD_CARD_SIGNUP", true);
            activity.startActivityForResult(cardIntent, 11);
        } else {
            activity.startActivityForResult(new Intent(activity, CardListActivity.class), 11);
        }
    }

    public static void openDeliveryList(Activity activity) {
        // With no saved addresses, address entry opens directly instead of an empty list.
        if (AppServices.getSession().hasNoAddresses()) {
            activity.startActivity(new Intent(activity, DeliveryAddressActivity.class));
        } else {
            activity.startActivity(new Intent(activity, DeliveryListActivity.class));
        }
    }

    public static void openDeliveryAddressForCart(Activity activity) {
        Intent deliveryIntent = new Intent(activity, DeliveryAddressActivity.class);
        Bag dataStore = AppServices.getBag();
        // The current address index is passed only when the bag has an address, so the screen can
        // edit that entry; without it, no position extra is sent.
        if (dataStore.hasAddress()) {
            deliveryIntent.putExtra("com.calmevo.orderahead.DELIVERY_POSITION", dataStore.getAddressIndex());
        }
        deliveryIntent.putExtra("com.calmevo.orderahead.REQUEST_CODE", 22);
        deliveryIntent.putExtra("com.calmevo.orderahead.DELIVERY_CART", true);
        activity.startActivityForResult(deliveryIntent, 22);
    }

    /**
     * Builds a mailto URI by hand. Recipients are comma-joined as given, while subject and body
     * pass through Uri.encode. For a subject "Hi there" and null body the data is
     * "mailto:<recipients>?subject=Hi%20there". The "?" is added even when both are null.
     */
    public static void sendEmail(Activity activity, String[] recipients, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append("mailto:");
        if (recipients != null) {
            uriBuilder.append(TextUtils.join(",", recipients));
        }
        uriBuilder.append("?");
        if (subject != null) {
            // The "&" separator is added only when a body follows, so a subject-only URI does not
            // end in "&".
            uriBuilder.append("subject=").append(Uri.encode(subject)).append(body != null ? "&" : "");
        }
        if (body != null) {
            uriBuilder.append("body=" + Uri.encode(body));
        }
        intent.setData(Uri.parse(uriBuilder.toString()));
        activity.startActivity(intent);
    }

    public static void sendSms(Activity activity, String phoneNumber, String messageBody) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(AppUtils.format("sms:%s", phoneNumber)));
        // The prefilled body is attached only when AppUtils.isNotEmpty accepts it; otherwise the
        // SMS app opens with just the number.
        if (AppUtils.isNotEmpty(messageBody)) {
            intent.putExtra("sms_body", messageBody);
        }
        activity.startActivity(intent);
    }

    public static Intent createShareIntent(String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        return intent;
    }

    public static void shareText(Activity activity, String subject, String body) {
        // Wrapping in a chooser titled by share_via shows the app picker each time instead of a
        // remembered default.
        activity.startActivity(Intent.createChooser(createShareIntent(subject, body), activity.getString(R.string.share_via)));
    }

    public static void openMapForOrder(Activity activity, Order order) {
        openUrl(activity, AppUtils.mapsLink(order.getStoreName(), order.getStoreAddress()));
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Same as openUrl but takes any Context, for callers that hold no Activity.
     */
    public static void openUrlFromContext(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void callStore(Activity activity, Order order) {
        // Delivery orders of type OA_DELIVERY dial a fixed number constant instead of the store's
        // own phone number.
        String phoneNumber = order.getPreparationType() == FulfillmentType.OA_DELIVERY ? "5555550100" : order.getStorePhoneNumber();
        dialNumber(activity, phoneNumber);
    }

    public static void dialNumber(Activity activity, String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user places the call,
        // so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(ApiUrls.telUrl(phoneNumber)));
        activity.startActivity(intent);
    }
}
