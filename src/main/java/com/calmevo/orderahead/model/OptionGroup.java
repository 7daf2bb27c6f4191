/*
 * Models one option group on a menu item: its selection rules (minimum, maximum, included count)
 * come from the JSON, and its options are MenuItemOption objects built lazily from the group's
 * menu_item_option_ids through the store context. Selection state lives in two places that
 * selectOption, applySelections and setOptions keep together: each option's own selected flag,
 * which counting, pricing and serialization read, and selectedOptions, an ordered list used to
 * evict the oldest choice when the maximum is exceeded. Pricing charges included selections their
 * own price and extra ones at least price_per_additional, and writeSelections emits the chosen ids
 * for an order payload.
 */
package com.calmevo.orderahead.model;

import android.util.SparseBooleanArray;

import com.calmevo.orderahead.json.JsonArrayWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionGroup extends BaseModel {
    /**
     * Order of selection, oldest first; removeSelections evicts from the front.
     */
    private ArrayList<MenuItemOption> selectedOptions = new ArrayList<MenuItemOption>();
    /**
     * Sized from the id list on first use; slots stay null until ensureOption fills them.
     */
    private MenuItemOption[] options;

    public OptionGroup(JSONObject jsonModel, Store storeContext, FulfillmentType fulfillmentContext) {
        super(jsonModel, storeContext, fulfillmentContext);

        // Preselects the minimum number of options as soon as the group is built.
        initSelections();
    }

    /**
     * Shares the source's JSON and context, builds a new MenuItemOption from each of the source's
     * built options and re-adds the selected ones; initSelections is not run, so the source's
     * choices carry over instead.
     */
    public OptionGroup(OptionGroup other) {
        super(other.json, other.context, other.settings);

        setOptions(other.options);
    }

    /**
     *
     * @param item a MenuItem to add in selectedOptions
     */
    private void addOption(MenuItemOption item) {
        selectedOptions.add(item);
    }

    private void removeOption(MenuItemOption theItem) {
        selectedOptions.remove(theItem);
    }

    /**
     * A maximum of -1 (the default) or 0 means no cap. With max 2 and two selected, selecting a
     * third gives a next count of 3, so the one oldest selection is evicted before the new one is
     * added.
     */
    public void selectOption(int position, boolean state) {
        if (state) {
            int selectionMax = getMaxSelections();
            if (selectionMax > 0) {
                int selectedCount = countSelected();
                int nextSelectedCount = selectedCount + 1;
                if (nextSelectedCount > selectionMax) {
                    removeSelections(nextSelectedCount - selectionMax);
                }
            }
        }

        // Deselecting only takes effect while more options are selected than the minimum; with min
        // 1 and one choice, clearing it is ignored.
        if (state || isOverLimit()) {
            getOption(position).setSelected(state);
            if (state) {
                addOption(getOption(position));
            } else {
                removeOption(getOption(position));
            }
        }
    }

    public ArrayList<String> getErrors() {
        ArrayList<String> errorList = new ArrayList<String>();
        // For min 2 with none selected in a group named Size, the message is "Please choose 2 for
        // Size."
        if (countSelected() < getMinSelections()) {
            errorList.add("Please choose " + (getMinSelections() - countSelected()) + " for "
                        + getName() + ".");
        }

        return errorList;
    }

    public String getSummary() {
        String message;
        int included = getIncludedCount();
        int maxSelections = getMaxSelections();
        int minSelections = getMinSelections();
        boolean includes = included > 0;

        // A nonzero included count mostly shows "N Included". Otherwise, with max -1 meaning no
        // cap: min 0 max -1 gives "", min 0 max 3 gives "Choose up to 3", min 2 max 2 gives
        // "Choose 2", min 1 max 3 gives "Choose 1-3", and min 1 max -1 gives "Choose at least 1";
        // min 0 max 1 matches no branch and gives "".
        if (minSelections == 0 && maxSelections == -1) {
            message = includes ? included + " Included" : "";
        } else if (minSelections == 0 && maxSelections > 1) {
            message = includes ? included + " Included" : ("Choose up to " + maxSelections);
        } else if (minSelections == maxSelections) {
            message = includes ? "" : "Choose " + minSelections;
        } else if (minSelections < maxSelections && minSelections > 0) {
            message = includes ? included + " Included" : "Choose " + minSelections + "-"
                    + maxSelections;
        } else if (minSelections >= 1 && maxSelections == -1) {
            message = includes ? included + " Included" : "Choose at least " + minSelections;
        } else {
            message = "";
        }

        return message;
    }

    private boolean isOverLimit() {
        // Reads the ordered list, not the option flags, to decide whether one may be dropped.
        return selectedOptions.size() > getMinSelections();
    }

    private void removeSelections(int count) {
        MenuItemOption toRemove;
        ensureOptions();

        for (int i = 0; i < count; i++) {
            // Always takes the oldest remaining selection; count must not exceed the list size.
            toRemove = selectedOptions.get(0);
            toRemove.setSelected(false);
            removeOption(toRemove);
        }
    }

    private void setOptions(MenuItemOption[] theOptions) {
        if (theOptions != null) {
            ensureOptions();
            for (int i = 0; i < theOptions.length; i++) {
                // Null slots are left unbuilt for ensureOption to fill on demand.
                if (theOptions[i] != null) {
                    options[i] = new MenuItemOption(theOptions[i]);
                    if (isSelected(options[i])) {
                        addOption(options[i]);
                    }
                }
            }
        }
    }

    private void initSelections() {
        // For min 2 and five options, options 0 and 1 start selected; a minimum above the option
        // count is capped at the count.
        int limit = Math.min(getMinSelections(), getOptionCount());
        if (limit > 0) {
            for (int i = 0; i < limit; i++) {
                ensureOption(i);
                selectOption(i, true);
            }
        }
    }

    public boolean isSatisfied() {
        // True when at least as many options are selected as are included in the base price.
        return getIncludedCount() <= countSelected();
    }

    private int getMinSelections() {
        return json.optInt("min_selections");
    }

    private int getMaxSelections() {
        // A missing key yields -1, which selectOption treats as unlimited.
        return json.optInt("max_selections", -1);
    }

    private int getIncludedCount() {
        return json.optInt("included_count");
    }

    public int getPricePerAdditional() {
        return json.optInt("price_per_additional");
    }

    private int countSelected() {
        int count = 0;
        ensureOptions();
        // Counts from the option flags; unbuilt null slots count as unselected.
        for (MenuItemOption option : options) {
            if (isSelected(option)) {
                count++;
            }
        }

        return count;
    }

    private static boolean isSelected(MenuItemOption option) {
        return option != null && option.isSelected();
    }

    private List<MenuItemOption> getSelectedSorted() {
        List<MenuItemOption> selected = new ArrayList<MenuItemOption>();

        for (MenuItemOption option : options) {
            if (isSelected(option)) {
                selected.add(option);
            }
        }

        // Order matters for pricing: the first included_count entries in BY_PRICE order are the
        // ones charged at their own price.
        Collections.sort(selected, MenuItemOption.BY_PRICE);
        return selected;
    }

    public int getTotalPrice() {
        int total = 0;
        ensureOptions();
        List<MenuItemOption> selected = getSelectedSorted();
        // Positions are 1-based, so i <= included_count marks the included ones. With included 1,
        // price_per_additional 200 and selections priced 100 then 300 in that order, the total is
        // 100 + max(300, 200) = 400.
        for (int i = 1; i <= selected.size(); i++) {
            MenuItemOption selection = selected.get(i - 1);
            if (i <= getIncludedCount()) {
                total += selection.getPrice();
            } else {
                total += Math.max(selection.getPrice(), getPricePerAdditional());
            }
        }

        return total;
    }

    // The running tax is truncated to whole units after each option.
    public double getTaxedTotal() {
        // Accumulated as an int although the method returns double. At a rate of 0.075 with two
        // selections of 150, 11.25 truncates to 11, then 11 + 11.25 truncates to 22.
        int taxedTotal = 0;
        // A group without is_taxed defaults to taxed, and each selection's own isTaxed must also
        // hold for it to count.
        if (isTaxed()) {
            ensureOptions();
            List<MenuItemOption> selected = getSelectedSorted();
            for (int i = 1; i <= selected.size(); i++) {
                MenuItemOption selection = selected.get(i - 1);
                if (selection.isTaxed()) {
                    if (i <= getIncludedCount()) {
                        taxedTotal = (int) (taxedTotal + context.getSalesTaxRate() * selection.getPrice());
                    } else {
                        taxedTotal = (int) (taxedTotal + context.getSalesTaxRate() *
                                Math.max(selection.getPrice(), getPricePerAdditional()));
                    }
                }
            }
        }

        return taxedTotal;
    }

    private boolean isTaxed() {
        return json.optBoolean("is_taxed", true);
    }

    public int getId() {
        return json.optInt("id");
    }

    public String getName() {
        return json.optString("name");
    }

    /**
     *
     * @return all selected option names
     */
    public ArrayList<String> getSelectedNames() {
        ArrayList<String> list = new ArrayList<String>();

        ensureOptions();
        for (MenuItemOption option : options) {
            if (isSelected(option)) {
                list.add(option.getName());
            }
        }

        return list;
    }

    public int getOptionCount() {
        // Before options is built the count comes from the JSON id list, which must then be
        // present.
        return options != null ? options.length : json.optJSONArray("menu_item_option_ids").length();
    }

    public MenuItemOption getOption(int position) {
        ensureOption(position);
        return options[position];
    }

    private void ensureOptions() {
        if (options == null) {
            options = new MenuItemOption[getOptionCount()];
        }
    }

    public void applySelections(JsonArrayWrapper itemsArray) {
        SparseBooleanArray mapped = new SparseBooleanArray();
        for (int i = 0; i < itemsArray.size(); i++) {
            // Only presence matters; the key is the integer id field of each entry.
            mapped.put(itemsArray.getJsonObject(i).getInt("id"), true);
        }

        // Every slot must be built here because the loop below calls methods on each option.
        ensureAllOptions();
        // Clearing and then re-adding makes the selection order follow option order.
        selectedOptions.clear();
        for (MenuItemOption option : options) {
            if (mapped.get(option.getId(), false)) {
                option.setSelected(true);
                addOption(option);
            } else {
                option.setSelected(false);
            }
        }
    }

    private void ensureOption(int position) {
        ensureOptions();
        if (options[position] == null) {
            // Ids are read as strings at the same index; an id the context does not know falls
            // back to its first item.
            String id = json.optJSONArray("menu_item_option_ids").optString(position);
            MenuItemOption menuItem = context.getItem(settings, id);

            if (menuItem == null) {
                menuItem = context.getFirstItem(settings);
            }

            options[position] = new MenuItemOption(menuItem);
        }
    }

    public void writeSelections(JSONObject payload) {
        // Groups with nothing selected add no key. For group 12 with options 4 and 9 chosen, the
        // payload gets "12": ["4", "9"].
        if (countSelected() > 0) {
            try {
                JSONArray selectedIds = new JSONArray();
                for (MenuItemOption option : options) {
                    if (isSelected(option)) {
                        selectedIds.put(String.valueOf(option.getId()));
                    }
                }

                payload.put(String.valueOf(getId()), selectedIds);
            } catch (JSONException e) {
                //Do nothing
            }
        }
    }

    private void ensureAllOptions() {
        ensureOptions();
        // getOptionCount reads options.length here, since ensureOptions has already built the
        // array.
        for (int i = 0; i < getOptionCount(); i++) {
            ensureOption(i);
        }
    }
}
