/*
 * Shows one menu item so it can be added to the cart or an existing cart line edited, with its
 * option groups as a list, a special-instructions field and a quantity stepper, all committed to
 * the shared Bag. onCreate picks where the CartItem comes from out of the intent extras, then
 * setupOptionSets builds the list and updateBottomBar sets up the persistent bar. Option checks,
 * typing and quantity changes all call markEdited. addItem runs validation, bag limits and a
 * prep-time check in turn before it adds or replaces the line and finishes. confirmRemove deletes
 * the edited line from the bag.
 */
package com.calmevo.orderahead;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calmevo.orderahead.activitywrappers.CartStateActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.CompositeAdapter;
import com.calmevo.orderahead.lib.CompositeAdapter.SectionAdapter;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.CartItem;
import com.calmevo.orderahead.model.StoreMenu;
import com.calmevo.orderahead.model.MenuItemOption;
import com.calmevo.orderahead.model.OptionGroup;
import com.calmevo.orderahead.model.OrderTiming;
import com.calmevo.orderahead.model.StoreHours;
import com.calmevo.orderahead.views.PersistentBarView;

public class ItemActivity extends CartStateActivity {

	/**
	 * Working item that every option, note and quantity change is applied to; addItem hands it to
	 * the bag.
	 */
	private CartItem item;
	/**
	 * Position of the line being edited in the bag, or -1 when the intent has no index; isEditing
	 * and all bag limit and prep-time calls depend on it.
	 */
	private int cartIndex;
	/**
	 * readOnly starts true for new items and whenever the menu is closed; markEdited sets it true
	 * after its first run. showPrices comes from the store and hides every price label when false.
	 */
	private boolean readOnly, showPrices;

	/**
	 * One section of the option list per OptionGroup: its header shows the group name and summary,
	 * and each row is an option with a checkbox and price label.
	 */
	public class OptionSetAdapter extends SectionAdapter {

		/**
		 * Stored on each row's checkbox so the shared optionCheckListener knows which group and
		 * row to update; position is rewritten on every getView, while optionSet is fixed when the
		 * tag is created.
		 */
		private class OptionTag {
			private int position;
			private OptionGroup optionSet;

			/**
			 * Captures the enclosing adapter's group at creation time.
			 */
			public OptionTag() {
				this.optionSet = OptionSetAdapter.this.optionSet;
			}

		}

		public class HeaderHolder {
			@Bind(R.id.left_aligned_text) TextView name;
			@Bind(R.id.right_aligned_text) TextView subtitle;

			public HeaderHolder(View view) {
				ButterKnife.bind(this, view);
			}
		}

		public class ItemOptionHolder {
			@Bind(R.id.primary_text) TextView name;
			@Bind(R.id.secondary_text) TextView price;
			@Bind(R.id.check_box) CheckBox checked;

			public ItemOptionHolder(View view) {
				ButterKnife.bind(this, view);
			}
		}

		private final Context context;
		private OptionGroup optionSet;


		public OptionSetAdapter(Context context, OptionGroup optionSet) {
			this.context = context;
			this.optionSet = optionSet;
		}

		/**
		 * Counts only option rows; the header comes from getHeaderView and is placed by
		 * CompositeAdapter.
		 */
		@Override public int getCount() {
			return this.optionSet.getOptionCount();
		}

		@Override public Object getItem(int position) {
			return this.optionSet.getOption(position);
		}

