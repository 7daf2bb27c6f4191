/*
 * Holds one menu category's JSON and its loading state, exposed through a JDeferred promise that
 * resolves once the category's menu items are present, either in the JSON given at construction or
 * after load() fetches the category over HTTP. Before items are read, prepare() moves the embedded
 * menu_items, option_sets and menu_item_options arrays into the shared store context and deletes
 * them from the JSON, keeping only the ordered item ids locally. Item lookups then go back through
 * the context by id.
 */
package com.calmevo.orderahead.model;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.builder.Builders;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.ResultChecks;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class MenuCategory extends BaseModel {
    /**
     * True while a request is in flight; keeps load() from starting a second one.
     */
    private boolean loading = false;
    /**
     * Item ids in the order of the menu_items array, filled once by migrateMenuItems and null
     * until then.
     */
    private String[] itemIds;
    private Set<String> itemIdSet;
    /**
     * Resolved at most once; isReady() and ready() report it, and it stays pending after a failed
     * request so load() can try again.
     */
    private Deferred<MenuCategory, Exception, Number> promise = new org.jdeferred.impl.DeferredObject<MenuCategory, Exception, Number>();

    public MenuCategory(JSONObject jsonModel, Store storeContext, FulfillmentType fulfillmentContext) {
        super(jsonModel, storeContext, fulfillmentContext);
        // JSON that already carries menu_items needs no fetch, so the category is ready at once.
        if (hasMenuItems()) {
            promise.resolve(this);
        }
    }

    public Promise<MenuCategory, Exception, Number> ready() {
        return promise.promise();
    }

    public Promise<MenuCategory, Exception, Number> load() {
        // Does nothing when already resolved or while a request is pending; either way the caller
        // gets the same promise.
        if (!promise.isResolved() && !loading) {
            loading = true;
            AppUtils.debugLogFormatted(this, "Menu category: %s", ApiUrls.menuCategoriesUrl(this, this.settings));
            Builders.Any.B requestor = ResultChecks.ion().load(ApiUrls.menuCategoriesUrl(this, settings));
            requestor.asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception exception, String result) {
                    boolean success = false;
                    // Cleared before parsing, so a failed or unparsable response still lets a
                    // later load() call send a new request.
                    loading = false;
                    if (exception == null) {
                        try {
                            // The parsed response replaces the whole JSON object, including any
                            // keys prepare() had not yet migrated.
                            json = JSONObjectInstrumentation.init(result);
                            success = true;
                        }
                        catch (JSONException exception2) {
                            // Unparsable text leaves the existing data in place, so the getters
                            // and a later reload keep working.
                        }
                    }

                    // Errors leave the promise pending rather than rejecting it, so waiters keep
                    // waiting until a later load succeeds.
                    if (success) {
                        promise.resolve(MenuCategory.this);
                    }
                }
            });
        }

        return promise.promise();
    }

    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public boolean isReady() {
        return promise.isResolved();
    }

    private boolean hasMenuItems() {
        return json.has("menu_items");
    }

    private JSONArray getMenuItemsArray() {
        return json.optJSONArray("menu_items");
    }

    public boolean hasOptionSets() {
        return json.has("option_sets");
    }

    public JSONArray getOptionSets() {
        return json.optJSONArray("option_sets");
    }

    public void removeOptionSets() {
        json.remove("option_sets");
    }

    public boolean hasMenuItemOptions() {
        return json.has("menu_item_options");
    }

    public JSONArray getMenuItemOptions() {
        return json.optJSONArray("menu_item_options");
    }

    public void removeMenuItemOptions() {
        json.remove("menu_item_options");
    }

    private void migrateMenuItemOptions() {
        if (hasMenuItemOptions()) {
            context.putItems(settings, getMenuItemOptions());
            removeMenuItemOptions();
        }
    }

    private void migrateOptionSets() {
        if (hasOptionSets()) {
            context.putCategories(settings, getOptionSets());
            removeOptionSets();
        }
    }

    public boolean containsItem(String theId) {
        // Migrates first so the id set exists; if menu_items was never seen the set stays null and
        // the answer is false.
        prepare();
        return itemIdSet != null && itemIdSet.contains(theId);
    }

    private void migrateMenuItems() {
        // Runs only while itemIds is null, so the first array seen sets the ids for this instance.
        // For menu_items [{id:"a"},{id:"b"}], itemIds becomes ["a","b"] and the set holds a and b.
        if (itemIds == null && hasMenuItems()) {
            JSONArray menuItems = getMenuItemsArray();
            itemIds = new String[menuItems.length()];
            itemIdSet = new HashSet<String>();
            for (int i = 0; i < itemIds.length; i++) {
                JSONObject menuItem = menuItems.optJSONObject(i);
                itemIds[i] = menuItem.optString("id");
                itemIdSet.add(itemIds[i]);
            }

            // The full item objects go to the store context and the key is dropped, so later
            // lookups by id go through context.getMenu.
            context.putMenus(settings, menuItems);
            json.remove("menu_items");
        }
    }

    public void prepare() {
        // Each step deletes its key after copying, so repeated calls do no further work.
        migrateMenuItemOptions();
        migrateOptionSets();
        migrateMenuItems();
    }

    public MenuItem[] getItems() {
        prepare();
        // With no items ever migrated, an empty array is returned instead of mapping null.
        if (itemIds == null) return new MenuItem[0];
        return AppUtils.mapArray(itemIds, new AppUtils.Mapper<String, MenuItem>() {
            @Override
            public MenuItem map(String obj) {
                return context.getMenu(settings, obj);
            }
        }, MenuItem.class);
    }

    public MenuItem getItem(int position) {
        prepare();
        // Unlike getItems, this indexes itemIds directly, so position must be below the migrated
        // item count.
        return context.getMenu(settings, itemIds[position]);
    }

    public int getPosition() {
        return json.optInt("position");
    }
}
