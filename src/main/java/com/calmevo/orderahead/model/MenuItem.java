/*
 * Exposes one menu item's JSON record through getters, passing its store and fulfillment type to
 * the base model. Missing keys fall back to the org.json defaults of empty string and 0, except
 * where a default is given.
 */
package com.calmevo.orderahead.model;

import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItem extends BaseModel {
    public MenuItem(JSONObject json, Store store, FulfillmentType fulfillment) {
        super(json, store, fulfillment);
    }
    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public JSONArray getOptionSetIds() {
        return json.optJSONArray("option_set_ids");
    }

    public OptionGroup getOption(int index) {
        // The id at this index in option_set_ids is looked up through the context with the shared
        // settings.
        return getContext().getCategory(settings, getOptionSetIds().optString(index));
    }

    public boolean needsPreparation() {
        // An absent key defaults to 1, so only an explicit zero or negative time means no
        // preparation.
        return json.optInt("preparation_time", 1) > 0;
    }

    public boolean hasDescription() {
        return AppUtils.isNotEmpty(getDescription());
    }

    public String getDescription() {
        return JsonUtils.getStringOrNull(json, "description");
    }

    public String getFormattedPrice() {
        return AppUtils.formatDollars(getPrice());
    }

    public int getPrice() {
        return json.optInt("price");
    }

    /**
     * Items count as taxed unless is_taxed is explicitly false.
     */
    protected boolean isTaxed() { return json.optBoolean("is_taxed", true); }
}