		@Override public long getItemId(int position) {
			return this.optionSet.getOption(position).getId();
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			ItemOptionHolder holder;
			OptionTag optionTag;

			// A recycled row already carries its holder in the view tag and its OptionTag in the
			// checkbox tag.
			if(convertView != null) {
				holder = (ItemOptionHolder)convertView.getTag();
				optionTag = (OptionTag)holder.checked.getTag();
			} else {
				// New rows get a holder, a fresh tag and the activity's shared check listener.
				convertView = LayoutInflater.from(this.context).inflate(R.layout.item_text_with_checkbox_group, parent, false);
				holder = new ItemOptionHolder(convertView);
				convertView.setTag(holder);
				optionTag = new OptionTag();
				holder.checked.setTag(optionTag);
				holder.checked.setOnCheckedChangeListener(ItemActivity.this.optionCheckListener);
			}

			// Must be set before the check listener is reattached below, because the listener reads
			// this position.
			optionTag.position = position;
			MenuItemOption option = (MenuItemOption)this.getItem(position);
			holder.name.setText(option.getName());
			// Detaching the listener while restoring the stored state keeps setChecked from firing
			// onCheckedChanged, which would mark the item edited and reselect the option.
			holder.checked.setOnCheckedChangeListener(null);
			holder.checked.setChecked(option.isSelected());
			holder.checked.setOnCheckedChangeListener(ItemActivity.this.optionCheckListener);

			// Options with their own price show it. An unselected free option in a group that is
			// already satisfied shows the group's price per additional choice instead, e.g. price
			// 0, satisfied, pricePerAdditional above 0 gives "Add" plus that amount. Every label
			// is blank when prices are hidden.
			if(option.getPrice() > 0 && showPrices) {
				holder.price.setText(AppUtils.format("Add %s", AppUtils.formatDollars(option.getPrice())));
			} else if(!option.isSelected() && this.optionSet.isSatisfied() && this.optionSet
					.getPricePerAdditional() > 0 && showPrices) {
				holder.price.setText(AppUtils.format("Add %s", AppUtils.formatDollars(this.optionSet.getPricePerAdditional())));
			} else {
				holder.price.setText("");
			}

			return convertView;
		}

		/**
		 * Reuses the HeaderHolder stored in the tag and fills the left text with the group name
		 * and the right text with its summary.
		 */
		@Override public View getHeaderView(View convertView, ViewGroup parent) {
			HeaderHolder holder;
			if(convertView != null) {
				holder = (HeaderHolder)convertView.getTag();
			} else {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.shared_view_group_header, parent, false);

				holder = new HeaderHolder(convertView);
				convertView.setTag(holder);
			}

			holder.name.setText(this.optionSet.getName());
			holder.subtitle.setText(this.optionSet.getSummary());

			return convertView;
		}

		/**
		 * Headers use view type 0 and option rows type 1, matching the count of 2 below.
		 */
		@Override public int getHeaderViewType() {
			return 0;
		}

		@Override public int getItemViewType(int position) {
			return 1;
		}

