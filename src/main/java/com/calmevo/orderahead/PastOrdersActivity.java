/*
 * Lists the signed-in user's past orders page by page, either for one store when a store id comes
 * in the intent or across all stores. PastOrdersLoader fetches pages through pageProvider and
 * loadListener, inserts a month header row whenever the formatted created-at date changes, and
 * records cumulative item offsets per page. Every order seen is kept in orderCache by id, and rows
 * are drawn from that cache, so a richer copy returned from the details screen replaces the list
 * copy. PastOrdersAdapter serves three view types: order rows, headers, and a loader row past the
 * loaded range.
 */
package com.calmevo.orderahead;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevo.orderahead.activitywrappers.ListStateActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.PagedAdapter;
import com.calmevo.orderahead.lib.PagedDataSource;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.PaymentCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PastOrdersActivity extends ListStateActivity {
    private PastOrdersLoader loader;
    private HashMap<String, JSONObject> orderCache = new HashMap<>();
    /**
     * Scales with screen height above 800 dp. For example, 1000 dp gives 10 × 1.25 = 12.5, which
     * AppUtils.roundUpTo takes with a step of 5, and the result is capped at 50. At 800 dp or less
     * the size is 10.
     */
    protected int pageSize = AppUtils.getScreenHeightDp() > 800 ?
            Math.min(AppUtils.roundUpTo(10 * (AppUtils.getScreenHeightDp() * 1f / 800f), 5), 50) : 10;
    private String storeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storeId = getIntent().getStringExtra("com.calmevo.orderahead.STORE_ID");

        // Leaves at once when not signed in, or when a single store is requested without a current
        // store, before any layout or loader is created.
        if(!ActionBarTint.isSignedIn() || (storeId != null && !ActionBarTint.hasStore())){
            finish();
            return;
        }

        setContentView(R.layout.activity_past_orders);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);

            if(storeId != null){
                ab.setTitle(getString(R.string.past_orders_store_title));
                ab.setLogo(R.drawable.ic_activity_title_past_orders);
            } else {
                ab.setLogo(R.drawable.ic_activity_title_all_past_orders);
            }
        }

        loader = new PastOrdersLoader(pageProvider, loadListener, pageSize, 2);
        // Uses the same path as the retry button; refresh ignores its view argument.
        refresh(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 2 and 18 from request 9 are passed up to the caller and close this screen.
        // Code 16 brings back an updated order, which is cached and redrawn.
        if(resultCode == 2 && requestCode == 9){
            setResult(2);
            finish();
        } else if(resultCode == 18 && requestCode == 9){
            setResult(18);
            finish();
        } else if(resultCode == 16 && requestCode == 9){
            try {
                Order order = data.getParcelableExtra("com.calmevo.orderahead.PASTORDER_SELECTION");
                // The order's data goes through its JSON string, so the cache holds a JSONObject
                // like those from the server pages.
                cacheOrder(order.getId(), new JSONObject(order.copyData().toJsonString()));
                ((ListView) findViewById(R.id.shared_view_list)).invalidateViews();
            } catch (JSONException e) {}
        }
    }

    private void cacheOrder(String orderId, JSONObject json){
        // An entry is stored when there is none, when the new JSON has bag items, or when the
        // stored copy lacks them. So a copy with bag items is replaced only by another copy with
        // bag items.
        if(orderCache.get(orderId) == null || Order.hasBagItemsJson(json) || !Order.hasBagItemsJson(orderCache.get(orderId))){
            orderCache.put(orderId, json);
        }
    }

    public void refresh(View v) {
        // Returns to state 0 and clears the loader's items and page offsets before asking for the
        // first page.
        setState(0);
        loader.reset();
        loader.loadNextPage();
    }

    private PagedDataSource.PageUrlBuilder pageProvider = new PagedDataSource.PageUrlBuilder() {
        @Override
        public String buildUrl(int page) {
            // Store mode pages through the store filter URL and all-stores mode through the orders
            // URL; both use pageSize as the page length.
            return storeId != null ? ApiUrls.storeFilterUrl(storeId, page, pageSize)
                    : ApiUrls.ordersPageUrl(page, pageSize);
        }
    };

    private PagedDataSource.PageListener loadListener = new PagedDataSource.PageListener() {
        @Override
        public void onPageLoaded(JSONObject page) {
            // Until the list is shown, a loaded page decides between the list and the empty
            // message. Afterwards it only tells the existing adapter that more rows exist.
            if(getState() != 2) {
                showOrders();
            } else {
                ListView listView = (ListView) findViewById(R.id.shared_view_list);
                ((PastOrdersAdapter)listView.getAdapter()).refresh();
            }
        }

        // Reset and failure drop to state 1 only before the list is visible, so a failed later
        // page leaves the shown rows in place.
        @Override public void onReset() { if(getState() != 2)setState(1); }
        @Override
        public void onPageFailed(JSONObject response) {
            if(getState() != 2)setState(1);
        }

        @Override
        public boolean isPageValid(JSONObject response) {
            // A page counts only when its response carries success true; a missing flag counts as
            // failure.
            return response.optBoolean("success", false);
        }

        @Override
        public JSONArray extractItems(JSONObject response) {
            return response.optJSONArray("data");
        }
    };

    private void showOrders(){
        // Header rows are counted too, but a header is only ever added together with an order, so
        // any item means at least one order.
        if(loader.getItemCount() > 0) {
            setState(2);
            ListView listView = (ListView) findViewById(R.id.shared_view_list);
            listView.setAdapter(new PastOrdersAdapter(this, loader));
            listView.setOnItemClickListener(itemClickListener);
        } else {
            setState(3);
            showEmptyMessage(getString(R.string.past_orders_empty_title), getString(R.string.past_orders_empty_subtitle));
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The loader's raw item is turned into an Order through its JSON string before being
            // passed to the details screen.
            JSONObject order = loader.getItem(position);

            if(order != null && order.optInt("type", 0) == 0){
                ActivityNavigator.openPastOrderDetails(PastOrdersActivity.this, new Order(new JsonObjectWrapper(order.toString())));
            }
        }
    };

    private static String formatDate(JSONObject order){
        // Gives month-and-year text from created_at; consecutive orders with equal strings share
        // one header.
        return AppUtils.formatMonthYear(order.optString("created_at"));
    }

    private class PastOrdersLoader extends PagedDataSource {
        private List<Integer> pageOffsets;

        public PastOrdersLoader(PagedDataSource.PageUrlBuilder pageProvider, PagedDataSource.PageListener loadListener, int pageSize, int loadThreshold) {
            super(pageProvider, loadListener, pageSize, loadThreshold);
        }

        @Override
        public void reset() {
            super.reset();
            pageOffsets = new ArrayList<>();
        }

        /**
         * A header is a synthetic item whose data holds the label and whose type is 1, the value
         * getItemViewType checks.
         */
        private JSONObject createHeaderOrder(String date){
            JSONObject json = new JSONObject();
            try {
                json.put("data", date);
                json.put("type", 1);
            } catch (JSONException e) {}

            return json;
        }

        @Override
        protected void appendItems(JSONArray items){
            // Starts from the last stored item's date, which is always an order, so a new page
            // that continues the same month adds no duplicate header.
            String lastDate = loader.getItemCount() != 0 ? formatDate(loader.getItem(this.items.length() - 1)) : "";
            int itemCount = 0;

            for(int i = 0; i < items.length(); i++){
                JSONObject order = items.optJSONObject(i);
                String curDate = formatDate(order);

                if(!curDate.equals(lastDate)) {
                    this.items.put(createHeaderOrder(curDate));
                    lastDate = curDate;
                    itemCount++;
                }

                this.items.put(order);
                cacheOrder(Order.getId(order), order);
                itemCount++;
            }

            // pageOffsets holds running totals. A first page of three orders spanning two months
            // adds two headers and stores 5; a second page of two orders in that last month stores
            // 5 + 2 = 7.
            pageOffsets.add(getPagesLoaded() == 1 ? itemCount : itemCount + pageOffsets.get(getPagesLoaded() - 2));
        }

        @Override
        protected int getOffsetForPage(int page){
            // Page numbers start at 1, so page 2 reads index 1, the total item count through the
            // end of page 2.
            return pageOffsets.get(page - 1);
        }
    }

    private class PastOrdersAdapter extends PagedAdapter {
        private final Context context;

        public PastOrdersAdapter(Context context, PagedDataSource source){
            super(source);
            this.context = context;
        }

        @Override
        public Object getItem(int position) {
            return getOrder(position);
        }

        public JSONObject getOrder(int position) {
            return dataSource.getItem(position);
        }

        private JSONObject getCachedOrder(int position){
            // Rows read the cached copy by order id rather than the loader's item, so an order
            // updated from the details screen shows its new data.
            return orderCache.get(Order.getId(getOrder(position)));
        }

        @Override
        public long getItemId(int position) {
            // Order rows get an id from the hash of the order id; header and loader rows use their
            // negated position.
            return getItemViewType(position) == 0 ? Order.getId(getOrder(position)).hashCode() : position * -1;
        }

        private View buildStoreRow(int position, View convertView, ViewGroup parent){
            RowHolder holder;
            boolean baseLayer;

            if (convertView == null) {
                holder = new RowHolder();

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.custom_past_order_line, parent, false);

                holder.primaryText = (TextView) convertView.findViewById(R.id.primary_text);
                holder.secondaryText = (TextView) convertView.findViewById(R.id.secondary_text);
                holder.iconImage = (ImageView) convertView.findViewById(R.id.image_icon);
                holder.stampImage = (ImageView) convertView.findViewById(R.id.refund_stamp);

                convertView.setTag(holder);

                baseLayer = true;
            } else {
                holder = (RowHolder) convertView.getTag();
                // A recycled view still showing this position only has its summary rewritten and
                // keeps its other fields. A new view, or one moved to another position, is filled
                // completely.
                baseLayer = holder.position != position;
            }

            holder.position = position;

            JsonObjectWrapper order = new JsonObjectWrapper(getCachedOrder(position).toString());
            holder.primaryText.setText(Order.formatSummary(order));

            if(baseLayer) {
                holder.secondaryText.setText(AppUtils.formatShortDate(order.getString("created_at")));
                // An empty card_type falls back to the name "OACredit" before the icon lookup.
                String cardType = order.getString("card_type").length() != 0 ? PaymentCard.shortCardName(order.getString("card_type")) : "OACredit";
                holder.iconImage.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, PaymentCard.getFullIconResForName(cardType)));
                holder.stampImage.setVisibility(Order.readRefundTotal(order) > 0 ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        private View buildAllStoresRow(int position, View convertView, ViewGroup parent){
            RowHolder holder;
            boolean baseLayer;

            if (convertView == null) {
                holder = new RowHolder();

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_thumbnail_two_line_text, parent, false);

                holder.primaryText = (TextView) convertView.findViewById(R.id.primary_text);
                holder.secondaryText = (TextView) convertView.findViewById(R.id.secondary_text);
                holder.rightText = (TextView) convertView.findViewById(R.id.right_aligned_text);
                holder.logoImage = (ImageView) convertView.findViewById(R.id.logo_image);
                holder.stampImage = (ImageView) convertView.findViewById(R.id.refund_stamp);

                convertView.setTag(holder);

                baseLayer = true;
            } else {
                holder = (RowHolder) convertView.getTag();
                // Same reuse rule as buildStoreRow. Here the store name, date, refund stamp and
                // logo are kept on reuse, while the summary goes in the secondary text.
                baseLayer = holder.position != position;
            }

            holder.position = position;

            JsonObjectWrapper order = new JsonObjectWrapper(getCachedOrder(position).toString());
            holder.secondaryText.setText(Order.formatSummary(order));

            if(baseLayer) {
                holder.primaryText.setText(order.getString("store_name"));
                holder.rightText.setText(AppUtils.formatShortDate(order.getString("created_at")));
                holder.stampImage.setVisibility(Order.readRefundTotal(order) > 0 ? View.VISIBLE : View.GONE);

                // The logo load starts only when the row is filled completely, not when a view is
                // reused at the same position.
                com.koushikdutta.ion.Ion.with(holder.logoImage).load(order.getString("store_logo_url"));
            }

            return convertView;
        }

        private class RowHolder {
            private int position;
            private TextView primaryText;
            private TextView secondaryText;
            private TextView rightText;
            private ImageView logoImage;
            private ImageView iconImage;
            private ImageView stampImage;
        }

        public View getRowView(int position, View convertView, ViewGroup parent){
            // Store mode shows the card-based row; all-stores mode shows the store name and logo.
            return storeId != null ? buildStoreRow(position, convertView, parent) : buildAllStoresRow(position, convertView, parent);
        }

        public View getHeaderView(View convertView, ViewGroup parent, JSONObject order){
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.shared_lined_view_list_header, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.left_aligned_text)).setText(order.optString("data"));

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Drop the recycled view if loading more pages changed this row's type
            int adapterItemViewType = getItemViewType(position);
            // Reaching past the loaded rows raises the adapter's limit, which can turn this
            // position from a loader row into an order or header row.
            if(position >= getPageItemCount()){
                expandPageLimit();
            }
            if(adapterItemViewType != getItemViewType(position))
                convertView = null;

            // When items exist, positions past the page item count always get a freshly inflated
            // loader row, never a recycled view.
            if(getDataSource().getItemCount() > 0 && position >= getPageItemCount()) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return  inflater.inflate(R.layout.loader_row, parent, false);
            } else if(getItemViewType(position) == 1){
                return getHeaderView(convertView, parent, getOrder(position));
            } else {
                return getRowView(position, convertView, parent);
            }
        }

        @Override
        public int getViewTypeCount() {
            // The three types match getItemViewType: 0 for an order row, 1 for a header, 2 for the
            // loader row.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 2 wins whenever data exists and the position is past the page item count.
            // Otherwise the item's type field decides, and a missing field means an order.
            return (getDataSource().getItemCount() > 0 && position >= getPageItemCount()) ? 2 :
                    getOrder(position).optInt("type", 0) != 0 ? 1 : 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Headers and the loader row are reported as enabled too, so they receive clicks like
            // order rows.
            return true;
        }
    }
}
