/*
 * Holds one option parsed from a JSON object: its id, name, price and taxed flag, plus a mutable
 * selection flag. Missing fields take org.json's opt defaults of 0, "" and false.
 */
package com.calmevo.orderahead.model;

import java.util.Comparator;

import org.json.JSONObject;

public class MenuItemOption {
    /**
     * Orders options by ascending price.
     */
    public static final Comparator<MenuItemOption> BY_PRICE = new Comparator<MenuItemOption>() {
        @Override public int compare(MenuItemOption o1, MenuItemOption o2) {
            return o1.getPrice() - o2.getPrice();
        }
    };
    private final int id;
    private final String name;
    private final int price;
    private final boolean taxed;
    private boolean selected;

    public MenuItemOption(JSONObject data) {
        this.id = data.optInt("id");
        this.taxed = data.optBoolean("is_taxed");
        this.name = data.optString("name");
        this.price = data.optInt("price");
    }

    /**
     * Copies the selection flag too, so a copy starts in the same state and is then selected
     * independently.
     */
    public MenuItemOption(MenuItemOption clone) {
        this.id = clone.id;
        this.name = clone.name;
        this.price = clone.price;
        this.taxed = clone.taxed;
        this.selected = clone.selected;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getPrice() {
        return price;
    }

    public boolean isTaxed() {
        return taxed;
    }
}
