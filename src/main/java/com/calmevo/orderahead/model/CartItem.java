/*
 * Models one bag line for a menu item, built fresh from a MenuItem or restored from bag JSON, and
 * derives its price, tax, error text and selection JSON from option groups created lazily. The
 * item definition is not stored: each query re-resolves it through findMenuItem from the held
 * Store, fulfillment settings and item id, so updateMenuItem changes what later lookups see. The
 * options array is sized from the resolved item's option-set ids, and ensureOption fills each slot
 * on first use, so every method that walks all groups calls ensureAllOptions first to avoid null
 * slots.
 */
package com.calmevo.orderahead.model;

import android.text.TextUtils;
import android.util.SparseArray;

import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;

import java.util.ArrayList;

import org.json.JSONObject;

public class CartItem extends BagItem {
	private String notes = "";
	private int quantity = 1;
	/**
	 * Store against which findMenuItem resolves itemId; it holds the MenuItem's context, not the
	 * item itself.
	 */
	private Store menuItem;
	private String itemId;
	private FulfillmentType parentOptions;
	private OptionGroup[] options;

	/**
	 * Starts with no bag JSON, quantity 1, empty notes and no option groups; the groups are built
	 * on first use.
	 */
	public CartItem(MenuItem item) {
		super(null);
		this.menuItem = item.getContext();
		this.parentOptions = item.getSettings();
		this.itemId = item.getId();
	}

	/**
	 * initFromBagItem must run last because resolving the item and its groups needs menuItem,
	 * itemId and parentOptions already set.
	 */
	public CartItem(JsonObjectWrapper jsonItem, Store menu, FulfillmentType fulfillmentCategory) {
		super(jsonItem);
		this.menuItem = menu;
		this.itemId = readMenuItemId(jsonItem);
		this.parentOptions = fulfillmentCategory;
		initFromBagItem();
	}

	/**
	 * The copy starts from the re-resolved MenuItem, so it has no bag JSON; notes, quantity and a
	 * deep copy of each non-null option group are then carried over, and null slots are rebuilt
	 * lazily later.
	 */
	public CartItem(CartItem other) {
		this(other.findMenuItem());
		this.notes = other.notes;
		this.quantity = other.quantity;
		this.copyOptions(other.options);
	}

	@Override
	public String getBagId() {
		// The bag id comes from the app-wide bag, not from this item's data.
		return AppServices.getBag().getId();
	}

	public Store getMenuItem() {
		return menuItem;
	}

