/*
 * Shows the signed-in user's account screen as one ListView built from three section adapters
 * joined by CompositeAdapter: profile fields, card/credit/address rows, and order preference rows
 * with notification switches. A single item click listener forwards each tap to the tapped
 * SettingItem's own listener, which opens another screen or an edit dialog. Each edit runs in a
 * fixed order: showProgress, then a change method that records the attempt and calls
 * accountManager, which answers through saveCallback; saveCallback dismisses the progress dialog,
 * finishes tracking, and then refreshes the list or shows an error. Row values are read from
 * accountManager whenever a row is bound, so invalidating the list after a save or on resume shows
 * current data.
 */
package com.calmevo.orderahead;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.segment.analytics.Properties;
import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AccountNotifications;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.PushRegistrar;
import com.calmevo.orderahead.app.ViewRenderer;
import com.calmevo.orderahead.lib.AbstractDescribable;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.CompositeAdapter;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.FulfillmentType;

import org.json.JSONObject;

public class AccountActivity extends OrderAheadActivity {
    /**
     * Session object that every row value, edit and toggle reads from or writes to; it is set in
     * onCreate only once the signed-in check has passed.
     */
    private AccountManager accountManager;
    /**
     * Set by showProgress and dismissed and cleared by saveCallback; every edit listener calls
     * showProgress before its change method, and saveCallback depends on that order.
     */
    private ProgressDialog progressDialog;
    /**
     * Properties of the change attempt in flight, kept so that saveCallback can send the same
     * properties with the success event.
     */
    private Properties pendingProperties;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not handed on, so the base class restores nothing after recreation.
        super.onCreate(null);

        // Leaves before any layout or session lookup when no one is signed in, so the rest of the
        // activity can assume accountManager is set.
        if (!ActionBarTint.isSignedIn()) {
            finish();
            return;
        }

