/*
 * Builds the support screen as one ListView fed by a CompositeAdapter over three sections: help,
 * connect and legal. Each section is wrapped in an ItemAdapter that renders its optional title
 * header and its text rows. Every row carries its own click listener, and the list's single
 * item-click handler looks up the clicked Item and forwards the click to it. The listeners open
 * the FAQ screen, start an SMS, open a URL with a view intent, or compose an email whose body ends
 * with app support info. A non-selectable footer shows the app name and version.
 */
package com.calmevo.orderahead;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.CompositeAdapter;

/**
 * Displays FAQ items and support links.
 */
public class SupportActivity extends OrderAheadActivity {
    /**
     * Pairs a header title with its rows; a null title means the adapter inflates no header layout
     * for this section.
     */
    private class Section {
        private String title;
        private Item[] items;

        public Section(String title, Item[] items) {
            this.items = items;
            this.title = title;
        }
    }

    /**
     * One row: its label and the action run when the row is clicked; a null listener leaves the
     * row inert, because the item click handler checks it.
     */
    private class Item {
        private String text;
        private View.OnClickListener listener;

        public Item(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }

    /**
     * Adapts one Section for CompositeAdapter, reporting the header as view type 0 and every row
     * as type 1, so the two layouts are kept apart when views are recycled.
     */
    private class ItemAdapter extends CompositeAdapter.SectionAdapter {
        private class ViewHolder {
            private TextView text;
        }

        private final Section section;
        private final Context context;

        public ItemAdapter(Context context, Section section) {
            this.context = context;
            this.section = section;
        }

        @Override
        public Object getHeaderItem() {
            return null;
        }

        @Override
        public View getHeaderView(View view, ViewGroup parent) {
            // Only a missing view is inflated; a recycled view is reused as is and only its text
            // is reset below.
            if (view == null) {
                LayoutInflater inflater;
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Without a title no layout is inflated, so the method returns the view it was
                // given, which is null when none was recycled.
                if (section.title != null) {
                    view = inflater.inflate(R.layout.custom_store_menu_group_header, parent, false);
                }
            }

            if (section.title != null) {
                TextView text = (TextView) view.findViewById(R.id.left_aligned_text);
                text.setText(section.title);
            }

            return view;
        }

        @Override
        public int getHeaderViewType() {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover both types returned above, 0 for the header and 1 for rows.
            return 2;
        }

        @Override
        public int getCount() {
            return section.items.length;
        }

        @Override
        public Object getItem(int i) {
            return section.items[i];
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as id, so ids repeat across sections.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // The ViewHolder stored in the tag saves a findViewById lookup each time a row view is
            // recycled.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.custom_store_menu_categories, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.primary_text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Position indexes this section's own items array, from 0 to items.length - 1.
            Item item = (Item) getItem(position);
            holder.text.setText(item.text);

            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.ic_activity_title_support);
        }

        setupList();
    }

    private void setupList() {
        String appName = getString(R.string.app_name);
        ListView list = (ListView) findViewById(R.id.support_list);
        list.setVerticalScrollBarEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The footer is added with null data and isSelectable false, so a click on it reaches the
        // item handler with a null item and is skipped.
        View footer = inflater.inflate(R.layout.item_centered_paragraph, list, false);
        TextView version = (TextView) footer.findViewById(R.id.primary_text);
        // Padding is given in pixels, while the text size is in scaled pixels.
        version.setPadding(0, 28, 0, 0);
        version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // App name, version label and the running app's version string, joined by single spaces.
        String versionText = appName + " " + getString(R.string.app_version) + " " + OrderAheadApp.getInstance().getAppVersion();
        version.setText(versionText);
        list.addFooterView(footer, null, false);
        list.setFooterDividersEnabled(false);

        // faqListener and contactListener are field initializers, so they are already set by the
        // time onCreate reaches this point.
        Section supportSection = new Section(getString(R.string.need_help), new Item[]{
                new Item(getString(R.string.support_faq), faqListener),
                new Item(getString(R.string.email_support), emailListener(ApiUrls.supportEmail())),
                new Item(getString(R.string.support_text_support), contactListener)
        });

        Section connectSection = new Section(getString(R.string.connect_header), new Item[]{
                new Item(getString(R.string.email_feedback), emailListener(ApiUrls.feedbackEmail())),
                new Item(getString(R.string.connect_twitter), urlListener(ApiUrls.twitterUrl())),
                new Item(getString(R.string.connect_facebook), urlListener(ApiUrls.facebookUrl(this))),
                new Item(getString(R.string.support_rate) + " " + appName, urlListener(ApiUrls.playStoreUrl())),
        });

        Section legalSection = new Section(getString(R.string.legal_header), new Item[]{
                new Item(getString(R.string.terms_of_service), urlListener(ApiUrls.termsUrl())),
                new Item(getString(R.string.privacy_policy), urlListener(ApiUrls.privacyUrl())),
        });

        // Array order is the order the sections appear in the list.
        CompositeAdapter.SectionAdapter[] sections = new CompositeAdapter.SectionAdapter[]{
                new ItemAdapter(this, supportSection),
                new ItemAdapter(this, connectSection),
                new ItemAdapter(this, legalSection)
        };

        list.setAdapter(new CompositeAdapter(sections, true));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions whose data is null, such as the footer, and items without a listener
                // fall through and do nothing.
                Item item = (Item) parent.getItemAtPosition(position);
                if (item != null && item.listener != null) {
                    item.listener.onClick(view);
                }
            }
        });
    }

    private View.OnClickListener faqListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SupportActivity.this, FAQActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener contactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = ApiUrls.supportPhone();
            // The body is empty, so only the recipient number is filled in.
            ActivityNavigator.sendSms(SupportActivity.this, phone, "");
        }
    };

    private View.OnClickListener urlListener(final String url) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with the parsed URL leaves the choice of app to the system.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        };
    }

    private View.OnClickListener emailListener(final String email) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] recipients = new String[]{email};
                // Five CRLF pairs put blank lines before the appended support info.
                String body = "\r\n\r\n\r\n\r\n\r\n" + AppUtils.buildSupportInfo(OrderAheadApp.getInstance());
                ActivityNavigator.sendEmail(SupportActivity.this, recipients, null, body);
            }
        };
    }
}
