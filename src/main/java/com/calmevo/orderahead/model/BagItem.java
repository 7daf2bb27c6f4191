/*
 * Represents one item in a bag as a JSON-backed API request whose URL depends on its bag id.
 * Fields are read through static read helpers, several of which look inside the nested
 * selected_options object, so raw JSON can be read without building a BagItem. Two request shapes
 * are produced: createRequestBody saves the item itself, while buildPayload carries a per-unit
 * expected amount and, on request, the id.
 */
package com.calmevo.orderahead.model;

import android.text.TextUtils;

import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class BagItem extends JsonApiRequest<BagItem> {
	public BagItem(JsonObjectWrapper data) {
		setData(data);
	}
	
	@Override
	public String getUrl() {
		return ApiUrls.bagItemsUrl(getBagId(), this);
	}
	
	@Override
	protected JsonObjectWrapper createRequestBody() {
		JsonObjectWrapper req = new JsonObjectWrapper();
		req.putString("bag_id", getBagId());
		req.putString("menu_item_id", getMenuItemId());
		req.putNumber("quantity", getQuantity());
		req.putString("special_instructions", getSpecialInstructions());
		req.putString("selected_menu_item_options", getSelectedOptionsJson());
		
		return req;
	}
	
	public String getSpecialInstructions() {
		return readSpecialInstructions(data);
	}
	
	public String getBagId() {
		return data.getString("bag_id");
	}
	
	public String getMenuItemId() {
		return data.getString("menu_item_id");
	}
	
	public String getSelectedOptionsJson() {
		return getSelectedOptions().toString();
	}
	
	public JsonArrayWrapper getSelectedOptions() {
		return readSelectedOptions(data);
	}
	
	public int getQuantity() {
		return readQuantity(data);
	}
	
	public boolean hasQuantity() {
		return quantityPresent(data);
	}
	
	public String getMenuItemName() {
		return readMenuItemName(data);
	}
	
	public String getMenuItemDescription() {
		return readMenuItemDescription(data);
	}
	
	public boolean hasDescription() {
		return AppUtils.isNotEmpty(getMenuItemDescription());
	}
	
	public String getSelectedOptionNames() {
		return readOptionNames(data);
	}
	
	public int getAmount() {
		return readAmount(data);
	}
	
	public int getUnitAmount() {
		// Integer division truncates, so an amount of 1000 with quantity 3 gives 333; the quantity
		// must be nonzero.
		return getAmount() / getQuantity();
	}
	
	public JsonObjectWrapper toPayload() {
		return buildPayload(false);
	}
  
  public JsonObjectWrapper buildPayload(boolean includeId) {
    JsonObjectWrapper req = new JsonObjectWrapper();
    req.putNumber("expected_amount", getUnitAmount());
    req.putString("menu_item_id", getMenuItemId());
    req.putString("selected_menu_item_options", getSelectedOptionsJson());
    req.putString("special_instructions", getSpecialInstructions());
    req.putNumber("quantity", getQuantity());

    // The id is added only when includeId is true and isNew reports false.
    if (includeId && !isNew()) {
      req.putString("id", getId());
    }

    return req;
  }

	@Override
	public String toString() {
		// Falls back to the default Object form while data is still null.
		return data == null ? super.toString() : data.toJsonString();
	}
	
	public static String readMenuItemDescription(JsonObjectWrapper data) {
		// A missing description yields an empty string.
		return readOptionsObject(data).getStringOr("menu_item.description", "");
	}
	
	public static String readMenuItemName(JsonObjectWrapper data) {
		return readOptionsObject(data).getString("menu_item.name");
	}
	
	public static String readMenuItemId(JsonObjectWrapper data) {
		return data.getString("menu_item_id");
	}
	
	/**
	 * The name, description and options readers all go through this nested object rather than
	 * top-level keys.
	 */
	private static JsonObjectWrapper readOptionsObject(JsonObjectWrapper data) {
		return data.getObject("selected_options");
	}

	public static int readQuantity(JsonObjectWrapper data) {
		return data.getInt("quantity");
	}
	
	public static boolean quantityPresent(JsonObjectWrapper data) {
		return data.hasValue("quantity");
	}

	public static String readSpecialInstructions(JsonObjectWrapper data) {
		// A missing value becomes "" and surrounding whitespace is trimmed, so "  no onions "
		// becomes "no onions".
		return data.getStringOr("special_instructions", "").trim();
	}
	
	public static int readAmount(JsonObjectWrapper data) {
		return data.getInt("amount");
	}

	public static JsonArrayWrapper readSelectedOptions(JsonObjectWrapper data) {
		return readOptionsObject(data).getArray("selected_menu_item_options");
	}

	public static String readOptionNames(JsonObjectWrapper data) {
		JsonArrayWrapper options = readSelectedOptions(data);
		List<String> names = new ArrayList<>();

		for(int i = 0; i < options.size(); i++) {
			// Only options with a nonzero menu_item_option_set_id contribute names; a missing id
			// reads as 0 and is skipped.
			if (options.getJsonObject(i).getIntOr("menu_item_option_set_id", 0) != 0) {
				names.addAll(readSelectionNames(options.getJsonObject(i)
						.getArray("selections")));
			}
		}

		// Selections named Small and Oat give "Small, Oat"; when no option contributes a name the
		// result is null, not "".
		return names.size() > 0 ? TextUtils.join(", ", names) : null;
	}

	public static List<String> readSelectionNames(JsonArrayWrapper options) {
		List<String> names = new ArrayList<>();

		for(int i = 0; i < options.size(); i++) {
			names.add(options.getJsonObject(i).getString("name"));
		}

		return names;
	}
}