		/**
		 * A null header item makes optionItemClickListener ignore taps on section headers.
		 */
		@Override
		public Object getHeaderItem() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

	}

	/**
	 * Forwards taps on the persistent bar's action button to addItem.
	 */
	private View.OnClickListener addItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addItem(v);
		}
	};

	private AdapterView.OnItemClickListener optionItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
		                        int position, long id) {
			// skip rows without an item, such as headers and footers
			if(parent.getItemAtPosition(position) != null) {
				// A tap anywhere on an option row toggles its checkbox, which then runs
				// optionCheckListener.
				OptionSetAdapter.ItemOptionHolder holder = (OptionSetAdapter.ItemOptionHolder)view.getTag();
				holder.checked.toggle();
			}
		}
	};

	/**
	 * Shared by every option checkbox: it marks the item edited, stores the new selection in the
	 * group named by the button's OptionTag, refreshes the price label and redraws the list.
	 */
	public CompoundButton.OnCheckedChangeListener optionCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			markEdited();

			boolean selectedOption = buttonView.isChecked();
			OptionSetAdapter.OptionTag optionTag = (OptionSetAdapter.OptionTag)buttonView.getTag();
			optionTag.optionSet.selectOption(optionTag.position, selectedOption);
			// The bar label, which can include the item amount, is only refreshed while the menu
			// is open now.
			if(AppServices.getBag().getMenu().isOpenNow())
				updateBarLabel();

			// Redraws every visible row because one selection can change other rows' labels
			// through the group's satisfied state.
			ListView optionView = (ListView)findViewById(R.id.option_sets);
			optionView.invalidateViews();
		}

	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing index gives -1, which makes isEditing false and means a new item.
		cartIndex = intent.getIntExtra("com.calmevo.orderahead.ITEM_CART_INDEX", -1);

		// Finishes without a layout when no store is set, or when editing while the cart is empty.
		if(!ActionBarTint.hasStore() || (isEditing() && !ActionBarTint.hasCartItems())) {
			finish(); // do not start this activity
		} else {
			// The copied JSON is checked first, so it wins even when a cart index was also passed;
			// otherwise a new item is looked up by selection id, or an existing line is loaded
			// from the bag.
			if(intent.hasExtra("com.calmevo.orderahead.ITEM_TO_COPY")) {
				item = new CartItem(new JsonObjectWrapper(intent.getStringExtra("com.calmevo.orderahead.ITEM_TO_COPY")), AppServices.getBag().getStore(), AppServices.getBag().getFulfillment());
			} else if(!isEditing()) {
				item = new CartItem(AppServices.getBag().getMenu().findMenuItem(intent.getStringExtra("com.calmevo.orderahead.ITEM_SELECTION_ID")));
			} else {
				item = new CartItem(AppServices.getBag().getItem(cartIndex));
			}

			// New items, and any item while the menu is closed, start read-only.
			readOnly = !isEditing() || !AppServices.getBag().getMenu().isOpenNow();
			showPrices = AppServices.getBag().getMenu().getStore().showsPrices();

			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setTitle(isEditing() ? R.string.edit_item_title : R.string.add_item_title);
			}

			// The layout must be set before setupOptionSets and updateBottomBar, since both look
			// up its views.
			setContentView(R.layout.activity_item);

			setupOptionSets();
			updateBottomBar();
		}
	}

	/**
	 * Otto subscriber that restyles the action bar whenever a bag change is posted.
	 */
	@SuppressWarnings("unused")
	@com.squareup.otto.Subscribe
	public void cartStatusChange(ArgumentHolders.BagHolder holder) {
		ActionBarTint.styleActionBar(this);
	}

	/**
	 * The edit view event is tracked on every resume while editing, not only the first.
	 */
	@Override protected void onResume() {
		super.onResume();
		if(isEditing()) {
			// The props come from a builder whose `putValue` calls add key/value pairs.
			AppEventTracker.trackEvent("item_edit_viewed", new com.segment.analytics.Properties()
				.putValue("menu_item_id", item.getMenuItemId())
				.putValue("item", item.getMenuItemName()));
		}
	}

	/**
	 * Only an edit screen inflates the menu with remove_item; returning true shows the menu in
	 * both cases.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		if(isEditing()) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.activity_item, menu);
		}
		return true;
	}

	private boolean isEditing() {
		return cartIndex >= 0;
	}
	/**
	 * Read from the intent and passed negated to replaceItem and removeItem.
	 */
	private boolean isFromCheckout() {return getIntent().getBooleanExtra("com.calmevo.orderahead.FROM_CHECKOUT",false);}

	private void updateQuantityText() {
		View quantityText = findViewById(R.id.quantity_row);
		bindQuantityText((TextView) quantityText.findViewById(R.id.primary_text));
	}

	/**
	 * Shows the count followed by AppUtils.pluralize of "item" for that count.
	 */
	private void bindQuantityText(TextView quantityText){
		quantityText.setText(item.getQuantity() + " " + AppUtils.pluralize(item.getQuantity(), "item"));
	}


	/**
	 * Builds the list in this order: item overview header, one section per option group,
	 * instructions header and field, then a quantity header and row when the bag is enabled.
	 */
	private void setupOptionSets() {

		LayoutInflater inflater = LayoutInflater.from(this);


		// Set up the option list
		ListView options = (ListView)this.findViewById(R.id.option_sets);
		options.setFooterDividersEnabled(false);
		options.setHeaderDividersEnabled(false);


		// Insert a title as the first element of the list
		View header = inflater.inflate(R.layout.custom_add_item_overview, options, false);
		ViewUtils.setTextByIdOptional(header, R.id.primary_text, this.item.getMenuItemName());

		if(item.hasDescription()) {
			ViewUtils.setTextByIdOptional(header, R.id.secondary_text, item.getMenuItemDescription());
		} else {
			header.findViewById(R.id.secondary_text).setVisibility(View.GONE);
		}
		// Passing false as isSelectable makes the overview header ignore list clicks.
		options.addHeaderView(header, null, false);

		View instructions = inflater.inflate(R.layout.shared_view_group_header, options, false);
		ViewUtils.setTextByIdOptional(instructions, R.id.left_aligned_text, this.getString(R.string.item_special_instructions_header));
		options.addFooterView(instructions, null, false);

		options.addFooterView(inflater.inflate(R.layout.custom_add_item_special_instructions, options, false), null, false);

		// add the quantity picker
		if (AppServices.getBag().isEnabled()) {
			View quantityHeader = inflater.inflate(R.layout.shared_view_group_header, options, false);
			ViewUtils.setTextByIdOptional(quantityHeader, R.id.left_aligned_text, this.getString(R.string.quantity));
			// Unlike the instruction footers, the quantity header and row use the one-argument
			// addFooterView and stay selectable; the row handles taps with its own click listener.
			options.addFooterView(quantityHeader);

			View quantityText = inflater.inflate(R.layout.custom_quantity_line, options, false);

			bindQuantityText((TextView)quantityText.findViewById(R.id.primary_text));
			quantityText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showQuantityPicker();
				}
			});

			// Sets the initial stepper states from the current quantity and its bounds.
			updateStepperButtons(quantityText.findViewById(R.id.decrement_button),
					quantityText.findViewById(R.id.increment_button));

			options.addFooterView(quantityText);
		}

		final EditText specialInstructions = (EditText)findViewById(R.id.special_instructions_edit_text);
		specialInstructions.setText(this.item.getSpecialInstructions());

		if(!readOnly) {
			// the first edit enables the action button
			specialInstructions.addTextChangedListener(new TextWatcher() {

				@Override public void afterTextChanged(Editable s) {
				}

				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Removing the watcher before markEdited means later keystrokes skip it.
					specialInstructions.removeTextChangedListener(this);
					markEdited();

				}
			});
		}

		// the done key dismisses the keyboard
		specialInstructions.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					specialInstructions.clearFocus();
					AppUtils.hideKeyboard(ItemActivity.this, specialInstructions);
				}
				// Returns true for every action, not only Done, so the list consumes them all.
				return true;

			}});


		// Build and insert the adapter for the option list
		SectionAdapter[] optionsAdapters = new SectionAdapter[this.item.optionSetCount()];
		for(int i = 0; i < optionsAdapters.length; i++) {
			optionsAdapters[i] = new OptionSetAdapter(this, this.item.getOption(i));
		}
		options.setAdapter(new CompositeAdapter(optionsAdapters, (this.item.optionSetCount() != 0)));
		options.setOnItemClickListener(this.optionItemClickListener);
	}

	/**
	 * Ordering is allowed exactly when the bag reports canEditTip.
	 */
	private boolean canOrder() {
		return AppServices.getBag().canEditTip();
	}

	/**
	 * When ordering is allowed it shows the action button with readOnly and the label; otherwise
	 * it shows a text by menu status: CLOSED and any status besides COMING_SOON include the menu
	 * context label.
	 */
	private void updateBottomBar() {
		PersistentBarView bottomBar = ButterKnife.findById(this,R.id.persistent_bar);

		if(canOrder()) {
			bottomBar.showActionButton(null, addItemClickListener, this.readOnly);
			updateBarLabel();
		} else if(AppServices.getBag().getMenu().getStatus() == StoreMenu.OrderStatus.CLOSED) {
			bottomBar.setBottomText(AppUtils.formatResource(R.string.closed_message,
					AppServices.getBag().getMenu().getContext().label));
		} else if(AppServices.getBag().getMenu().getStatus() == StoreMenu.OrderStatus.COMING_SOON) {
			bottomBar.setBottomText(getString(R.string.coming_soon_message));
		} else {
			bottomBar.setBottomText(AppUtils.formatResource(R.string.currently_not_accepting_orders_message,
					AppServices.getBag().getMenu().getContext().label));
		}
	}

	/**
	 * Checks run in order and the first failure shows a dialog and leaves the bag unchanged: item
	 * errors, group limit, dollar limit, item limit, then whether the extra prep time still fits.
	 */
	public void addItem(View v) {
		// Notes are copied from the field before validation so getErrorsText and the bag see them.
		this.item.setNotes(ViewUtils.getTextById(this, R.id.special_instructions_edit_text));

		String valid = this.item.getErrorsText();
		// An empty string from getErrorsText() means the item is valid.
		if(valid.length() != 0) {
			showError(valid);
		} else {
			Bag bag = AppServices.getBag();
			if (bag.exceedsGroupLimit(cartIndex, item))
			{
				showError(AppUtils.formatResource(R.string.item_group_order_limit, new Object[]{AppUtils.formatPrice(bag.getGroup().getOrderLimit())}));
			}
			else if(bag.exceedsPriceLimit(cartIndex,item)) {
                showError(bag.getStore().getDisplayName() + " has a " + AppUtils.formatDollars(bag.getStore().getOrderDollarLimit(bag.getFulfillment())) + " order limit.");
            } else if(bag.exceedsItemLimit(cartIndex,item)) {
                showError(bag.getStore().getDisplayName() + " has a " + bag.getStore().getOrderItemLimit(bag.getFulfillment()) + " item limit.");
            } else {

				// Editing asks for the prep-time change at the existing index; a new item asks for
				// the delta of adding it.
				int additionalOrderTime;
				if(isEditing()) {
					additionalOrderTime = bag.getPrepTimeDeltaAt(cartIndex, this.item);
				} else {
					additionalOrderTime = bag.getPrepTimeDelta(item);
				}

				if(additionalOrderTime > 0){
					OrderTiming timing = bag.getTimeSlot();
					StoreHours.HoursWindow slot = timing.pickSlot();
					int serviceTime = DateTimeUtils.minutesOfDay(timing.resolveTime());

					// the added prep time must still fit before the slot closes
					if((slot == null) || !timing.hasScheduled() && slot.getTimeClose() - (additionalOrderTime + serviceTime) < 0){
						showError(bag.getStore().getDisplayName() + " will not have enough time to prepare an order of this size.");
						return;
					}
				}

				boolean warnPrepTimeUpdated = false;
				if(!bag.hasScalingPrepTime()) {
					// prep times were not increased before this change
					warnPrepTimeUpdated = true;
				}

				String message;


				if(isEditing()) {
					AppEventTracker.trackEvent("item_edited", AppEventTracker.buildAddedItemProps(item, bag));
					// Replaces the line at cartIndex, passing true unless opened from checkout.
					bag.replaceItem(cartIndex, this.item, !isFromCheckout());
					message = "Item modified: " + this.item.getMenuItemName();
				} else {
					AppEventTracker.trackAddedItem(this.item, bag);
					bag.addCartItem(this.item);
					message = "Item added: " + this.item.getMenuItemName();
				}


				// The prep-time note is added only when scaling was off before this change and on
				// after it.
				if(warnPrepTimeUpdated && bag.hasScalingPrepTime()){
					message = String.format("%s. Prep times are increased because of large order size.", message);
				}

				// The toast uses the application context because the activity finishes right
				// after.
				Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}


	/**
	 * Always returns false; no caller uses the result.
	 */
	private boolean showError(String message) {
		DialogUtils.showMessage(getSupportFragmentManager(), getString(R.string.item_failure_title), message,
				"Okay");
		return false;
	}

	/**
	 * Label is the add or edit action text, plus ": " and the formatted item amount when prices
	 * are shown; it does nothing while ordering is not allowed.
	 */
	private void updateBarLabel() {
		if(canOrder()) {
			String baseName = getString((isEditing()) ? R.string.edit_item_action : R.string.add_item_action);
			final PersistentBarView persistentBar = ButterKnife.findById(this, R.id.persistent_bar);
			persistentBar.showActionButton(baseName + (showPrices ? ": " + AppUtils.formatDollars(item.getAmount()) : ""),
					null);
		}
	}

	/**
	 * Acts only on the first call while readOnly is false, showing the action button; setting
	 * readOnly then makes later calls do nothing.
	 */
	private void markEdited() {
		if(!this.readOnly) {
			((PersistentBarView)findViewById(R.id.persistent_bar)).showActionButton(null, null, true);
			this.readOnly = true;
		}
	}

	/**
	 * Reached only through remove_item, which only the edit screen inflates; on confirm it tracks
	 * the stored bag line at cartIndex rather than the working item, then removes that line and
	 * finishes.
	 */
	protected void confirmRemove() {
		final Bag bag = AppServices.getBag();
		DialogUtils.showConfirm(getSupportFragmentManager(), getString(R.string.remove_title), "Are" +
				" you" +
				" sure you want to remove " + item.getMenuItemName() + "?",
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						AppEventTracker.trackEvent("item_removed", AppEventTracker.buildOrderItemProps(bag.getItem(cartIndex)));
						AppUtils.debugLog(this, "Removing: " + item.getMenuItemName());
						Toast.makeText(getApplication(), item.getMenuItemName() + " removed from cart", Toast.LENGTH_SHORT)
								.show();
						bag.removeItem(cartIndex, !isFromCheckout());
						finish();
					}
				});
	}

	/**
	 * No bound is checked here; updateStepperButtons disables the buttons at the limits, e.g.
	 * quantity 1 with minimum 1 disables decrement.
	 */
	public void incrementQuantity(View view) {
		setQuantity(this.item.getQuantity() + 1);
	}

	public void decrementQuantity(View view) {
		setQuantity(this.item.getQuantity() - 1);
	}

	/**
	 * Marks the item edited and refreshes the label and text even when the quantity is unchanged,
	 * e.g. picker OK on the same value; tracking and stepper updates happen only on a real change.
	 */
	private void setQuantity(int quantity) {
		markEdited();

		int oldQuantity = this.item.getQuantity();

		this.item.setQuantity(quantity);
		this.updateBarLabel();
		this.updateQuantityText();

		if(oldQuantity != quantity) {
			AppEventTracker.trackEvent("item_quantity_edited", AppEventTracker.buildOrderItemProps(this.item).putValue("item_quantity", quantity));
			updateStepperButtons(findViewById(R.id.decrement_button), findViewById(R.id.increment_button));
		}

	}

	/**
	 * With quantity 3 and a maximum of 3, increment is disabled while decrement stays enabled.
	 */
	private void updateStepperButtons(View decrement, View increment) {
		decrement.setEnabled(this.item.getQuantity() > getMinQuantity());
		increment.setEnabled(this.item.getQuantity() < getMaxQuantity());
	}

	private int getMaxQuantity() {
		// Editing asks for the maximum at the line's index; a new item asks for the maximum for
		// the item alone.
		return isEditing() ? AppServices.getBag().maxQuantityAt(cartIndex, this.item) : AppServices.getBag().maxQuantityFor
				(this.item);
	}

	private int getMinQuantity() {
		return 1;
	}

	private void showQuantityPicker() {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View v = inflater.inflate(R.layout.alert_number_picker, null, false);
		final NumberPicker picker = ButterKnife.findById(v, R.id.alert_number_picker_picker);

		// The picker's range matches the stepper bounds, so OK can only pass a value from
		// getMinQuantity to getMaxQuantity to setQuantity.
		picker.setMinValue(getMinQuantity());
		picker.setMaxValue(getMaxQuantity());
		picker.setValue(this.item.getQuantity());
		// this is to prevent numbers from cycling around when you scroll to the end
		picker.setWrapSelectorWheel(false);

		new AlertDialog.Builder(this).setTitle(R.string.item_choose_quantity_title).setMessage(R.string.item_set_quantity)
				.setView(v).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setQuantity(picker.getValue());
			}

		}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Only remove_item is handled here; every other item, such as up navigation, goes to the
	 * superclass.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.remove_item:
				confirmRemove();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