	public MenuItem findMenuItem() {
		return menuItem.getMenu(parentOptions, itemId);
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	@Override
	public int getQuantity() {
		return this.quantity;
	}

	@Override
	public boolean hasQuantity() {
		return true;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	@Override
	public String getSpecialInstructions() {
		return this.notes;
	}

	private int quantityTimes(int price) {
		return (int) (this.getQuantity() * price);
	}

	private double quantityTimes(double price) {
		return this.getQuantity() * price;
	}

	public ArrayList<String> allErrors() {
		this.ensureAllOptions();
		ArrayList<String> errorList = new ArrayList<>();
		OptionGroup[] groups = this.options;
		for(OptionGroup o1 : groups) {
			ArrayList<String> optErrors = o1.getErrors();
			errorList.addAll(optErrors);
		}
		return errorList;
	}

	/**
	 * Returns an empty string when no group reports an error.
	 */
	public String getErrorsText() {
		return TextUtils.join("\n", allErrors());
	}

	@Override
	public String getSelectedOptionNames() {
		this.ensureAllOptions();
		ArrayList<String> optionNames = new ArrayList<>();
		OptionGroup[] groups = this.options;
		for(OptionGroup o1 : groups) {
			optionNames.addAll(o1.getSelectedNames());
		}
		// Falls back to the ordered_as_is string when no group has a selected name.
		return optionNames.size() > 0?TextUtils.join(", ", optionNames):OrderAheadApp.getAppContext().getString(R.string.ordered_as_is);
	}

	/**
	 * Only the store and settings change; itemId is kept, so the same id is looked up in the new
	 * context.
	 */
	public void updateMenuItem(MenuItem menuItem) {
		this.menuItem = menuItem.getContext();
		this.parentOptions = menuItem.getSettings();
	}

	@Override
	public String getMenuItemName() {
		return findMenuItem().getName();
	}

	@Override
	public String getMenuItemDescription() {
		return findMenuItem().getDescription();
	}

	@Override
	public boolean hasDescription() {
		return findMenuItem().hasDescription();
	}

	@Override
	public int getAmount() {
		// Unit amount times quantity, e.g. a base of 450 plus 50 in options at quantity 3 gives
		// 1500.
		return quantityTimes(getUnitAmount());
	}

	@Override
	public int getUnitAmount() {
		ensureAllOptions();
		int total = findMenuItem().getPrice();
		for(OptionGroup o : options) {
			total += o.getTotalPrice();
		}
		return total;
	}

	public double getAmountWithTax() {
		return quantityTimes(getTaxedSubtotal());
	}

	/**
	 * Sums tax amounts: the base price times the store's sales tax rate when the item is taxed
	 * (1000 at rate 0.08 gives 80.0), else 0, then adds each group's taxed total.
	 */
	public double getTaxedSubtotal() {
		this.ensureAllOptions();
		double total = 0.0D;
		if (this.findMenuItem().isTaxed()) {
			total = (double) this.findMenuItem().getPrice() * this.findMenuItem().getContext().getSalesTaxRate();
		}
		for(OptionGroup o : options) {
			total += o.getTaxedTotal();
		}
		return total;
	}

	/**
	 * Sized once from the resolved item's option-set id count; a later updateMenuItem does not
	 * resize it.
	 */
	private void ensureOptionsArray() {
		if (options == null) {
			options = new OptionGroup[this.findMenuItem().getOptionSetIds().length()];
		}
	}

	/**
	 * The index must be below the array length. A null slot gets a copy of the group, so edits
	 * never touch the menu's own group object.
	 */
	private void ensureOption(int index) {
		ensureOptionsArray();
		if (options[index] == null) {
			OptionGroup original = this.findMenuItem().getOption(index);
			// fall back to the store's group for this category
			if (original == null) {
				original = this.menuItem.getFirstCategory(parentOptions);
			}
			options[index] = new OptionGroup(original);
		}
	}

	private void ensureAllOptions() {
		ensureOptionsArray();
		for(int i = 0; i < this.optionSetCount(); i++) {
			this.ensureOption(i);
		}
	}

	private void copyOptions(OptionGroup[] original) {
		if (original != null) {
			ensureOptionsArray();
			for(int i = 0; i < options.length; ++i) {
				if (original[i] != null) {
					options[i] = new OptionGroup(original[i]);
				}
			}
		}
	}

	public boolean needsPreparation() {
		return findMenuItem().needsPreparation();
	}

	@Override
	public String getMenuItemId() {
		return this.findMenuItem().getId();
	}

	/**
	 * Before the array exists this asks the resolved item, so it needs no allocation.
	 */
	public int optionSetCount() {
		return options == null ? this.findMenuItem().getOptionSetIds().length() : options.length;
	}

	public OptionGroup getOption(int index) {
		this.ensureOption(index);
		return options[index];
	}

	@Override
	public String getSelectedOptionsJson() {
		this.ensureAllOptions();
		JSONObject result = new JSONObject();
		OptionGroup[] groups = this.options;
		for(OptionGroup o1 : groups) {
			o1.writeSelections(result);
		}
		return result.toString();
	}

	/**
	 * Does nothing without bag JSON; otherwise it reads notes, selections and quantity through the
	 * superclass getters, and quantity defaults to 1 when the JSON has none.
	 */
	private void initFromBagItem() {
		if (this.data != null) {
			this.setNotes(super.getSpecialInstructions());
			this.applyOptionSelections(super.getSelectedOptions());
			this.quantity = super.hasQuantity()?super.getQuantity():1;
		}
	}

	/**
	 * Selections are keyed by menu_item_option_set_id and entries without it are skipped; with
	 * duplicate ids the later entry wins because SparseArray.put replaces. Groups with no matching
	 * entry keep their current selections.
	 */
	public void applyOptionSelections(JsonArrayWrapper optionsSelections) {
		this.ensureAllOptions();
		SparseArray selectionsMap = new SparseArray();
		for(int optIdx = 0; optIdx < optionsSelections.size(); ++optIdx) {
			JsonObjectWrapper optionSelection = optionsSelections.getJsonObject(optIdx);
			if (optionSelection.has("menu_item_option_set_id")) {
				selectionsMap.put(optionSelection.getInt("menu_item_option_set_id"), optionSelection);
			}
		}
		OptionGroup[] groups = this.options;
		for(OptionGroup o : groups) {
			if (selectionsMap.get(o.getId()) != null) {
				JsonObjectWrapper selected = (JsonObjectWrapper) selectionsMap.get(o.getId());
				o.applySelections(((JsonObjectWrapper) selected).getArray("selections"));
			}
		}
	}

}
