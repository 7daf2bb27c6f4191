/*
 * Routes an incoming Intent's data URI to a screen by matching its path segments against fixed
 * patterns, and reports which pattern matched. Store links open a store, optionally with a
 * fulfillment type. Order links open a receipt, feedback, tip or status page. Group links start a
 * chain of dialogs: fetch the group, confirm, ask for a name or a sign-in if needed, ask whether
 * to merge the bag, then join and open the group summary. Each network step shows a progress
 * dialog that is closed when its promise settles, and most error alerts send the user back to the
 * step that failed.
 */
package com.calmevo.orderahead.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calmevo.orderahead.FAQActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreInformationActivity;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.BagGroup;
import com.calmevo.orderahead.model.FulfillmentType;
import com.calmevo.orderahead.model.Group;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.Store;

import java.util.List;

public class DeepLinkRouter {
    /**
     * Only resolve returns these values; every value except SEARCH is returned after its screen
     * has already been started.
     */
    public enum DeepLinkTarget {
        STORE, FAQ, GROUP, SEARCH, STATUS, RECEIPT, STORE_INFO
    }

    /**
     * Tries the matchers in a fixed order, and the else-if chain stops at the first one that
     * returns true. Each matcher navigates as a side effect before returning true, so at most one
     * screen is opened per call. Null comes back when the Intent has no data URI or no pattern
     * fits. For example, /places/abc/preparation_type/2 fails openStoreInfo because it has four
     * segments, then matchStore opens store "abc" with fulfillment code 2.
     */
    public static DeepLinkTarget resolve(AppCompatActivity activity, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        if (openStoreInfo(activity, segments)) {
            return DeepLinkTarget.STORE_INFO;
        } else if (matchStore(activity, segments)) {
            return DeepLinkTarget.STORE;
        } else if (isSearch(segments)) {
            return DeepLinkTarget.SEARCH;
        } else if (matchFaq(activity, segments)) {
            return DeepLinkTarget.FAQ;
        } else if (joinGroup(activity, segments)) {
            return DeepLinkTarget.GROUP;
        } else if (matchStatus(activity, segments)) {
            return DeepLinkTarget.STATUS;
        } else if (openReceipt(activity, uri)) {
            return DeepLinkTarget.RECEIPT;
        }
        return null;
    }

    /**
     * Logs an analytics event with the store slug, then opens the store through the same deep_link
     * path in every case. A fulfillment type is passed only when there are exactly four segments
     * and the fourth is all digits. For example, segments places/abc/preparation_type/1 give code
     * 1 and FulfillmentType.fromCode(1), while places/abc gives a null type.
     */
    private static void openStore(AppCompatActivity activity, List<String> segments, Store store) {
        AppEventTracker.trackEvent("store_opened_from_uri", new com.segment.analytics.Properties().putValue("store_slug", store.getSlug()));
        if (segments.size() == 4 && TextUtils.isDigitsOnly(segments.get(3))) {
            int code = Integer.parseInt(segments.get(3));
            FulfillmentType type = FulfillmentType.fromCode(code);
            ActivityNavigator.openStoreWithSearch(activity, store, null, type, "deep_link");
        } else {
            ActivityNavigator.openStoreWithSearch(activity, store, null, null, "deep_link");
        }
    }

    /**
     * Matches /places/<slug>/info. It opens the store first and then starts
     * StoreInformationActivity, so the info screen is started after the store screen. The
     * three-segment shape never overlaps matchStore's two- and four-segment shapes.
     */
    private static boolean openStoreInfo(AppCompatActivity activity, List<String> segments) {
        boolean shouldOpen = segments.size() == 3
                && segments.get(0).equals("places")
                && segments.get(2).equals("info");
        if (shouldOpen) {
            openStore(activity, segments, new Store(segments.get(1)));
            activity.startActivity(new Intent(activity, StoreInformationActivity.class));
        }
        return shouldOpen;
    }