        accountManager = AppServices.getSession();
        setContentView(R.layout.activity_account);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.ic_activity_title_account);
        }
        buildSettingsList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppEventTracker.trackEvent("account_changed_viewed");
        // Refreshing here lets values changed on other screens, such as cards, credit or
        // addresses, show when the user returns.
        refreshList();
    }

    /**
     * Forces every visible row to be bound again, which re-reads accountManager through the value
     * providers and the section bind methods without rebuilding the adapters.
     */
    private void refreshList() {
        ((ListView) findViewById(R.id.account_settings_list)).invalidateViews();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AppUtils.debugLog(this, requestCode + ":" + resultCode);

        // Only result code 4 is acted on: after request 11 it opens the card list, after request 5
        // it asks for account setup, and every other pair is ignored.
        if (resultCode == 4 &&
                requestCode == 11) {
                ActivityNavigator.openCardList(this);
            } else if (resultCode == 4 &&
                    requestCode == 5) {
                ActivityNavigator.promptAccountSetup(this);
            }
    }

    /**
     * Row order in each section matters: the credit adapter picks its rendering by position and
     * the notification adapter maps positions to notification types.
     */
    private void buildSettingsList() {
        final ListView list = ((ListView) findViewById(R.id.account_settings_list));

        // Each value is an anonymous describable whose toString reads accountManager at bind time,
        // so a refreshed list shows the latest name, email and phone; the password row shows a
        // fixed string.
        final SettingSection account = new SettingSection(
                getString(R.string.account_settings_header),
                new SettingItem[]{
                        new SettingItem(getString(R.string.account_name), new AbstractDescribable() {
                            @Override
                            public String toString() {
                                return accountManager.getFirstName() + " " + accountManager.getLastName();
                            }
                        }, nameClickListener),
                        new SettingItem(getString(R.string.account_email), new AbstractDescribable() {
                            @Override
                            public String toString() {
                                return accountManager.getEmail();
                            }
                        }, emailClickListener),
                        new SettingItem(getString(R.string.account_phone), new AbstractDescribable() {
                            @Override
                            public String toString() {
                                return accountManager.getPhoneNumber();
                            }
                        }, phoneClickListener),
                        new SettingItem(getString(R.string.account_password), new AbstractDescribable() {
                            @Override
                            public String toString() {
                                return getString(R.string.password_string);
                            }
                        }, passwordClickListener),
                });
        // The titles and null values here are not displayed, since CreditSectionAdapter renders
        // position 0 from the current card, position 1 from the credit balance and later positions
        // from the default address.
        final SettingSection creditAndCard = new SettingSection(
                getString(R.string.account_cards_header),
                new SettingItem[]{
                        new SettingItem(getString(R.string.account_name), null, cardsClickListener),
                        new SettingItem(getString(R.string.oa_credit), null, creditClickListener),
                        new SettingItem(getString(R.string.add_delivery_address), null, deliveryClickListener)
                });
        // Row 0 stays a plain text row; rows 1 to 3 become switch rows bound to notification types
        // 0, 2 and 3 in that order, and their shared listener toggles the row's switch.
        final SettingSection orderPreferences = new SettingSection(
                getString(R.string.account_order_settings),
                new SettingItem[]{
                        new SettingItem(getString(R.string.account_tip_default_settings), null, tipSettingsClickListener),
                        new SettingItem(getString(R.string.account_default_notifications), null, switchRowClickListener),
                        new SettingItem(getString(R.string.account_message_notifications), null, switchRowClickListener),
                        new SettingItem(getString(R.string.account_feedback), null, switchRowClickListener)
                });

        final CompositeAdapter.SectionAdapter adapters[] = {
                new AccountSectionAdapter(this, account),
                new CreditSectionAdapter(this, creditAndCard),
                new NotificationSectionAdapter(this, orderPreferences)
        };
        // Sections appear in array order, each preceded by its own header view from getHeaderView.
        list.setAdapter(new CompositeAdapter(adapters, true));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // getHeaderItem returns null for the section headers, so the null check makes a
                // header tap do nothing; item rows pass the tapped row view on to their own
                // listener.
                final SettingItem item = (SettingItem) parent.getItemAtPosition(position);
                if (item != null && item.clickListener != null) {
                    item.clickListener.onClick(view);
                }
            }
        });
    }

    /**
     * Treats having a first name as being set up: it returns true at once in that case, otherwise
     * it opens the account setup prompt and returns false so callers skip their action.
     */
    private boolean requireSignedIn() {
        boolean signedIn = true;
        if (accountManager.hasFirstName()) {
            return signedIn;
        }

        ActivityNavigator.promptAccountSetup(this);
        signedIn = false;
        return signedIn;
    }

    /**
     * Opens the dialog only after requireSignedIn passes; inputIds and values are matched by index
     * to prefill each field, and inputListener receives the fields in the same order.
     */
    private void showEditDialog(int layout, final int[] inputIds, final String[] values, int title, final DialogUtils.InputConfirmListener inputListener) {
        if (requireSignedIn()) {

            DialogUtils.showInputDialog(this, layout, inputIds, values, title, R.string.save, R.string.cancel, inputListener);

        }
    }

    private void showProgress() {
        // Stored in progressDialog so saveCallback can dismiss it when the account update answers.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.account_progress));
    }

    private boolean showError(final String message) {
        DialogUtils.showMessage(getSupportFragmentManager(), getString(R.string.account_failure_title), message, "Okay");
        return false;
    }

    /**
     * Shared by every change method. On success it shows a toast and refreshes the rows; on
     * failure it shows the message found at response.error.message in the JSON payload. For
     * example, a payload {response:{error:{message:X}}} shows X, while a null payload, or one
     * lacking either object, shows the generic account error.
     */
    final private ResultCallback saveCallback = new ResultCallback() {
        @Override
        public void onResult(final boolean result, final Object payload) {
            progressDialog.dismiss();
            progressDialog = null;
            // Runs before the result branch so pendingProperties is cleared whether the save
            // succeeded or not.
            finishTracking(result);

            if (result) {
                Toast.makeText(getApplication(), getString(R.string.account_save_success), Toast.LENGTH_SHORT).show();
                refreshList();
            } else {
                final JSONObject resp = (JSONObject) payload;
                final JSONObject response = (resp != null) ? resp.optJSONObject("response") : null;
                final JSONObject error = (response != null) ? response.optJSONObject("error") : null;
                showError((error != null)
                        ? error.optString("message")
                        : getString(R.string.account_error));
            }
        }
    };

    private void trackChangeAttempt(String property) {
        // Replaces any earlier pending properties with a single flag, e.g. account_email=1, which
        // is sent with the attempt event now and with the success event later.
        pendingProperties = new Properties().putValue(property, 1);
        AppEventTracker.trackEvent("account_change_attempt", pendingProperties);
    }

    private void finishTracking(boolean hadSuccess) {

        // Failures send no event; the pending properties are only discarded.
        if (hadSuccess) AppEventTracker.trackEvent("account_change_success", pendingProperties);

        if (pendingProperties != null) pendingProperties = null;
    }

    /**
     * Each change method records the attempt first, then hands saveCallback to accountManager to
     * report the outcome.
     */
    private void changePassword(final String current, final String preferred, final String confirm) {
        trackChangeAttempt("account_password");
        accountManager.changePassword(current, preferred, confirm, saveCallback);
    }

    private void changeName(final String first, final String last) {
        trackChangeAttempt("account_name");
        accountManager.updateName(first, last, saveCallback);
    }

    private void changePhone(final String phone) {
        trackChangeAttempt("account_phone");
        accountManager.updatePhone(phone, saveCallback);
    }

    private void changeEmail(final String email) {
        trackChangeAttempt("account_email");
        accountManager.updateEmail(email, saveCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_sign_out:
                // The message's %%APP_NAME%% placeholder is replaced with the app's name before
                // display.
                DialogUtils.showConfirm(getSupportFragmentManager(),
                        getString(R.string.sign_out_title),
                        getString(R.string.sign_out_message).replace("%%APP_NAME%%", getString(R.string.app_name)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only if the user confirms: the session is logged out before
                                // tracking, and the activity reports result code 19 to its caller
                                // as it finishes.
                                AppServices.getSession().logout();
                                AppEventTracker.trackSignOut();
                                Toast.makeText(getApplication(), getString(R.string.sign_out_success), Toast.LENGTH_SHORT).show();
                                setResult(19);
                                finish();
                            }
                        });
                // sign-out also falls through to the default handling
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private View.OnClickListener creditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final Intent intent = new Intent(AccountActivity.this, CreditActivity.class);
            // The extra marks that the credit screen was reached from the account screen.
            intent.putExtra("com.calmevo.orderahead.FROM_ORDER_ACCOUNT", true);
            startActivity(intent);
        }
    };

    private View.OnClickListener deliveryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            // With saved addresses the user goes to the address list; with none, straight to the
            // screen for adding one.
            if (accountManager.getAddresses().length != 0) {
                ActivityNavigator.openDeliveryList(AccountActivity.this);
            } else {
                final Intent intent = new Intent(AccountActivity.this, DeliveryAddressActivity.class);
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener nameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Both fields are prefilled with the current first and last name, and both are trimmed
            // before saving.
            showEditDialog(R.layout.alert_name_text, new int[]{R.id.text_edit1, R.id.text_edit2}, new String[]{accountManager.getFirstName(), accountManager.getLastName()}, R.string.account_edit_name,
                    new DialogUtils.InputConfirmListener() {
                @Override
                public void onInputConfirmed(EditText[] inputs, DialogInterface dialog, int which) {
                    showProgress();
                    changeName(inputs[0].getText().toString().trim(), inputs[1].getText().toString().trim());
                    // identifyUser runs right after the request is sent, not after saveCallback
                    // reports success.
                    AppEventTracker.identifyUser();
                }
            });
        }
    };

    private View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            showEditDialog(R.layout.alert_phone_text, new int[]{R.id.text_edit1}, new String[]{accountManager.getPhoneNumber()}, R.string.account_edit_phone,
                    new DialogUtils.InputConfirmListener() {
                @Override
                public void onInputConfirmed(EditText[] inputs, DialogInterface dialog, int which) {
                    final String phone = inputs[0].getText().toString().trim();
                    // Invalid numbers are not sent: an error dialog offers either to try again,
                    // which reopens this same edit dialog through phoneClickListener, or to
                    // cancel.
                    if (!AppUtils.isValidPhone(phone)) {
                        DialogUtils.showDialog(getSupportFragmentManager(), getString(R.string.account_phone_error_title), getString(R.string.account_phone_error_message),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        phoneClickListener.onClick(view);
                                    }
                                }, null, getString(R.string.try_again), getString(R.string.cancel));
                    } else {
                        showProgress();
                        changePhone(phone);
                        AppEventTracker.identifyUser();
                    }
                }
            });
        }
    };

    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            showEditDialog(R.layout.alert_email_text, new int[]{R.id.text_edit1}, new String[]{accountManager.getEmail()}, R.string.account_edit_email,
                    new DialogUtils.InputConfirmListener() {
                @Override
                public void onInputConfirmed(EditText[] inputs, DialogInterface dialog, int which) {
                    showProgress();
                    changeEmail(inputs[0].getText().toString().trim());
                    AppEventTracker.identifyUser();
                }
            });
        }
    };

    private View.OnClickListener passwordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // No values are passed, so the three fields (current, new, confirm) start empty, and
            // their text is sent untrimmed.
            showEditDialog(R.layout.alert_password_text, new int[]{R.id.text_edit1, R.id.text_edit2, R.id.text_edit3}, null, R.string.account_edit_password,
                    new DialogUtils.InputConfirmListener() {
                @Override
                public void onInputConfirmed(EditText[] inputs, DialogInterface dialog, int which) {
                    showProgress();
                    changePassword(inputs[0].getText().toString(), inputs[1].getText().toString(), inputs[2].getText().toString());
                }
            });
        }
    };

    private View.OnClickListener cardsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Cards, unlike credit and addresses, need a first name on the account before the list
            // opens.
            if (requireSignedIn()) {
                ActivityNavigator.openCardList(AccountActivity.this);
            }
        }
    };

    private View.OnClickListener switchRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // getView makes the switch non-clickable so that the row receives the tap;
            // performClick on a CompoundButton toggles it, which fires the toggle listener that
            // saves the setting.
            view.findViewById(R.id.compound_button).performClick();
        }
    };

    private View.OnClickListener orderTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final FulfillmentType[] types = {FulfillmentType.NONE, FulfillmentType.LAST, FulfillmentType.PICKUP, FulfillmentType.DELIVERY};
            String[] choices = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                choices[i] = types[i].label;
            }

            new AlertDialog.Builder(AccountActivity.this)
                    .setTitle(R.string.account_default_order_type)
                    .setItems(choices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            accountManager.setDefaultPreparationType(types[which]);
                            AppUtils.debugLog(this, "which: " + types[which].label);
                            refreshList();
                        }
                    })
                    .show();
        }
    };

    private View.OnClickListener tipSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(AccountActivity.this, TipSettingsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * One row: a title, an optional value provider whose toString gives the second line, and the
     * action for a tap.
     */
    private class SettingItem {
        public SettingItem(final String title, final AbstractDescribable value, final View.OnClickListener clickListener) {
            this.title = title;
            this.valueProvider = value;
            this.clickListener = clickListener;
        }

        String title;
        private View.OnClickListener clickListener;
        AbstractDescribable valueProvider;
    }

    /**
     * A header title with its rows, read by one section adapter.
     */
    private class SettingSection {

        public SettingSection(final String title, final SettingItem[] items) {
            this.items = items;
            this.title = title;
        }

        private SettingItem[] items;
        private String title;
    }

    /**
     * Extends the text section so that row 0 keeps the two-line text layout while later rows use
     * the switch layout.
     */
    public class NotificationSectionAdapter extends AccountSectionAdapter {

        public NotificationSectionAdapter(final Context context, final SettingSection section) {
            super(context, section);
        }

        @Override
        public int getItemViewType(final int position) {
            // Type 0 is the header, 1 the parent's plain text row and 2 the switch row, hence the
            // three types.
            return (position == 0) ? 1 : 2;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            // Row 0 is handed to the parent; because its view type differs, switch rows and text
            // rows are never recycled into each other.
            if (position == 0) {
                return super.getView(position, view, viewGroup);
            }

            NotificationHolder holder;
            if (view != null) {
                holder = (NotificationHolder) view.getTag();
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.shared_switch_row, viewGroup, false);
                holder = new NotificationHolder(view);
                view.setTag(holder);
            }

            // Maps row position to notification type: position 1 to 0, position 2 to 2, and
            // position 3 or later to 3. The same type selects the analytics event, the label
            // strings and, for type 2, push registration.
            int type = 0;
            if (position == 1) {
                type = 0;
            } else if (position == 2) {
                type = 2;
            } else {
                type = 3;
            }

            SettingItem item = (SettingItem) getItem(position);

            holder.text.setText(item.title);
            // The listener is removed before setChecked, so restoring a recycled row's state does
            // not fire the previous row's listener and write a setting or show a toast.
            holder.compound.setOnCheckedChangeListener(null);
            holder.compound.setChecked(accountManager.isNotificationEnabled(type));
            // The switch is neither focusable nor clickable, so the ListView's item click handles
            // taps; see switchRowClickListener.
            holder.compound.setFocusable(false);
            holder.compound.setClickable(false);
            holder.compound.setOnCheckedChangeListener(notificationToggleListener(type));

            return view;
        }

        public class NotificationHolder {
            @Bind(R.id.primary_text)
            TextView text;

            @Bind(R.id.compound_button)
            CompoundButton compound;


            public NotificationHolder(View view) {
                ButterKnife.bind(this, view);

            }
        }
    }

    /**
     * Builds a listener for one notification type that tracks the tap, saves the new state and
     * shows the matching on or off label; for type 2 it also turns push registration on or off.
     * For example, switching the type 0 row on sends reminder_notification_setting_clicked with
     * on=1 and shows NOTIFICATION_ON_LABELS[0].
     */
    private CompoundButton.OnCheckedChangeListener notificationToggleListener(final int type) {

        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Properties properties = new Properties();
                // The on flag is added only when enabling, so a switch-off event carries empty
                // properties.
                if (isChecked) {
                    properties.putValue("on", 1);
                }

                String event;
                if (type == 0) {
                    event = "reminder_notification_setting_clicked";
                } else if (type == 3) {
                    event = "feedback_notification_setting_clicked";
                } else {
                    event = "message_notification_setting_clicked";
                }

                AppEventTracker.trackEvent(event, properties);
                accountManager.setNotificationEnabled(type, isChecked);
                Toast.makeText(AccountActivity.this, getString((isChecked) ? AccountNotifications.NOTIFICATION_ON_LABELS[type] : AccountNotifications.NOTIFICATION_OFF_LABELS[type]), Toast.LENGTH_SHORT).show();

                if (type == 2) PushRegistrar.setEnabled(isChecked);
            }
        };
    }

    /**
     * Base section adapter: one two-line text row per SettingItem plus a header with the section
     * title; subclasses override getView by position.
     */
    public static class AccountSectionAdapter extends CompositeAdapter.SectionAdapter {

        protected final Context context;

        public AccountSectionAdapter(final Context context, final SettingSection section) {
            this.context = context;
            this.section = section;
        }

        @Override
        public int getCount() {
            return section.items.length;
        }

        @Override
        public Object getItem(final int position) {
            return section.items[position];
        }

        @Override
        public long getItemId(final int position) {
            // Ids are positions within this section.
            return position;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            SettingHolder holder;
            // A new view gets a SettingHolder stored as its tag; a recycled view reuses the one
            // already there.
            if (view != null) {
                holder = (SettingHolder) view.getTag();
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.item_text_only_2, viewGroup, false);
                holder = new SettingHolder(view);
                view.setTag(holder);
            }

            final SettingItem item = (SettingItem) getItem(position);

            holder.name.setText(item.title);
            // Rows without a value provider hide the second line; visibility is set on every bind
            // because views are recycled.
            holder.value.setVisibility((item.valueProvider == null) ? View.GONE : View.VISIBLE);
            if (item.valueProvider != null) {
                holder.value.setText(item.valueProvider.toString());
            }
            return view;
        }

        @Override
        public int getItemViewType(final int position) {
            // All rows share type 1, and getHeaderViewType keeps type 0 for the header, which is
            // why the count is 2.
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getHeaderItem() {
            return null;
        }

        @Override
        public int getHeaderViewType() {
            return 0;
        }

        @Override
        public View getHeaderView(View view, final ViewGroup viewGroup) {
            HeaderHolder holder;
            if (view == null) {
                // Header views are inflated once and then reused through their HeaderHolder tag.
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.shared_view_group_header, viewGroup, false);
                holder = new HeaderHolder();
                holder.titleView = (TextView) view.findViewById(R.id.left_aligned_text);
                view.setTag(holder);
            } else {
                holder = (HeaderHolder) view.getTag();
            }
            holder.titleView.setText(section.title);
            return view;
        }

        public class SettingHolder {
            @Bind(R.id.primary_text)
            TextView name;

            @Bind(R.id.secondary_text)
            TextView value;


            public SettingHolder(View view) {
                ButterKnife.bind(this, view);

            }
        }

        private class HeaderHolder {
            private TextView titleView;
        }

        /**
         * Set once in the constructor; getCount, getItem and getHeaderView all read from it.
         */
        private SettingSection section;
    }

    /**
     * Ignores item titles and values and renders each row by position from accountManager data.
     */
    private class CreditSectionAdapter extends AccountSectionAdapter {
        public CreditSectionAdapter(final Context context, final SettingSection section) {
            super(context, section);
        }

        private void bindAccountRow(CreditRowHolder holder) {
            ViewRenderer.render(holder.titleView, holder.detailView, holder.iconView, accountManager.getCurrentCard());
        }

        private void bindCreditRow(CreditRowHolder holder) {
            holder.titleView.setText(R.string.orderahead_credit);
            double credit = accountManager.getCreditRemaining();
            // A positive balance shows the formatted amount followed by " available"; zero or less
            // shows the get-more-credit text. For example, 0.0 shows that text, while 5.0 shows
            // formatDollars(5.0) plus " available".
            holder.detailView.setText(credit > 0 ? AppUtils.formatDollars(accountManager.getCreditRemaining()) + " available" : getString(R.string.account_get_more_credit));
            holder.detailView.setVisibility(View.VISIBLE);
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(AccountActivity.this, R.drawable.ic_payment_type_full_credit));
        }

        private void bindPaymentRow(CreditRowHolder holder) {
            ViewRenderer.render(holder.titleView, holder.detailView, holder.iconView, accountManager.getDefaultAddress());
        }

        @Override
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            CreditRowHolder holder;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_icon_two_line_text_group, viewGroup, false);
                holder = new CreditRowHolder();
                holder.titleView = (TextView) view.findViewById(R.id.primary_text);
                holder.detailView = (TextView) view.findViewById(R.id.secondary_text);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
            } else {
                holder = (CreditRowHolder) view.getTag();
            }

            // Position 0 renders the current card, 1 the credit balance, and any later position
            // the default address.
            if (position == 0) {
                bindAccountRow(holder);
            } else if (position == 1) {
                bindCreditRow(holder);
            } else {
                bindPaymentRow(holder);
            }

            return view;
        }

        private class CreditRowHolder {
            private TextView titleView, detailView;
            private ImageView iconView;
        }
    }
}
