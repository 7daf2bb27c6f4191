/*
 * Binds model objects into row views shared by several screens: item rows from cart items or
 * receipt JSON, payment card and delivery address rows, order status rows and store headers. Every
 * binder ends in the private setText, setIcon and loadLogo helpers. These look views up by id,
 * skip ones that are absent or of the wrong type, and hide a text view whose text is empty, so a
 * layout only needs the views it wants shown. Item rows from all three sources meet in
 * bindItemRow.
 */
package com.calmevo.orderahead.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.BagItem;
import com.calmevo.orderahead.model.CartItem;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.PaymentCard;
import com.calmevo.orderahead.model.Store;
import com.koushikdutta.ion.Ion;

/**
 * Static binders for the rows shared by several screens. Rows use the common ids: primary_text,
 * secondary_text, right_aligned_text, icon / image_icon, logo_image; any of them may be missing.
 */
public class ViewRenderer {

    /**
     * Bag item row in a RecyclerView; a click on the row goes to clickListener, set at bind time.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Reassigned at each bind; the listener set in the constructor reads it at click time, so
         * a recycled row calls its current item's handler, and a click does nothing while the
         * field is null.
         */
        public View.OnClickListener clickListener;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onClick(view);
                    }
                }
            });
        }
    }

    /**
     * Bag item row of a ListView, kept in the row's tag. showQuantity puts the quantity before the
     * item name.
     */
    public static class BagItemHolder {
        public final View view;
        public final boolean showQuantity;

        public BagItemHolder(View view, boolean showQuantity) {
            this.view = view;
            this.showQuantity = showQuantity;
        }
    }

    public static class DeliveryAddressHolder {
        public TextView primary;
        public TextView secondary;
        public ImageView icon;
        public View editButton;

        public DeliveryAddressHolder(View view) {
            // Each lookup is null when the layout lacks that id, so users of these fields must
            // check before use.
            primary = (TextView) view.findViewById(R.id.primary_text);
            secondary = (TextView) view.findViewById(R.id.secondary_text);
            icon = (ImageView) view.findViewById(R.id.icon);
            editButton = view.findViewById(R.id.edit_button);
        }
    }

    public static class HeaderHolder {
        public TextView txt1;

        public HeaderHolder(View view) {
            txt1 = (TextView) view.findViewById(R.id.left_aligned_text);
        }
    }

    public static void bindCartItem(ItemViewHolder holder, CartItem item, boolean showPrice,
                                    boolean showOptions, boolean showInstructions) {
        // Cart rows always lead with the quantity, whatever the caller passes for options,
        // instructions and price.
        bindItemRow(holder.itemView, true, item.getMenuItemName(), item.getQuantity(),
                item.getSelectedOptionNames(), item.getSpecialInstructions(), item.getAmount(),
                showPrice, showOptions, showInstructions);
    }

    public static void bindBagItem(BagItemHolder holder, CartItem item, boolean showPrice,
                                   boolean showOptions, boolean showInstructions) {
        // List rows show the quantity only when the holder was created with showQuantity.
        bindItemRow(holder.view, holder.showQuantity, item.getMenuItemName(), item.getQuantity(),
                item.getSelectedOptionNames(), item.getSpecialInstructions(), item.getAmount(),
                showPrice, showOptions, showInstructions);
    }

    /**
     * Receipt row from a bag item's JSON; the amount is one unit's, so the row shows it times the
     * quantity the units were grouped into.
     */
    public static void bindBagItem(BagItemHolder holder, JsonObjectWrapper item, boolean showPrice,
                                   boolean showOptions, boolean showInstructions) {
        // Without a quantity field the row counts one unit, so a unit amount of 350 with quantity
        // 2 shows 700 and with no quantity shows 350; the quantity prefix also needs the field to
        // be present.
        int quantity = BagItem.quantityPresent(item) ? BagItem.readQuantity(item) : 1;
        bindItemRow(holder.view, holder.showQuantity && BagItem.quantityPresent(item),
                BagItem.readMenuItemName(item), quantity,
                BagItem.readOptionNames(item), BagItem.readSpecialInstructions(item),
                BagItem.readAmount(item) * quantity, showPrice, showOptions, showInstructions);
    }

    private static void bindItemRow(View row, boolean showQuantity, String name, int quantity,
                                    String options, String instructions, int amount,
                                    boolean showPrice, boolean showOptions, boolean showInstructions) {
        // With the quantity shown, quantity 2 and name Latte give "2 × Latte".
        setText(row, R.id.primary_text, showQuantity ? AppUtils.format("%d \u00d7 %s", quantity, name) : name);

        StringBuilder details = new StringBuilder();
        if (showOptions && AppUtils.isNotEmpty(options)) {
            details.append(options);
        }
        if (showInstructions && AppUtils.isNotEmpty(instructions)) {
            // Instructions are quoted and go on their own line only after options: options Large
            // and instructions no ice give Large, a newline, then "no ice"; instructions alone get
            // no leading newline.
            details.append(details.length() > 0 ? "\n" : "").append('"').append(instructions).append('"');
        }
        // No details passes null, which hides the secondary text.
        setText(row, R.id.secondary_text, details.length() > 0 ? details.toString() : null);
        // The price is formatted with AppUtils.formatDollars, and hidden when showPrice is false.
        setText(row, R.id.right_aligned_text, showPrice ? AppUtils.formatDollars(amount) : null);
    }

    /**
     * Card list row; the first card of the list is the default one.
     */
    public static void bindCard(TextView title, TextView detail, ImageView icon, PaymentCard card, int position) {
        render(title, detail, icon, card);
        // Runs after render, so the first card's usage type is replaced by the default-card label.
        if (position == 0) {
            setText(detail, AppServices.getStringById(R.string.default_card));
        }
    }

    public static void bindPaymentCard(View row, PaymentCard card) {
        // A null row is skipped; views missing inside it are skipped by the setters.
        if (row != null) {
            render((TextView) row.findViewById(R.id.primary_text), (TextView) row.findViewById(R.id.secondary_text),
                    (ImageView) row.findViewById(R.id.icon), card);
        }
    }

    /**
     * Without a card the row offers to add one.
     */
    public static void render(TextView title, TextView detail, ImageView icon, PaymentCard card) {
        if (card == null) {
            setText(title, AppServices.getStringById(R.string.add_payment_card));
            // Clearing the detail also hides it.
            setText(detail, null);
            setIcon(icon, R.drawable.ic_payment_type_full_default);
        } else {
            setText(title, card.getCardLabel());
            setText(detail, card.getUsageType());
            setIcon(icon, card.getFullIconRes(true));
        }
    }

    /**
     * Named addresses show the name over the address; without an address the row offers to add
     * one.
     */
    public static void render(TextView title, TextView detail, ImageView icon, DeliveryAddress address) {
        if (address == null) {
            setText(title, AppServices.getStringById(R.string.add_delivery_address));
            setText(detail, null);
            setIcon(icon, R.drawable.ic_addressfield_home);
        } else {
            String full = address.toString();
            String name = address.getDisplayName();
            setText(title, name);
            // When the display name is the full address text, the detail is hidden so the same
            // text is not shown twice.
            setText(detail, full.equals(name) ? null : full);
            setIcon(icon, address.getIconRes());
        }
    }

    /**
     * One row of the order status list; a status with a tip or feedback action gets a button that
     * opens that page.
     */
    public static void bindStatusRow(final Activity activity, View row, final Order.Status status, final Order order) {
        setText(row, R.id.primary_text, status.getTitle());
        setText(row, R.id.secondary_text, status.getDescription());
        // The time window label appears only for statuses that show a timestamp.
        setText(row, R.id.right_aligned_text, status.showsTimestamp() ? status.getTimeWindow().timeLabel() : null);
        // The icon is set only when the image_icon view is an ImageView.
        View icon = row.findViewById(R.id.image_icon);
        if (icon instanceof ImageView) {
            setIcon((ImageView) icon, status.getType().iconRes);
        }

        View action = row.findViewById(R.id.primary_button);
        if (action != null) {
            // A status without an action, or whose action maps to no page class, gets no button.
            final Class page = status.hasAction() ? Order.getActivityClass(status.getAction()) : null;
            if (page != null) {
                action.setVisibility(View.VISIBLE);
                if (action instanceof TextView) {
                    ((TextView) action).setText(status.getActionText());
                }
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The page class chosen at bind time is opened for this order.
                        ActivityNavigator.openPastOrderPage(activity, order, page);
                    }
                });
            } else {
                // Hiding the button and clearing its listener keep a row that is bound again from
                // carrying an earlier status's button.
                action.setVisibility(View.GONE);
                action.setOnClickListener(null);
            }
        }
    }

    /**
     * Current order row of the home screen: store logo and name with the current status.
     */
    public static void renderOrderStatus(View row, Order order) {
        setText(row, R.id.primary_text, order.getStoreName());
        Order.Status status = order.getCurrentStatus();
        setText(row, R.id.secondary_text, status != null ? status.getTitle() : null);
        View icon = row.findViewById(R.id.image_icon);
        // Without a current status the subtitle is hidden and the icon is left as it was.
        if (icon instanceof ImageView && status != null) {
            setIcon((ImageView) icon, status.getType().iconRes);
        }
        loadLogo(row, order.getStoreLogoUrl());
    }

    /**
     * Store header of the group info page.
     */
    public static void renderMenu(View view, Store store) {
        // A null store leaves the header untouched.
        if (store != null) {
            setText(view, R.id.store_name, store.getDisplayName());
            setText(view, R.id.store_address, store.getFullAddress());
            loadLogo(view, store.getLogoThumbUrl());
        }
    }

    public static void setBackgroundRes(Button button, int drawableRes) {
        if (button != null) {
            button.setBackgroundResource(drawableRes);
        }
    }

    private static void loadLogo(View parent, String url) {
        View logo = parent.findViewById(R.id.logo_image);
        // An empty or missing URL starts no load and leaves the image as the layout set it.
        if (logo instanceof ImageView && AppUtils.isNotEmpty(url)) {
            Ion.with((ImageView) logo).load(url);
        }
    }

    private static void setText(View parent, int id, String text) {
        View view = parent.findViewById(id);
        // Missing ids and views that are not TextViews are skipped without error.
        if (view instanceof TextView) {
            setText((TextView) view, text);
        }
    }

    /**
     * Empty text hides the view.
     */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(AppUtils.isNotEmpty(text) ? View.VISIBLE : View.GONE);
        }
    }

    private static void setIcon(ImageView icon, int drawableRes) {
        if (icon != null) {
            // The drawable is resolved with the icon's own context; a null icon is skipped.
            icon.setImageDrawable(ContextCompat.getDrawable(icon.getContext(), drawableRes));
        }
    }
}