    /**
     * Accepts /places/<slug>, or /places/<slug>/preparation_type/<code>. The value of the fourth
     * segment is checked later, in openStore.
     */
    private static boolean matchStore(AppCompatActivity activity, List<String> segments) {
        boolean shouldOpen = (segments.size() == 2
                && segments.get(0).equals("places"))
                || (segments.size() == 4
                && segments.get(0).equals("places")
                && segments.get(2).equals("preparation_type"));
        if (shouldOpen) {
            openStore(activity, segments, new Store(segments.get(1)));
        }
        return shouldOpen;
    }

    /**
     * Matches a single segment, either faq or support, and both open the same FAQ screen.
     */
    private static boolean matchFaq(AppCompatActivity activity, List<String> segments) {
        if (segments.size() == 1 && (segments.get(0)
                .equals("faq") || segments.get(0)
                .equals("support"))) {
            activity.startActivity(new Intent(activity, FAQActivity.class));
            return true;
        }
        return false;
    }

    /**
     * Matches /order/<code>/receipt and builds an Order from the parsed check code.
     */
    private static boolean openReceipt(AppCompatActivity activity, Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 3 && segments.get(0)
                .equals("order") && segments.get(2)
                .equals("receipt")) {
            Order order = new Order(AppUtils.parseCheckCode(segments.get(1)));
            // The literal comes first in each equals call, so a missing m parameter (null) falls
            // through to the order details page.
            String mode = uri.getQueryParameter("m");
            if ("feedback".equals(mode)) {
                ActivityNavigator.openFeedbackPage(activity, order);
            } else if ("tip".equals(mode)) {
                ActivityNavigator.openTipPage(activity, order);
            } else {
                ActivityNavigator.openPastOrderDetails(activity, order);
            }
            return true;
        }
        return false;
    }

    /**
     * Shares the /order/<code>/... shape with openReceipt but requires the third segment to be
     * status, so the two never both match.
     */
    private static boolean matchStatus(AppCompatActivity activity, List<String> segments) {
        if (segments.size() == 3 && segments.get(0)
                .equals("order") && segments.get(2)
                .equals("status")) {
            ActivityNavigator.openPastOrderInfo(activity, new Order(
                    AppUtils.parseCheckCode(segments.get(1))));
            return true;
        }
        return false;
    }

    /**
     * Only recognises /search and starts nothing itself; handling the SEARCH result is left to the
     * caller of resolve.
     */
    private static boolean isSearch(List<String> segments) {
        return segments.size() == 1 && segments.get(0)
                .equals("search");
    }

    /**
     * Matches /group/<id> and returns true at once, before the group fetch finishes. The rest of
     * the flow runs in the promise callbacks.
     */
    private static boolean joinGroup(final AppCompatActivity activity, List<String> segments) {
        boolean shouldOpen = segments.size() == 2 && segments.get(0)
                .equals("group");
        if (shouldOpen) {
            final ProgressDialog d = ProgressDialog.show(activity,
                    activity.getString(R.string.join_group_loading_title),
                    activity.getString(R.string.join_group_loading));

            final Group g = new Group(segments.get(1));
            // The always callback closes the progress dialog whether the fetch succeeds or fails,
            // so the alerts below never sit under it.
            g.fetch()
                    .always(dismissOnFinish(d))
                    .done(new org.jdeferred.DoneCallback<Group>() {
                        @Override
                        public void onDone(Group result) {
                            // Reads the fetched state from g itself rather than from the callback
                            // argument. A group that already has an order cannot be joined, so
                            // only an alert is shown.
                            if (g.hasOrder()) {
                                new AlertDialog.Builder(activity).setTitle(
                                        R.string.join_group_error_title)
                                        .setMessage(R.string.join_group_group_placed)
                                        .setPositiveButton(R.string.okay, null)
                                        .show();
                            } else {
                                // Passing true makes confirmJoinGroup ask for confirmation before
                                // joining a group that came from a link.
                                confirmJoinGroup(activity, g, true);
                            }
                        }
                    })
                    .fail(new org.jdeferred.FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception rejection) {
                            // Any fetch failure is reported as "group not found", whatever the
                            // exception was.
                            new AlertDialog.Builder(activity).setTitle(R.string.join_group_error_title)
                                    .setMessage(R.string.join_group_group_not_found)
                                    .setPositiveButton(R.string.okay, null)
                                    .show();
                        }
                    });
        }
        return shouldOpen;
    }

    /**
     * Handles three cases. If the session user already has an item in the group, it goes straight
     * to the bag check with no progress dialog. If the user is logged in, the replace flag decides
     * only whether a confirmation naming the owner and store is shown first. A signed-out user is
     * asked for a display name instead.
     */
    private static void confirmJoinGroup(final AppCompatActivity activity, final Group g, final boolean replace) {
        if (g.hasItem(AppServices.getSession())) {
            checkMergeBag(activity, g, false);
        } else if (AppServices.getSession().isLoggedIn()) {
            if (replace) {
                new AlertDialog.Builder(activity).setTitle(R.string.join_group_join_title)
                        .setMessage(String.format(activity.getString(R.string.join_group_join_message),
                                g.getOwnerName(),g.getStoreName()))
                        .setPositiveButton(R.string.join, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkMergeBag(activity, g, true);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                // Reached after sign-in, where signInAndJoin passes false so the user is not asked
                // to confirm a second time.
                checkMergeBag(activity, g, true);
            }
        } else {
            showGroupNameDialog(activity, g);
        }
    }

    /**
     * Joins with a progress dialog only when showLoading is true; otherwise d stays null and is
     * passed on as is. The second argument to joinGroup is null here, while joinGroupWithName
     * passes the typed name through the two-argument overload.
     */
    private static void joinGroupRequest(final AppCompatActivity activity,
                                         final Group g,
                                         boolean showLoading,
                                         final boolean merge) {
        ProgressDialog d = null;
        if (showLoading) {
            d = ProgressDialog.show(activity,
                    activity.getString(R.string.join_group_loading_title),
                    activity.getString(R.string.join_group_joining));
        }
        org.jdeferred.Promise<BagGroup, Exception, Number> result = AppServices.getBag().joinGroup(g, null, merge);
        handleGroupResult(result, activity, g, d);
    }

    /**
     * Asks whether to replace or add to the bag only when the bag has items, the user has an item
     * in the group and the bag is for the group's store; otherwise it joins replacing the bag.
     */
    private static void checkMergeBag(final AppCompatActivity activity, final Group g, final boolean showLoading) {
        if (AppServices.getBag().getTotalCount() > 0 && g.hasItem(AppServices.getSession())
                && AppServices.getBag().getStore().isSameStore(g.getStore())) {
            // The positive "replace" button joins with merge false, and the negative "add" button
            // joins with merge true, keeping the current bag's items.
            new AlertDialog.Builder(activity).setTitle(R.string.join_group_merge_bag_title)
                    .setMessage(R.string.join_group_merge_bag_message)
                    .setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            joinGroupRequest(activity, g, showLoading, false);
                        }
                    })
                    .setNegativeButton(R.string.add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            joinGroupRequest(activity, g, showLoading, true);
                        }
                    })
                    .show();
        } else {
            joinGroupRequest(activity, g, showLoading, false);
        }
    }

    /**
     * Shared by both join paths. It closes d once the promise settles, opens the group summary on
     * success, and on failure shows the exception's message, or a default string when that message
     * is empty. Pressing OK re-runs confirmJoinGroup with replace true, so the user can retry
     * until the join succeeds or they cancel.
     */
    private static void handleGroupResult(org.jdeferred.Promise<BagGroup, Exception, Number> result,
                                          final AppCompatActivity activity,
                                          final Group g,
                                          final Dialog d) {
        result.always(dismissOnFinish(d))
                .done(new org.jdeferred.DoneCallback<BagGroup>() {
                    @Override
                    public void onDone(BagGroup bagGroup) {
                        ActivityNavigator.openGroupSummary(activity, g);
                    }
                })
                .fail(new org.jdeferred.FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        String error;
                        if (AppUtils.isNotEmpty((CharSequence) e.getMessage())) {
                            error = e.getMessage();
                        } else {
                            error = AppServices.getStringById(R.string.join_group_join_error);
                        }
                        new AlertDialog.Builder(activity).setTitle(R.string.join_group_error_title)
                                .setMessage(error)
                                .setPositiveButton(R.string.okay, new Dialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        confirmJoinGroup(activity, g, true);
                                    }
                                })
                                .show();
                    }
                });
    }

    /**
     * Shown to a signed-out user. The Join button reads the name field, and the sign-in link swaps
     * this dialog for the sign-in dialog. d is assigned from show() before the link's listener is
     * set, so that listener can close it.
     */
    private static void showGroupNameDialog(final AppCompatActivity activity, final Group g) {
        View layout = LayoutInflater.from(activity)
                .inflate(R.layout.alert_join_group_name, null, false);
        final EditText et = ButterKnife.findById(layout, R.id.text_edit1);
        final Dialog d = new AlertDialog.Builder(activity).setTitle(R.string.join_group_join_title)
                .setMessage(String.format(activity.getString(
                        R.string.join_group_join_name_message), g.getOwnerName(), g.getStoreName()))
                .setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        joinGroupWithName(activity, g, et);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setView(layout)
                .show();
        View signinLink = ButterKnife.findById(layout, R.id.sign_in_link);
        signinLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissSafely(d);
                showSignIn(activity, g);
            }
        });
        // Called after show(), so it acts on a dialog that is already displayed, and the keyboard
        // request is posted to the name field.
        DialogUtils.showFullWidth(d);
        AppUtils.postShowKeyboardFor(et);
    }

    /**
     * Opens the sign-in dialog with both fields empty.
     */
    private static void showSignIn(AppCompatActivity activity, final Group g) {
        showSignInDialog(activity, g, null, null);
    }

    /**
     * email and password refill the fields when the dialog is reopened after a validation error,
     * so the user keeps what they typed. Focus goes to the password field when an email is given.
     * Cancel returns to the name dialog rather than ending the flow.
     */
    private static void showSignInDialog(final AppCompatActivity activity,
                                         final Group g, String email, String password) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.alert_sign_in, null, false);
        final EditText emailEditText = ButterKnife.findById(dialogView, R.id.alert_sign_in_email);
        final EditText passwordEditText = ButterKnife.findById(
                dialogView, R.id.alert_sign_in_password);

        final Dialog dialog = new AlertDialog.Builder(activity).setTitle(
                R.string.join_group_sign_in_title)
                .setView(dialogView)
                .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signInAndJoin(activity, g, emailEditText, passwordEditText);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showGroupNameDialog(activity, g);
                    }
                })
                .show();

        // Pressing Go on the keyboard does not close the dialog the way its buttons do, so it is
        // dismissed here before the same signInAndJoin call the Sign in button makes.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_GO) {
                    DialogUtils.dismissSafely(dialog);
                    signInAndJoin(activity, g, emailEditText, passwordEditText);
                    return true;
                }
                return false;
            }
        });

        DialogUtils.showFullWidth(dialog);

        if (email != null) {
            emailEditText.setText(email);
            AppUtils.postShowKeyboardFor(passwordEditText);
        } else {
            AppUtils.postShowKeyboardFor(emailEditText);
        }

        if (password != null) {
            // The password goes back into the field's text, so signInAndJoin reads it again.
            passwordEditText.setText(password);
        }
    }

    /**
     * Validates the trimmed fields in order: email first, then password. Each error alert reopens
     * the sign-in dialog with the other field kept, for example an empty password reopens it with
     * the email filled in. With both present it hides the keyboard, shows progress and logs in.
     */
    private static void signInAndJoin(final AppCompatActivity activity, final Group g,
                                      final EditText emailEditText,
                                      final EditText passwordEditText) {

        final String email = emailEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();

        if (email.length() == 0) {
            new AlertDialog.Builder(activity).setTitle(R.string.join_group_error_title)
                    .setMessage(R.string.join_group_error_no_email)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSignInDialog(activity, g, null, password);
                        }
                    })
                    .show();
        } else if (password.length() == 0) {
            new AlertDialog.Builder(activity).setTitle(R.string.join_group_error_title)
                    .setMessage(R.string.join_group_error_no_pass)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSignInDialog(activity, g, email, null);
                        }
                    })
                    .show();
        } else {
            AppUtils.hideKeyboard(activity, passwordEditText);
            final ProgressDialog d = ProgressDialog.show(activity,
                    activity.getString(R.string.join_group_sign_in_title),
                    activity.getString(R.string.join_group_sign_in_loading));

            JsonObjectWrapper params = new JsonObjectWrapper();
            // Reads the fields again rather than using the local values; both apply the same trim,
            // so the sent values match the checked ones.
            params.putString("email", emailEditText.getText().toString().trim());
            params.putString("password", passwordEditText.getText().toString().trim());

            AppServices.getSession().login(params)
                    .always(dismissOnFinish(d))
                    .done(new org.jdeferred.DoneCallback<AccountManager>() {
                        @Override
                        public void onDone(AccountManager result) {
                            // replace is false because the user has already chosen to join, so no
                            // second confirmation is shown after login.
                            confirmJoinGroup(activity, g, false);
                        }
                    })
                    .fail(new org.jdeferred.FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception rejection) {
                            new AlertDialog.Builder(activity).setMessage(rejection.getMessage())
                                    .setTitle(R.string.join_group_error_title)
                                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On login failure the dialog reopens with the email
                                            // as typed (untrimmed) and an empty password.
                                            showSignInDialog(activity, g, emailEditText.getText()
                                                    .toString(), null);
                                        }
                                    })
                                    .show();
                        }
                    });
        }
    }

    /**
     * Hides the keyboard first in both branches. A trimmed name that is not empty is sent with the
     * join request, and the result goes through handleGroupResult. A blank name shows an error
     * whose OK button reopens the name dialog.
     */
    private static void joinGroupWithName(final AppCompatActivity activity, final Group g, final EditText et) {
        AppUtils.hideKeyboard(activity, et);
        if (et.getText().toString().trim().length() > 0) {
            final ProgressDialog d = ProgressDialog.show(activity,
                    activity.getString(R.string.join_group_loading_title),
                    activity.getString(R.string.join_group_loading));
            org.jdeferred.Promise<BagGroup, Exception, Number> result =
                    AppServices.getBag().joinGroup(g, et.getText().toString().trim());
            handleGroupResult(result, activity, g, d);
        } else {
            new AlertDialog.Builder(activity).setTitle(R.string.join_group_error_title)
                    .setMessage(R.string.join_group_error_no_name)
                    .setPositiveButton(R.string.okay, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showGroupNameDialog(activity, g);
                        }
                    })
                    .show();
        }
    }

    /**
     * Generic in T so one helper closes the progress dialog for the Group, BagGroup and
     * AccountManager promises alike. It runs whether the promise was resolved or rejected.
     */
    private static <T> org.jdeferred.AlwaysCallback<T, Exception> dismissOnFinish(final Dialog d) {
        return new org.jdeferred.AlwaysCallback<T, Exception>() {
            @Override
            public void onAlways(org.jdeferred.Promise.State stage, T result, Exception rejection) {
                DialogUtils.dismissSafely(d);
            }
        };
    }
}
