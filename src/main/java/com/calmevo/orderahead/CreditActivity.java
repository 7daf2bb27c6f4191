/*
 * Shows the signed-in user's credit balance and free-delivery count, and offers ways to enter a
 * promo code or invite friends. A ListView built from two sections of labelled action rows sends
 * each tap to the row's click listener. A promo code goes to the account manager and then triggers
 * an account refresh. A contact invite first gets the read-contacts permission, then opens the
 * system picker, holds the result until onResume, lists the contact's numbers and addresses in a
 * dialog fragment, and sends one referral for the chosen entry. The progressDialog field is shared
 * by both flows and cleared in their callbacks.
 */
package com.calmevo.orderahead;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.lib.CompositeAdapter;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.HashSet;

public class CreditActivity extends OrderAheadActivity
{
    /**
     * Request code for the picker launched in pickContact; onActivityResult keeps a result only
     * when its code matches this one.
     */
    private static final int REQUEST_CODE_CONTACT = 10;
    /**
     * Permission request code; onRequestPermissionsResult only acts on results that carry this
     * code.
     */
    private static final int PERMISSIONS_REQUEST_CONTACTS = 1;

    /**
     * Holds the picker's result from onActivityResult until onResume reads it and resets it to
     * null.
     */
    private Intent contactIntent;
    /**
     * The one progress dialog for both the promo and invite flows; each callback dismisses it and
     * sets the field back to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Starts the contact invite flow, which goes through the permission check in pickContact
     * before the picker opens.
     */
    private View.OnClickListener inviteContactsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            pickContact();
        }
    };

    /**
     * Also run from onCreate with a null view, which works because the view argument is never read
     * here.
     */
    private View.OnClickListener promoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // show a promo input dialog
            AppEventTracker.trackEvent("add_promo_viewed");
            // The layout's single text_edit1 field is the only input, so the confirm callback
            // reads editTexts[0] and trims it before applying the promo.
            DialogUtils.showInputDialog(CreditActivity.this, R.layout.alert_promo_text,
                new int[]{R.id.text_edit1}, null, R.string.credit_promo_title,
                R.string.credit_promo_use, R.string.credit_promo_cancel, new DialogUtils.InputConfirmListener() {
                    @Override
                    public void onInputConfirmed(EditText[] editTexts, DialogInterface dialog, int which) {
                        applyPromo(editTexts[0].getText().toString().trim());
                    }
                });
        }
    };

    /**
     * Email invite; getReferralLink is called with a different numeric argument for each channel
     * (15 here, 14 for SMS, 13 for the share sheet).
     */
    private View.OnClickListener inviteEmailListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            AppEventTracker.trackEvent("invite_friends_email_clicked");
            ActivityNavigator.sendEmail(CreditActivity.this, null,
                getString(R.string.credit_referral_subject), AppServices.getSession().getReferralLink(15));
        }
    };

    /**
     * SMS invite with an empty recipient, leaving the user to choose who receives the message.
     */
    private View.OnClickListener inviteMessageListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            AppEventTracker.trackEvent("invite_friends_message_clicked");
            ActivityNavigator.sendSms(CreditActivity.this, "", AppServices.getSession().getReferralLink(14));
        }
    };

    /**
     * Sends the referral text through the generic share sheet.
     */
    private View.OnClickListener inviteAppsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            AppEventTracker.trackEvent("invite_friends_apps_clicked");
            ActivityNavigator.shareText(CreditActivity.this,
                getString(R.string.credit_referral_subject), AppServices.getSession().getReferralLink(13));
        }
    };

    /**
     * Completion handler for sendInvitations: dismisses the progress dialog shown by sendInvite,
     * then shows a toast on success or a message dialog on failure, with the failure result cast
     * to String as its body.
     */
    private ResultCallback inviteCallback = new ResultCallback()
    {
        @Override
        public void onResult(boolean success, Object result) {
            // The field is set to null only when dismissSafely returns non-null, so a dialog that
            // was already gone leaves the field unchanged.
            if (DialogUtils.dismissSafely(progressDialog) != null)
                progressDialog = null;

            if (success)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.invite_success_message),
                    Toast.LENGTH_SHORT).show();
                AppEventTracker.trackEvent("invite_friends_contacts_success");
            }
            else
            {
                DialogUtils.showMessage(getSupportFragmentManager(),
                    getString(R.string.credit_invite_failure), (String)result,
                        getString(R.string.credit_promo_okay));
            }
        }
    };

    /**
     * Sets up the screen only for signed-in users, and opens the promo dialog straight away when
     * the launching intent asks for it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When ActionBarTint.isSignedIn() returns false, the activity finishes before any layout
        // is set, so no list or credit views are built.
        if (!ActionBarTint.isSignedIn())
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_credit);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.ic_activity_title_credit);
        }

        setupListView();

        // Checked only in onCreate, so the promo dialog opens once per creation and not again on
        // each resume.
        if (getIntent().getBooleanExtra("com.calmevo.orderahead.OPEN_PROMO", false))
        {
            // open promo dialog option instantly
            promoListener.onClick(null);
        }
    }

    /**
     * onActivityResult runs before onResume, so the picked contact is only stored here; showing
     * the choice dialog fragment before the activity resumes could lose fragment state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // store results of contact selection and process them in onResume
        if (requestCode == REQUEST_CODE_CONTACT && resultCode == RESULT_OK)
            contactIntent = data;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The tracking source is "account" only when the FROM_ORDER_ACCOUNT extra is true, and
        // "nav" in every other case, including a missing extra.
        String src = getIntent().getBooleanExtra("com.calmevo.orderahead.FROM_ORDER_ACCOUNT", false) ?
            "account" : "nav";

        AppEventTracker.trackEvent("oa_credit_page_viewed", new Properties().putValue("source", src));


        // The stored intent is set to null before the contact is loaded, so a later resume does
        // not show the same choice dialog twice.
        if (contactIntent != null)
        {
            Uri uri = contactIntent.getData();
            contactIntent = null;
            loadContactDetails(uri.getLastPathSegment(), uri);
        }
    }

    /**
     * Any other request code, or a denied or empty grant, is ignored and nothing further happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_CONTACTS:
                // Calls pickContact again, which now finds the permission granted and opens the
                // picker.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    pickContact();

                break;
        }
    }

    /**
     * Opens the contact picker only when READ_CONTACTS is already granted; otherwise it asks for
     * the permission, and the picker opens from onRequestPermissionsResult if the user grants it.
     */
    private void pickContact()
    {
        // request run-time permission to read contacts if not granted yet
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED)
        {
            AppEventTracker.trackEvent("invite_friends_contacts_viewed");
            // Picking from Phone.CONTENT_URI returns a URI for one phone data row, which
            // loadContactDetails later queries for its lookup key.
            startActivityForResult(new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), REQUEST_CODE_CONTACT);
        }
        else
        {
            ActivityCompat.requestPermissions(CreditActivity.this,
                new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_CONTACTS);
        }
    }

    /**
     * Builds the list with a credit header card, the promo and invite sections, and two "how this
     * works" footers, then fills in the credit values.
     */
    private void setupListView()
    {
        ListView listview = (ListView)findViewById(R.id.shared_view_group);
        listview.setFooterDividersEnabled(false);

        // Each row pairs a label with the listener that the item click handler will call.
        CreditActivity.Section promo = new CreditActivity.Section(getString(R.string.credit_promo_section_title),
            new CreditActivity.ActionRow[]{
                new CreditActivity.ActionRow(getString(R.string.credit_promo_item_text), promoListener)
            });

        CreditActivity.Section invite = new CreditActivity.Section(getString(R.string.credit_invite_section_title),
            new CreditActivity.ActionRow[]{
                new CreditActivity.ActionRow(getString(R.string.credit_invite_apps), inviteAppsListener),
                new CreditActivity.ActionRow(getString(R.string.credit_invite_contacts), inviteContactsListener),
                new CreditActivity.ActionRow(getString(R.string.credit_invite_email), inviteEmailListener),
                new CreditActivity.ActionRow(getString(R.string.credit_invite_message), inviteMessageListener)
            });


        // One SectionAdapter for each section, in display order; CompositeAdapter joins them into
        // a single list.
        CompositeAdapter.SectionAdapter[] sections = new CompositeAdapter.SectionAdapter[] {
            new SectionAdapter(this, promo),
            new SectionAdapter(this, invite)
        };

        //////////////////////////
        // add the custom header
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Headers and footers are added with isSelectable false, so taps on them are not treated
        // as list items.
        listview.addHeaderView(inflater.inflate(R.layout.custom_credit_sku_card, listview, false), null, false);

        ////////////////////////
        // how this works header
        View howThisWorks = inflater.inflate(R.layout.shared_view_group_header, listview, false);
        TextView howThisWorksTitle = (TextView)howThisWorks.findViewById(R.id.left_aligned_text);
        howThisWorksTitle.setText(R.string.credit_how_section_title);
        // The section header layout is reused here as a plain footer title.
        listview.addFooterView(howThisWorks, null, false);

        // content
        View howThisWorksInfo = inflater.inflate(R.layout.item_left_paragraph, listview, false);
        TextView howThisWorksText = (TextView)howThisWorksInfo.findViewById(R.id.primary_text);
        howThisWorksText.setText(AppServices.getSession().getReferralExplanation());
        listview.addFooterView(howThisWorksInfo, null, false);

        //////////////////////
        // add adapter last
        listview.setAdapter(new CompositeAdapter(sections, true));
        // The position passed here includes the list header, and getItemAtPosition resolves it to
        // the adapter's item for that row.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // SectionAdapter.getHeaderItem returns null, so a tap that resolves to a section
                // header gives null here and is ignored.
                CreditActivity.ActionRow actionRow = (CreditActivity.ActionRow)parent.getItemAtPosition(i);
                if (actionRow != null && actionRow.listener != null)
                    actionRow.listener.onClick(view);
            }
        });

        // Runs after the header card has been inflated, because credit_amount and
        // free_delivery_message are looked up inside it.
        updateCreditDisplay();
    }


    /**
     * Fills the header card from the account manager; it runs at setup and again after a promo
     * refresh.
     */
    private void updateCreditDisplay()
    {
        AccountManager account = AppServices.getSession();
        ViewUtils.setActivityTextById(this, R.id.credit_amount, AppUtils.formatDollars(account.getCreditRemaining()));

        int numDeliveries = account.getFreeDeliveryCount();
        // The singular string is used only for exactly 1: a count of 1 gives "delivery", while 0
        // or 2 give "deliveries".
        String countText = getString(numDeliveries != 1 ? R.string.deliveries : R.string.delivery);
        TextView deliveryAvailabilityText = (TextView)findViewById(R.id.free_delivery_message);

        deliveryAvailabilityText.setText(AppUtils.format(getString(R.string.credit_delivery_available_message),
            numDeliveries, countText));

        // The message is dimmed to half opacity when no free deliveries remain, and shown at full
        // opacity for any count above zero.
        ViewUtils.setViewAlpha(deliveryAvailabilityText, numDeliveries > 0 ? 1f : 0.5f);
    }

    /**
     * Shows the progress dialog and sends the code; on success the dialog stays up through the
     * account refresh in onPromoApplied, and on failure it is dismissed here.
     */
    private void applyPromo(final String promo)
    {
        AppEventTracker.trackEvent("add_promo_attempt", new Properties().putValue("promo", promo));
        progressDialog = ProgressDialog.show(this,
            getString(R.string.credit_promo_progress_title), getString(R.string.credit_promo_progress));
        // The result object is cast to String in both branches: as the toast text on success and
        // as the error text on failure.
        AppServices.getSession().requestCompanyIds(promo, new ResultCallback()
        {
            @Override
            public void onResult(boolean success, Object result)
            {
                if (success)
                {
                    AppEventTracker.trackEvent("add_promo_success", new Properties().putValue("promo", promo));
                    onPromoApplied((String)result);
                }
                else
                {
                    if (DialogUtils.dismissSafely(progressDialog) != null)
                        progressDialog = null;

                    // A null or empty server message falls back to the generic promo failure text.
                    String message = AppUtils.isNotEmpty((CharSequence)(String)result) ?
                        (String)result :
                        getString(R.string.credit_promo_failure_text);

                    DialogUtils.showMessage(getSupportFragmentManager(),
                        getString(R.string.credit_promo_failure_title),
                            message, getString(R.string.credit_promo_okay));
                }
            }
        });
    }

    /**
     * promo applied to account successfully, update data
     */
    private void onPromoApplied(final String toastMessage)
    {
        // The refresh callback ignores its success flag, so the display is updated and the toast
        // shown even if the refresh fails.
        AppServices.getSession().refreshUser(new ResultCallback()
        {
            @Override
            public void onResult(boolean success, Object result) {
                if (DialogUtils.dismissSafely(progressDialog) != null)
                    progressDialog = null;

                // update display with new credit data
                updateCreditDisplay();

                // show confirmation
                Toast.makeText(CreditActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends a referral for one chosen entry; the progress dialog stays up until inviteCallback
     * dismisses it.
     */
    private void sendInvite(ContactEntry entry)
    {
        AppEventTracker.trackEvent("invite_friends_contacts_attempt");
        AppUtils.debugLog(this, "Sending referrals");

        progressDialog = ProgressDialog.show(this, "", getString(R.string.invites_progress));

        // Exactly one array holds the address and the other is empty; a type 1 entry goes into
        // emails and every other type goes into mobiles.
        String[] emails;
        String[] mobiles;

        // type 1 entries are e-mail addresses, all others phone numbers
        if (entry.type == 1)
        {
            mobiles = new String[0];
            emails = new String[]{entry.address};
        }
        else
        {
            mobiles = new String[]{entry.address};
            emails = new String[0];
        }

        AppServices.getSession().sendInvitations(mobiles, emails, inviteCallback);
    }

    /**
     * Uses the picked row's lookup key to gather all phone numbers and then all email addresses of
     * that contact, with duplicates removed, and shows them in ContactChoiceDialog with phones
     * listed first.
     */
    private void loadContactDetails(String contactId, Uri uri)
    {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return;

        // Moves to the first row of the picked-row cursor; the lookup key and display name are
        // both read from this row.
        cursor.moveToNext();
        if (cursor.getColumnCount() == 0) return;

        // Phone.LOOKUP_KEY ties the picked phone row to its contact, so the follow-up queries
        // below return every phone and email row of that contact.
        String lookupId = cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY));
        ArrayList<ContactEntry> contactTypes =
            new ArrayList<ContactEntry>();
        String value;
        String type;

        HashSet<String> uniqueContacts = new HashSet<String>();

        // A null cursor skips that kind of data, and the dialog still opens with whatever entries
        // were gathered.
        Cursor values = getContentResolver().query(Phone.CONTENT_URI, null,
            Phone.LOOKUP_KEY + " = ?", new String[]{lookupId}, null);

        if (values != null)
        {
            while (values.moveToNext())
            {
                // Numbers are compared after formatting, so two rows that format to the same
                // string produce a single entry.
                value = AppUtils.formatPhoneNumber(values.getString(values.getColumnIndex(Phone.NUMBER)));
                type = (String)Phone.getTypeLabel(getResources(),
                    values.getInt(values.getColumnIndex(Phone.TYPE)), "");

                // uniqueContacts is shared by phones and emails, so a value that appears in both
                // lists is kept only the first time, as a phone.
                if (!uniqueContacts.contains(value))
                {
                    uniqueContacts.add(value);
                    // type 0: phone number
                    contactTypes.add(new ContactEntry(value, type, 0));
                }
            }

            values.close();
        }

        // Emails are compared as stored, without formatting; each new one is added with type 1.
        values = getContentResolver().query(Email.CONTENT_URI, null,
            Email.LOOKUP_KEY + " = ?", new String[]{lookupId}, null);

        if (values != null)
        {
            while (values.moveToNext())
            {
                value = values.getString(values.getColumnIndex(Email.DATA));

                type = (String)ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(),
                    values.getInt(values.getColumnIndex(Email.TYPE)), "");

                // The same shared set drops repeated email addresses.
                if (!uniqueContacts.contains(value))
                {
                    uniqueContacts.add(value);
                    // type 1: e-mail address
                    contactTypes.add(new ContactEntry(value, type, 1));
                }
            }
            values.close();
        }

        FragmentManager fm = getSupportFragmentManager();
        // The display name is read before the picked-row cursor is closed.
        String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        cursor.close();
        ContactChoiceDialog contactDialog = ContactChoiceDialog.newInstance(name, contactTypes);
        contactDialog.show(fm, "fragment_dialog");
    }

    /**
     * The action bar's up button closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Serves one Section to CompositeAdapter as a header view followed by one text row for each
     * ActionRow.
     */
    private class SectionAdapter extends CompositeAdapter.SectionAdapter
    {
        private final Context context;
        private final CreditActivity.Section section;

        public SectionAdapter(Context context, CreditActivity.Section section)
        {
            this.context = context;
            this.section = section;
        }

        /**
         * Two view types, header 0 and item 1, so recycled views are only handed back to the same
         * kind of row.
         */
        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 1;
        }

        @Override
        public int getHeaderViewType()
        {
            return 0;
        }

        /**
         * Returns null so that header taps are skipped by the click handler.
         */
        @Override
        public Object getHeaderItem()
        {
            return null;
        }

        /**
         * Inflates the header once, caches its TextView in a holder tag, and only resets the title
         * when the view is recycled.
         */
        @Override
        public View getHeaderView(View convertView, ViewGroup parent)
        {
            CreditActivity.SectionAdapter.HeaderHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.shared_view_group_header, parent, false);

                holder = new CreditActivity.SectionAdapter.HeaderHolder();
                holder.headerText = (TextView) convertView.findViewById(R.id.left_aligned_text);
                convertView.setTag(holder);
            } else {
                holder = (CreditActivity.SectionAdapter.HeaderHolder)convertView.getTag();
            }

            holder.headerText.setText(section.title);
            return convertView;
        }

        /**
         * Positions are local to this section, from 0 to items.length - 1.
         */
        @Override
        public Object getItem(int position) {
            return section.items[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is the position within the section, so two sections can report the same id.
            return position;
        }

        @Override
        public int getCount() {
            return section.items.length;
        }

        /**
         * Uses the same holder pattern as the header; the cast to ActionRow holds because getItem
         * only returns entries of section.items.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CreditActivity.SectionAdapter.ItemHolder holder;
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_text_only_1, parent, false);

                holder = new CreditActivity.SectionAdapter.ItemHolder();
                holder.primaryText = (TextView)convertView.findViewById(R.id.primary_text);
                convertView.setTag(holder);
            }
            else
            {
                holder = (CreditActivity.SectionAdapter.ItemHolder)convertView.getTag();
            }

            CreditActivity.ActionRow curItem = (CreditActivity.ActionRow)getItem(position);
            holder.primaryText.setText(curItem.label);
            return convertView;
        }

        /**
         * View holders stored in convertView tags so that findViewById runs only when a view is
         * first inflated.
         */
        private class HeaderHolder
        {
            private TextView headerText;
        }

        private class ItemHolder
        {
            private TextView primaryText;
        }

    }

    /**
     * One tappable list row; a null listener makes a tap do nothing.
     */
    private class ActionRow
    {
        String label;
        private View.OnClickListener listener;

        public ActionRow(String label, View.OnClickListener listener)
        {
            this.label = label;
            this.listener = listener;
        }

    }

    /**
     * A titled group of rows; the array order is the display order.
     */
    private class Section
    {
        private CreditActivity.ActionRow[] items;
        private String title;

        public Section(String title, CreditActivity.ActionRow[] items)
        {
            this.items = items;
            this.title = title;
        }
    }

    /**
     * Lists a contact's entries in a dialog and sends an invite for the one tapped; its data lives
     * in the arguments bundle so it survives fragment recreation.
     */
    public static class ContactChoiceDialog extends DialogFragment
    {
        /**
         * The entries are stored as a parcelable list, which is why ContactEntry implements
         * Parcelable.
         */
        public static ContactChoiceDialog newInstance(String contactName, ArrayList<ContactEntry> types)
        {
            ContactChoiceDialog frag = new ContactChoiceDialog();
            Bundle args = new Bundle();
            args.putString("contact_name", contactName);
            args.putParcelableArrayList("contact_types", types);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The cast means this dialog must be hosted by CreditActivity.
            final CreditActivity activity = (CreditActivity)getActivity();
            final ArrayList<ContactEntry> entries = getArguments().getParcelableArrayList("contact_types");
            int count = entries.size();
            String[] descriptions = new String[count];

            // Descriptions are built in list order, so the tapped index maps straight back to the
            // same entry.
            for (int i = 0; i < count; i++)
                descriptions[i] = entries.get(i).getDisplayLabel();

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setInverseBackgroundForced(true);

            builder.setTitle(getString(R.string.contact_info) + " " + getArguments().getString("contact_name"))
                .setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, descriptions),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Tapping a row sends the invite, and the builder's list click also
                            // closes the dialog; Cancel closes it without sending.
                            activity.sendInvite(entries.get(which));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * A single phone number (type 0) or email address (type 1) together with its type label.
     */
    private static class ContactEntry implements android.os.Parcelable
    {
        private String address, label;
        private int type;

        public ContactEntry(String address, String label, int type)
        {
            this.address = address;
            this.label = label;
            this.type = type;
        }

        /**
         * Gives "label: address", such as "Mobile: " followed by the number; a custom-type label
         * can be empty because getTypeLabel was given "" as its custom label.
         */
        public String getDisplayLabel()
        {
            return label + ": " + address;
        }

        /**
         * Creator required by Parcelable to rebuild entries when the arguments bundle is read
         * back.
         */
        public static final Parcelable.Creator<ContactEntry>
            CREATOR = new android.os.Parcelable.Creator<ContactEntry>()
        {
            public ContactEntry createFromParcel(Parcel in) {
                return readEntry(in);
            }

            public ContactEntry[] newArray(int size) {
                return newEntryArray(size);
            }

            // Reads the fields in the order writeToParcel wrote them (address, label, type);
            // changing either side alone would mix up the fields.
            public ContactEntry readEntry(Parcel in)
            {
                return new ContactEntry(in.readString(), in.readString(), in.readInt());
            }

            public ContactEntry[] newEntryArray(int size)
            {
                return new ContactEntry[size];
            }
        };

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Writes the fields in the order that readEntry reads them back.
         */
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeString(address);
            out.writeString(label);
            out.writeInt(type);
        }
    }
}
