/*
 * Wraps one store's JSON record and turns it into what ordering needs: supported preparation
 * types, delivery zones and address checks, order limits and fees, prep and delivery time
 * estimates, hours, menus and open or closed state. Most derived values are built lazily on first
 * use and cached, usually keyed by the preparation type's code. Some loaders delete the JSON
 * entries they consume from data, so each entry is parsed only once. Menu entities are registered
 * through the put methods into public maps keyed by ItemKey. The static helpers read a raw store
 * JSONObject directly, and getStoreState caches its computed state inside that object.
 */
package com.calmevo.orderahead.model;

import android.location.Location;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is the JSON record plus caches derived from it. updateData swaps the record and
 * fetchedAt but leaves every cache built earlier untouched.
 */
@SuppressWarnings("UnusedDeclaration")
public class Store {

  /**
   * Backing record for nearly every getter; loadMenuJson and loadHours remove entries from it, so
   * a JSONObject passed to the constructor is changed in place.
   */
  private JSONObject data;
  /**
   * Wall-clock millis of the last updateData call; 0 means never updated, and storeTimeAt then
   * uses store_time as it is.
   */
  private long fetchedAt = 0;

  /**
   * One MenuLoader per preparation type code, created on demand by getStoreMenu.
   */
  private SparseArray<MenuLoader> storeMenus = new SparseArray<MenuLoader>();
  /**
   * StoreHours per preparation type code, filled by loadHours.
   */
  private SparseArray<StoreHours> hoursByType = new SparseArray<StoreHours>();
  /**
   * Menu JSON objects grouped by preparation_type_id, then by menu id, filled in one pass by
   * loadMenuJson.
   */
  private SparseArray<Map<String, JSONObject>> menuJsonByType = new SparseArray<Map<String, JSONObject>>();
  /**
   * StoreMenu availability keyed by "typeCode:scheduledMillis", with 0 standing for "now".
   */
  private Map<String, StoreMenu> availabilityCache = new HashMap<String, StoreMenu>();

  /**
   * Entity maps filled by the put methods and by putOffer; ItemKey keeps the same id under
   * different preparation types apart.
   */
  public Map<ItemKey, MenuItem> menus = new HashMap<ItemKey, MenuItem>();
  public Map<ItemKey, MenuItemOption> items = new HashMap<ItemKey, MenuItemOption>();
  public Map<ItemKey, OptionGroup> categories = new HashMap<ItemKey, OptionGroup>();
  public Map<ItemKey, MenuCategory> offers = new HashMap<ItemKey, MenuCategory>();

  /**
   * A null storeId leaves data empty, so getId and getKey return empty text and isSameStore cannot
   * match by id.
   */
  public Store(String storeId) {
    data = new JSONObject();
    if (storeId != null) {
      try {
        data.put("id", storeId);
      } catch (JSONException ignored) {
      }
    }
  }

  public Store(JSONObject json) {
    data = json;
  }

  /**
   * The id goes in first through the single-argument constructor; name and slug are added only
   * when non-null.
   */
  public Store(String id, String slug, String name) {
    this(id);
    try {
      if (name != null) {
        data.put("name", name);
      }
      if (slug != null) {
        data.put("slug", slug);
      }
    } catch (JSONException ignored) {
    }
  }

  /**
   * One delivery area read from a zone JSON object, shaped as a circle, a rectangle or a polygon
   * depending on which keys are set.
   */
  public static class DeliveryZone {
    private GeoPolygon polygon;
    private JSONObject data;

    public DeliveryZone(JSONObject json) {
      data = json;
    }

    public enum ZoneShape {
      CIRCLE, RECTANGLE, POLYGON
    }

    /**
     * Precedence is radius, then polygon, then rectangle; a key whose value is JSON null counts as
     * absent, so a zone with neither becomes a rectangle.
     */
    public ZoneShape getShape() {
      return data.has("radius") && !data.isNull("radius") ? ZoneShape.CIRCLE :
          (data.has("polygon") && !data.isNull("polygon") ? ZoneShape.POLYGON : ZoneShape.RECTANGLE);
    }

    public boolean containsAddress(DeliveryAddress address) {
      return containsPoint(new LatLng(address.getLatitude(), address.getLongitude()));
    }

    /**
     * A circle uses latitude/longitude as its centre and compares the distance, converted to
     * miles, with radius. A rectangle test is inclusive on every edge, using latitude/longitude as
     * the lower corner and latitude_2/longitude_2 as the upper one.
     */
    public boolean containsPoint(LatLng point) {
      return getShape() == ZoneShape.CIRCLE ?
          AppUtils.metersToMiles(AppUtils.distanceMeters(getMinLatitude(), getMinLongitude(), point.latitude, point.longitude)) <= getRadius() :
          (getShape() == ZoneShape.RECTANGLE ? point.latitude >= getMinLatitude() && point.longitude >= getMinLongitude() && point.latitude <= getMaxLatitude() && point.longitude <= getMaxLongitude() :
              (getShape() == ZoneShape.POLYGON ? getPolygonZone().contains(point) : false));
    }

    public double getMinLatitude() {
      return data.optDouble("latitude");
    }

    public double getMaxLatitude() {
      return data.optDouble("latitude_2");
    }

    public double getMinLongitude() {
      return data.optDouble("longitude");
    }

    public double getMaxLongitude() {
      return data.optDouble("longitude_2");
    }

    public double getRadius() {
      return data.optDouble("radius");
    }

    public boolean hasDescription() {
      return getDescriptionText() != null;
    }

    public String getDescriptionText() {
      // With no custom description, a circle of radius 3.0 yields "Delivers within 3.0 mi."; other
      // shapes use a fixed string resource.
      return hasCustomDescription() ? getCustomDescription() :
          (getShape() == ZoneShape.CIRCLE ? "Delivers within " + getRadius() + " mi." : AppServices.getStringById(R.string.delivery_zone_delivers_do));
    }

    public JsonArrayWrapper getPolygon() {
      return new JsonArrayWrapper(data.optString("polygon"));
    }

    /**
     * The GeoPolygon is built once from the polygon text and reused by later containsPoint calls
     * on this zone.
     */
    public GeoPolygon getPolygonZone() {
      if (polygon == null) {
        polygon = new GeoPolygon(getPolygon());
      }
      return polygon;
    }

    private boolean hasCustomDescription() {
      return JsonUtils.hasValue(data, "description");
    }

    private String getCustomDescription() {
      return JsonUtils.getStringOrNull(data, "description");
    }
  }

  /**
   * The server value is a percentage: 8.875 becomes 0.08875, and a missing value gives 0.
   */
  public double getSalesTaxRate() {
    return data.optDouble("sales_tax_percentage", 0.0) / 100.0;
  }

  public boolean hasPastOrders() {
    return data.optInt("current_user_past_orders_count", 0) > 0;
  }

  public double getLatitude() {
    return readLatitude(data);
  }

  public double getLongitude() {
    return readLongitude(data);
  }

  public String getDeliveryMarketName() {
    return data.optString("delivery_market_name", "Other");
  }

  public String getRegionName() {
    return data.optString("region_name");
  }

  public boolean hasRegionName() {
    return JsonUtils.hasValue(data, "region_name");
  }

  /**
   * Buckets the delivery estimate into a ten-minute label. For 35 minutes: 34.5/10 floors to 30
   * and ceils to 40, giving "31-40". The 0.5 shift keeps exact multiples in the lower bucket, so
   * 40 gives 39.5 and still "31-40", while 41 gives "41-50".
   */
  public String getDeliveryRangeLabel(Bag bag) {
    double min = Store.this.getDeliveryTimeTo(true, bag.getDeliveryAddress()) - 0.5;
    // The two int terms are added before the string join, so 30 + 1 becomes 31 and not "301".
    return ((int) (Math.floor(min / 10) * 10)) + 1 + "-" + ((int) (Math.ceil(min / 10) * 10));
  }

  /**
   * Gathers the category ids of every menu that has an hours window between fromTime and toMinutes
   * later. The ids are deduplicated through a set, then sorted by their offer's position for the
   * same preparation type.
   */
  public String[] getAvailableMenuIds(final FulfillmentType preparationType, Calendar fromTime, int toMinutes) {
    Set<String> menuIdSet = new HashSet<String>();
    List<StoreHours.HoursWindow> openWindows = getHours(preparationType).windowsAt(fromTime, toMinutes);
    Map<String, JSONObject> menuJson = loadMenuJson(preparationType);
    for (int i = 0; i < openWindows.size(); i++) {
      JSONObject off = menuJson.get(openWindows.get(i).getMenuId());
      JSONArray ids = off.optJSONArray("menu_category_ids");
      for (int j = 0; j < ids.length(); j++) {
        menuIdSet.add(ids.optString(j));
      }
    }
    String[] menuIds = menuIdSet.toArray(new String[menuIdSet.size()]);
    Arrays.sort(menuIds, new Comparator(){
      @Override
      public int compare(Object o1, Object o2) {
        return compareByPosition((String) o1, (String) o2);
      }
      public int compareByPosition(String m1, String m2) {
        // getOffer makes the type's MenuLoader load its categories first, so offers exist before
        // their positions are read.
        return getOffer(preparationType, m1).getPosition() - getOffer(preparationType, m2).getPosition();
      }
    });
    return menuIds;
  }

  /**
   * The first call that finds all_menus splits every menu, of every preparation type, into
   * menuJsonByType and then removes all_menus. Later calls read only the cache. A type with no
   * menus gets a new empty map each time, and that map is never stored.
   */
  private Map<String, JSONObject> loadMenuJson(FulfillmentType preparationType) {
    if (menuJsonByType.get(preparationType.code) == null) {
      if (data.has("all_menus")) {
        JSONArray allMenus = data.optJSONArray("all_menus");
        for (int i = 0; i < allMenus.length(); i++) {
          JSONObject off = allMenus.optJSONObject(i);
          String id = off.optString("id");
          int prepType = off.optInt("preparation_type_id");

          Map<String, JSONObject> menuJson = menuJsonByType.get(prepType);
          if (menuJson == null) {
            menuJson = new HashMap<String, JSONObject>();
            menuJsonByType.put(prepType, menuJson);
          }

          menuJson.put(id, off);
        }
        data.remove("all_menus");
      }
    }
    return menuJsonByType.get(preparationType.code, new HashMap<String, JSONObject>());
  }

  /**
   * Keeps only the all_menu_hours entries whose menu_id belongs to this preparation type. It calls
   * loadMenuJson first so the per-type grouping is in place. The source array stays in data, so
   * other types can filter it too.
   */
  private JSONArray getMenuHours(FulfillmentType preparationType) {
    JSONArray menuHours = new JSONArray();
    if (data.has("all_menu_hours")) {
      Map<String, JSONObject> menuJson = loadMenuJson(preparationType);
      JSONArray fullMenuHours = data.optJSONArray("all_menu_hours");
      for (int i = 0; i < fullMenuHours.length(); i++) {
        JSONObject hour = fullMenuHours.optJSONObject(i);
        if (menuJson.containsKey(hour.optString("menu_id"))) {
          menuHours.put(hour);
        }
      }
    }
    return menuHours;
  }

  public MenuLoader getStoreMenu(FulfillmentType preparationType) {
    MenuLoader menu = storeMenus.get(preparationType.code);
    if (menu == null) {
      menu = new MenuLoader(data, this, preparationType);
      storeMenus.put(preparationType.code, menu);
    }
    return menu;
  }

  /**
   * Uses cache key "code:0", so every unscheduled request for a type gets the same StoreMenu
   * instance.
   */
  public StoreMenu getAvailability(final FulfillmentType preparationType) {
    return loadAvailability(preparationType, null);
  }

  public StoreMenu getAvailabilityForSchedule(final FulfillmentType preparationType, OrderTiming scheduledAt) {
    return loadAvailability(preparationType, scheduledAt.getScheduledTime());
  }

  public StoreMenu loadAvailability(final FulfillmentType preparationType, Calendar scheduledTime) {
    // Each distinct scheduled instant gets its own cache entry, for example "2:1700000000000";
    // entries are never evicted.
    String cacheKey = AppUtils.format("%d:%d", preparationType.code, (scheduledTime != null ? scheduledTime.getTimeInMillis() : 0));
    StoreMenu menu = availabilityCache.get(cacheKey);
    if (menu == null) {
      menu = new StoreMenu(this, preparationType, scheduledTime);
      availabilityCache.put(cacheKey, menu);
    }
    return menu;
  }

  public org.jdeferred.Promise<StoreMenu, Exception, Number> fetchAvailability() {
    // Stores without supported_preparation_types load availability under NONE instead of the
    // PICKUP default that getPrimaryPreparationType would return.
    FulfillmentType preparationType =
        hasPreparationTypes() ? getPrimaryPreparationType() : FulfillmentType.NONE;
    return getAvailability(preparationType).whenLoaded();
  }

  public boolean isAvailableForListing(final Order order) {
    // The order must belong to this store id before the availability of its preparation type is
    // checked.
    return order.getStoreId().equals(getId()) &&
        getAvailability(order.getPreparationType()).isAvailable();
  }

  /**
   * Resets fetchedAt so getStoreTime counts elapsed time from now on.
   */
  public void updateData(JSONObject data) {
    this.data = data;
    fetchedAt = System.currentTimeMillis();
  }

  public boolean hasMinDeliveryTime() {
    return data.has("min_delivery_time");
  }

  public boolean hasDeliveryMarketName() {
    return data.has("delivery_market_name");
  }

  /**
   * True as soon as any supported type reports isDeliveryType; a store with no type list is PICKUP
   * only.
   */
  public boolean supportsDelivery() {
    boolean supportsDelivery = false;
    for (FulfillmentType t : getPreparationTypes()) {
      if (t.isDeliveryType()) {
        supportsDelivery = true;
        break;
      }
    }
    return supportsDelivery;
  }

  public boolean supportsPreparationType(FulfillmentType preparationType) {
    boolean supported = false;
    for (FulfillmentType t : getPreparationTypes()) {
      if (t == preparationType) {
        supported = true;
        break;
      }
    }
    return supported;
  }

  /**
   * Returns -1 when the user is logged out or has no saved addresses, 0 for types that are not
   * home delivery, and otherwise the index of the nearest saved address this store delivers to.
   */
  public int getZoneIndex(AccountManager accountManager, FulfillmentType fulfillmentType) {
    if (!accountManager.isLoggedIn() || accountManager.getAddresses().length == 0) {
      return -1;
    }
    if (!fulfillmentType.isHomeDelivery()) {
      return 0;
    }
    DeliveryAddress[] addresses = accountManager.getAddresses();
    return findNearestZoneIndex(addresses, accountManager.getLocation());
  }

  /**
   * Finds the deliverable address closest to location, comparing distanceMeters values cast to
   * int. With a null location every distance is 0, so the first deliverable address wins. The
   * strict less-than keeps the earlier index on ties, and -1 means no address is deliverable.
   */
  public int findNearestZoneIndex(DeliveryAddress[] addresses, Location location) {
    int nearestMiles = Integer.MAX_VALUE;
    int zoneIndex = -1;
    if (addresses.length != 0) {
      for (int i = 0; i < addresses.length; i++) {
        int distanceToAddress = 0;
        if (location != null) {
          distanceToAddress = (int) AppUtils.distanceMeters(
              addresses[i].getLatitude(), addresses[i].getLongitude(),
              location.getLatitude(), location.getLongitude());
        }
        // Delivery coverage is always checked against OA_DELIVERY here, whatever type the caller
        // had in mind.
        if (deliversToAddress(addresses[i]) && (distanceToAddress < nearestMiles)) {
          nearestMiles = distanceToAddress;
          zoneIndex = i;
        }
      }
    }
    return zoneIndex;
  }

  public JSONArray getDeliveryZonesJson() {
    return JsonUtils.getJsonArray(data, "store_delivery_zones");
  }

  /**
   * Prefers the region zone and falls back to the first store zone; null when neither exists.
   */
  public DeliveryZone getDeliveryZone() {
    DeliveryZone zone = getRegionZone();
    return zone == null ? getFirstZone() : zone;
  }

  /**
   * The region zone is used only when it has its own description; otherwise the first store zone
   * supplies the text.
   */
  public DeliveryZone getActiveDeliveryZone() {
    DeliveryZone zone = getRegionZone();
    return zone != null && zone.hasCustomDescription() ? zone : getFirstZone();
  }

  public boolean hasSingleDeliveryZone() {
    // The region zone counts as one, so one region zone plus one store zone is two and gives
    // false.
    return ((getRegionZone() != null ? 1 : 0) + getZones().length) == 1;
  }

  private DeliveryZone getFirstZone() {
    DeliveryZone[] zones = getZones();
    return zones.length > 0 ? zones[0] : null;
  }

  private DeliveryZone[] deliveryZones;
  private DeliveryZone regionDeliveryZone;

  /**
   * Parsing runs only while deliveryZones is unset and store_delivery_zones exists. The region
   * zone is read inside that branch, so without store_delivery_zones it is never parsed.
   */
  private void parseZones() {
    if (deliveryZones == null && data.has("store_delivery_zones")) {
      JSONArray zoneData = getDeliveryZonesJson();
      deliveryZones = new DeliveryZone[zoneData.length()];
      for (int i = 0; i < deliveryZones.length; i++) {
        deliveryZones[i] = new DeliveryZone(zoneData.optJSONObject(i));
      }
      if (JsonUtils.hasValue(data, "region_delivery_zone")) {
        regionDeliveryZone = new DeliveryZone(data.optJSONObject("region_delivery_zone"));
      }
    }
  }

  private DeliveryZone[] getZones() {
    parseZones();
    return deliveryZones != null ? deliveryZones : new DeliveryZone[0];
  }

  private DeliveryZone getRegionZone() {
    parseZones();
    return regionDeliveryZone;
  }

  public boolean deliversToAddress(DeliveryAddress address) {
    return deliversToAddressFor(address, FulfillmentType.OA_DELIVERY);
  }

  /**
   * Pickup-style types always pass. For home delivery, a null address fails. With no store zones,
   * only the region zone decides. Otherwise the address must lie in at least one store zone and
   * also inside the region zone when there is one. For example, a point in store zone 2 but
   * outside the region zone is refused.
   */
  public boolean deliversToAddressFor(DeliveryAddress address, FulfillmentType preparationType) {
    boolean delivers = true;
    if (preparationType.isHomeDelivery()) {
      if (address == null) {
        delivers = false;
      } else {
        DeliveryZone[] storeZones = getZones();
        DeliveryZone regionZone = getRegionZone();
        if (storeZones.length == 0) {
          delivers = regionZone != null && regionZone.containsAddress(address);
        } else {
          boolean inRegion = regionZone == null || regionZone.containsAddress(address);
          boolean inZone = false;
          for (DeliveryZone zone : storeZones) {
            if (zone.containsAddress(address)) {
              // Once a containing zone is found, the region result decides the answer, so the loop
              // stops at the first hit.
              inZone = inRegion;
              break;
            }
          }
          delivers = inZone;
        }
      }
    }
    return delivers;
  }

  public boolean hasItemLimit() {
    // -1 is the "no limit" sentinel that getOrderItemLimit returns when neither level sets a
    // limit.
    return getDefaultOrderItemLimit() != -1;
  }

  public int getDefaultOrderDollarLimit() {
    return getOrderDollarLimit(getPrimaryPreparationType());
  }

  public int getOrderDollarLimit(final FulfillmentType preparationType) {
    JSONObject limits = getOrderLimits(preparationType);
    // Looks up the per-type order_dollar_limit, then the store-level order_limit, then 20000.
    return limits.optInt("order_dollar_limit", data.optInt("order_limit", 20000));
  }

  public int getOrderDollarMinimum(FulfillmentType preparationType) {
    JSONObject limits = getOrderLimits(preparationType);
    return limits.optInt("order_dollar_minimum", 0);
  }

  public int getDefaultOrderItemLimit() {
    return getOrderItemLimit(getPrimaryPreparationType());
  }

  public int getOrderItemLimit(final FulfillmentType preparationType) {
    JSONObject limits = getOrderLimits(preparationType);
    // Looks up the per-type order_item_limit, then the store-level one, then -1.
    return limits.optInt("order_item_limit", data.optInt("order_item_limit", -1));
  }

  private SparseArray<JSONObject> orderLimits;

  /**
   * Indexes store_order_limits by preparation_type_id once; a later entry with the same id
   * replaces the earlier one.
   */
  private void loadOrderLimits() {
    if (orderLimits == null) {
      orderLimits = new SparseArray<JSONObject>();
      JSONArray limits = data.optJSONArray("store_order_limits");
      if (limits != null) {
        for (int i = 0; i < limits.length(); i++) {
          JSONObject limit = limits.optJSONObject(i);
          orderLimits.put(limit.optInt("preparation_type_id"), limit);
        }
      }
    }
  }

  public JSONObject getOrderLimits(FulfillmentType fulfillmentType) {
    loadOrderLimits();
    // A type without its own entry gets an empty JSONObject, so every optInt on it falls through
    // to its default.
    return orderLimits.get(fulfillmentType.code, new JSONObject());
  }

  private SparseArray<ArrayList<TierFee>> preparationFees;

  /**
   * Groups TierFee objects by preparation type id, keeping their JSON order. The local list
   * shadows the field, which is why the field is reached through this.
   */
  private void loadPreparationFees() {
    if (preparationFees == null) {
      preparationFees = new SparseArray<ArrayList<TierFee>>();
      JSONArray fees = data.optJSONArray("store_preparation_type_fees");
      if (fees != null) {
        for (int i = 0; i < fees.length(); i++) {
          JSONObject fee = fees.optJSONObject(i);
          TierFee tierFee = new TierFee(fee);
          ArrayList<TierFee> preparationFees =
              this.preparationFees.get(tierFee.getPreparationTypeId());
          if (preparationFees == null) {
            preparationFees = new ArrayList<TierFee>();
            this.preparationFees.put(tierFee.getPreparationTypeId(), preparationFees);
          }
          preparationFees.add(tierFee);
        }
      }
    }
  }

  public ArrayList<TierFee> getPreparationFees(FulfillmentType fulfillmentType) {
    loadPreparationFees();
    // A type with no fees gets a new empty list that is not cached.
    return preparationFees.get(fulfillmentType.code, new ArrayList<TierFee>());
  }

  public int getFeeTotal(FulfillmentType preparationType, int dollars, int dozens, int items) {
    return sumFees(preparationType, dollars, dozens, items, true);
  }

  public int getFeeTotalUnfiltered(FulfillmentType preparationType, int dollars, int dozens, int items) {
    return sumFees(preparationType, dollars, dozens, items, false);
  }

  /**
   * When filtered is true, only waivable fees are added and the rest count as 0; unfiltered adds
   * every fee for the type.
   */
  private int sumFees(FulfillmentType preparationType, int dollars, int dozens, int items, boolean filtered) {
    int total = 0;
    ArrayList<TierFee> fees = getPreparationFees(preparationType);
    if (fees != null) {
      for (TierFee f : fees) {
        total += (filtered && !f.isWaivable() ? 0 : f.computeAmount(dollars, dozens, items));
      }
    }
    return total;
  }

  /**
   * A null accountManager counts as zero free deliveries left.
   */
  private int getFreeDeliveriesLeft(AccountManager accountManager) {
    return accountManager != null ? accountManager.getFreeDeliveryCount() : 0;
  }

  /**
   * The minimum line appears only when it is above 0; the maximum line always appears. The lines
   * are joined with newlines.
   */
  public String getOrderLimitsText(FulfillmentType preparationType) {
    List<String> txts = new ArrayList<String>();
    if (getOrderDollarMinimum(preparationType) > 0) {
      txts.add(AppUtils.format("%s order minimum", AppUtils.formatPrice(getOrderDollarMinimum(preparationType))));
    }
    txts.add(AppUtils.format("%s order maximum", AppUtils.formatPrice(getOrderDollarLimit(preparationType))));
    return TextUtils.join("\n", txts);
  }

  /**
   * For OA_DELIVERY with info_text, it returns one server string: no_delivery when no free
   * deliveries are left, otherwise the logged-in or logged-out variant. Reaching the login check
   * implies a non-null accountManager, because a null one gives 0. Otherwise it joins a minimum
   * line and a fee or free-delivery line with " / ".
   */
  public String getFeeText(FulfillmentType preparationType, AccountManager accountManager) {
    List<String> txts = new ArrayList<String>();
    if (preparationType == FulfillmentType.OA_DELIVERY && data.has("info_text")) {
      int freeDeliveriesLeft = getFreeDeliveriesLeft(accountManager);
      JSONObject infoText = data.optJSONObject("info_text");
      return (freeDeliveriesLeft == 0 ? infoText.optString("no_delivery", "") :
          (accountManager.isLoggedIn() ? infoText.optString("has_delivery_logged_in", "") :
              infoText.optString("has_delivery_logged_out", "")));
    }

    if (getOrderDollarMinimum(preparationType) > 0) {
      txts.add(preparationType.label + " min. " + AppUtils.formatPrice(getOrderDollarMinimum(preparationType)));
    }

    // Prices the fee tiers for a nominal 1 dollar, 0 dozens and 0 items, waivable or not, and uses
    // that amount as the displayed flat fee.
    int flatFee = getFeeTotalUnfiltered(preparationType, 1, 0, 0);
    if (flatFee > 0) {
      int freeDeliveriesLeft = getFreeDeliveriesLeft(accountManager);
      // Free-delivery text needs credit left, OA_DELIVERY and store permission. It shows a count
      // when more than one is left, a "this order" line when exactly one is left and the user is
      // logged in, and a string resource otherwise.
      if (freeDeliveriesLeft > 0 && preparationType == FulfillmentType.OA_DELIVERY && allowsFreeDelivery()) {
        if (freeDeliveriesLeft > 1) {
          txts.add(String.format("%d free deliveries remaining.", freeDeliveriesLeft));
        } else if (freeDeliveriesLeft == 1 && accountManager.isLoggedIn()) {
          txts.add("Free delivery for this order!");
        } else {
          txts.add(AppServices.getStringById(R.string.store_menu_first_delivery_free));
        }
      } else {
        txts.add(preparationType.label + " fee " + AppUtils.formatPrice(flatFee));
      }
    }

    return txts.size() == 0 ? "" : TextUtils.join(" / ", txts);
  }

  public int getSupportedPaymentType() {
    return data.optInt("supported_payment_type", 0);
  }

  public boolean isDefaultPaymentType() {
    return getSupportedPaymentType() == 0;
  }

  public boolean showsPrices() {
    // Prices are hidden only when supported_payment_type is 2.
    return getSupportedPaymentType() != 2;
  }

  public String getPickupInstructions() {
    return data.optString("pickup_instructions");
  }

  private JSONArray getFeesArray() {
    JSONArray a = data.optJSONArray("fees");
    return a == null ? new JSONArray() : a;
  }

  private Fee[] fees;

  /**
   * Always rebuilds the array from fees, an empty array when that key is missing; callers call it
   * only while fees is still null.
   */
  private void loadFees() {
    JSONArray f = getFeesArray();
    fees = new Fee[f.length()];
    for (int i = 0; i < f.length(); i++) {
      fees[i] = new Fee(f.optJSONObject(i));
    }
  }

  public String getLogoThumbUrl() {
    return data.optString("logo_thumb_url");
  }

  public boolean hasImageThumbUrl() {
    return data.has("image_thumb_url");
  }

  public String getImageThumbUrl() {
    String url = data.optString("image_thumb_url");
    // JSON null comes back from optString as the text "null", which is mapped to a null url here.
    return url.equals("null") ? null : url;
  }

  public String getLargeImageUrl() {
    String url = getImageThumbUrl();
    // Derives the large image by path substitution, for example ".../thumb_a.jpg" becomes
    // ".../thumb_large_a.jpg".
    return url != null ? url.replace("/thumb_", "/thumb_large_") : null;
  }

  public boolean hasName() {
    return AppUtils.isNotEmpty(data.optString("name"));
  }

  public String getDisplayName() {
    // Falls back to "Place" when name is missing or empty.
    return hasName() ? data.optString("name") : "Place";
  }

  public double getDistanceFrom(AccountManager accountManager) {
    return getDistanceToCustomer(data, accountManager);
  }

  public String getPhoneNumber() {
    return data.optString("phone_number");
  }

  public static boolean isOrderable(JSONObject storeObj) {
    return storeObj.optBoolean("orderable", true);
  }

  /**
   * Key for the per-preparation-type maps; equality is decided by the hash of
   * the formatted type code and id.
   */
  public static class ItemKey {
    private final FulfillmentType preparationType;
    private final String id;

    public static ItemKey of(FulfillmentType preparationType, String id) {
      return new ItemKey(preparationType, id);
    }

    private ItemKey(FulfillmentType preparationType, String id) {
      this.preparationType = preparationType;
      this.id = id;
    }

    @Override
    public int hashCode() {
      // A type code of 2 and id "abc" hash as the string "2.abc".
      return AppUtils.format("%d.%s", preparationType.code, id).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      // Keys built separately from the same type code and id compare equal, which lets the getters
      // find entries with a fresh ItemKey.of call.
      return obj != null && obj.hashCode() == this.hashCode();
    }
  }

  public MenuItemOption getFirstItem(FulfillmentType preparationType) {
    // Returns whichever item the HashMap iterator yields first; the preparationType argument is
    // not used, and an empty map throws NoSuchElementException.
    return items.values().iterator().next();
  }

  public MenuItemOption getItem(FulfillmentType preparationType, String id) {
    return items.get(ItemKey.of(preparationType, id));
  }

  /**
   * The first object stored for a key is kept; later duplicates in this or later batches are
   * skipped.
   */
  public void putItems(FulfillmentType preparationType, JSONArray newMenuItems) {
    for (int i = 0; i < newMenuItems.length(); i++) {
      JSONObject newItem = newMenuItems.optJSONObject(i);
      ItemKey key = ItemKey.of(preparationType, newItem.optString("id"));
      if (!items.containsKey(key)) {
        MenuItemOption mi = new MenuItemOption(newItem);
        items.put(key, mi);
      }
    }
  }

  public MenuItem getMenu(FulfillmentType preparationType, String id) {
    return menus.get(ItemKey.of(preparationType, id));
  }

  /**
   * Menu entries are built with this store and type, but only when no menu is stored yet for that
   * key.
   */
  public void putMenus(FulfillmentType preparationType, JSONArray menuItems) {
    for (int i = 0; i < menuItems.length(); i++) {
      ItemKey itemKey = ItemKey.of(preparationType, menuItems.optJSONObject(i).optString("id"));
      if (!menus.containsKey(itemKey)) {
        MenuItem menuItem = new MenuItem(menuItems.optJSONObject(i), this, preparationType);
        menus.put(itemKey, menuItem);
      }
    }
  }

  public OptionGroup getFirstCategory(FulfillmentType preparationType) {
    return categories.values().iterator().next();
  }

  public OptionGroup getCategory(FulfillmentType preparationType, String itemCategoryId) {
    return categories.get(ItemKey.of(preparationType, itemCategoryId));
  }

  /**
   * Categories follow the same first-one-wins rule as items and menus.
   */
  public void putCategories(FulfillmentType preparationType, JSONArray newCategories) {
    for (int i = 0; i < newCategories.length(); i++) {
      JSONObject newItem = newCategories.optJSONObject(i);
      ItemKey key = ItemKey.of(preparationType, newItem.optString("id"));
      if (!categories.containsKey(key)) {
        OptionGroup cat = new OptionGroup(newItem, this, preparationType);
        categories.put(key, cat);
      }
    }
  }

  /**
   * Forces the type's MenuLoader to load categories, which populates offers, before the lookup.
   */
  public MenuCategory getOffer(FulfillmentType preparationType, String offerId) {
    getStoreMenu(preparationType).loadCategories();
    return offers.get(ItemKey.of(preparationType, offerId));
  }

  public void putOffer(MenuCategory offer) {
    // Unlike the other put methods, this one replaces an existing offer with the same key.
    ItemKey key = ItemKey.of(offer.getSettings(), offer.getId());
    offers.put(key, offer);
  }

  public boolean isComingSoon() {
    return data.optBoolean("coming_soon?", false);
  }

  public boolean isBusyNow() {
    return data.optBoolean("busy_now?");
  }

  public boolean hasLongPrepDuration() {
    // A remote driver pickup prep duration of 21 or more counts as long.
    return getRemoteDriverPickupPrepDuration() > 20;
  }

  public String getAddress() {
    return data.optString("address");
  }

  private String getLocation() {
    return data.optString("location");
  }

  private String getZipCode() {
    return data.optString("zip_code");
  }

  public String getFullAddress() {
    return AppUtils.format("%s, %s", getAddress(), getLocationLine());
  }

  public String getLocationLine() {
    return AppUtils.format("%s %s", getLocation(), getZipCode());
  }

  private boolean hasSlug() {
    return data.has("slug");
  }

  private boolean hasId() {
    return data.has("id");
  }

  public String getSlug() {
    return data.optString("slug");
  }

  public String getId() {
    return data.optString("id");
  }

  public String getKey() {
    return hasId() ? getId() : getSlug();
  }

  public boolean isSameStore(Store other) {
    // A match by id or by slug is enough; && binds tighter than ||, so each pair of checks applies
    // to one field.
    return hasId() && other.hasId() && getId().equals(other.getId()) ||
        hasSlug() && other.hasSlug() && getSlug().equals(other.getSlug());
  }

  /**
   * Sums every store-level fee for the given dollars, dozens and items, loading the fee array on
   * first use.
   */
  public int getStoreFeeTotal(int dollars, int dozens, int items) {
    if (this.fees == null) {
      loadFees();
    }
    Fee[] fees = this.fees;
    int total = 0;
    for (Fee fee : fees) {
      total += fee.computeAmount(dollars, dozens, items);
    }
    return total;
  }

  public String getFeeLineItemLabel() {
    if (fees == null) {
      loadFees();
    }
    // With exactly one fee, that fee's name labels the line item; with none or several, a generic
    // string is used.
    return fees.length != 1 ? AppServices.getStringByName("fee_line_item") : fees[0].getDisplayName();
  }

  public FulfillmentType getPrimaryPreparationType() {
    FulfillmentType[] types = getPreparationTypes();
    // Returns the first supported type, or PICKUP when the list is empty.
    return types.length > 0 ? types[0] : FulfillmentType.PICKUP;
  }

  public boolean hasPreparationTypes() {
    return data.has("supported_preparation_types");
  }

  private FulfillmentType[] preparationTypes;

  /**
   * Reads supported_preparation_types without a null check, so it relies on callers having checked
   * hasPreparationTypes first; the converted array is cached.
   */
  public void loadPreparationTypes() {
    if (preparationTypes == null) {
      JSONArray typeIds = data.optJSONArray("supported_preparation_types");
      preparationTypes = new FulfillmentType[typeIds.length()];
      for (int i = 0; i < typeIds.length(); i++) {
        preparationTypes[i] = FulfillmentType.fromCode(typeIds.optInt(i));
      }
    }
  }

  public FulfillmentType[] getPreparationTypes() {
    FulfillmentType[] types;
    // Without the key, the store is treated as PICKUP only, and no array is cached.
    if (!hasPreparationTypes()) {
      types = new FulfillmentType[]{FulfillmentType.PICKUP};
    } else {
      loadPreparationTypes();
      types = preparationTypes;
    }
    return types;
  }

  /**
   * Builds the hours for one preparation type and drops the consumed entry from the store JSON.
   */
  private void loadHours(FulfillmentType preparationType) {
    // Runs once per type and only while week_store_hours is present. A type missing from
    // week_store_hours gets empty hours combined with its menu hours.
    if (hoursByType.get(preparationType.code) == null && data.has("week_store_hours")) {
      JSONObject weekHours = data.optJSONObject("week_store_hours");
      String key = String.valueOf(preparationType.code);
      JSONArray typeHours = weekHours.optJSONArray(key);
      JSONArray hours = typeHours == null ? new JSONArray() : typeHours;
      StoreHours storeHours = new StoreHours(hours, getMenuHours(preparationType));
      hoursByType.put(preparationType.code, storeHours);
      // Removing the per-type key after caching means a later updateData with fresh hours still
      // will not rebuild this type.
      weekHours.remove(key);
    }
  }

  public StoreHours getHours(FulfillmentType preparationType) {
    loadHours(preparationType);
    // Null when week_store_hours was never present for this type.
    return hoursByType.get(preparationType.code);
  }

  public boolean hasMenuHours() {
    return data.has("all_menu_hours");
  }

  public boolean isPrimaryTypePickup() {
    return !getPrimaryPreparationType().isDeliveryType();
  }

  public boolean hasScalingPrepAttributes() {
    return data.has("scaling_prep_attributes");
  }

  /**
   * Adds prep minutes only when the bag is non-empty and belongs to this store. Dollar interval
   * and threshold are multiplied by 100 before comparing with getAvailablePrice(). The larger of
   * the dollar and item interval counts is multiplied by duration_interval.
   */
  public int getScalingPrepTime(Bag bag) {
    int extraMinutes = 0;
    if (bag != null && bag.getStore() != null && bag.getStore().getId().equals(getId()) && bag.getTotalCount() != 0) {
      JSONObject attrs = data.optJSONObject("scaling_prep_attributes");
      if (attrs != null) {
        double dollarIntervalCents = attrs.optInt("dollar_interval", 0) * 100.0;
        double itemCountInterval = attrs.optInt("item_interval", 0) * 1.0;
        // Both intervals at 0 means scaling is off; the checks inside also stop division by zero
        // for whichever interval is 0.
        if (dollarIntervalCents != 0 || itemCountInterval != 0) {
          double dollarThresholdCents = attrs.optInt("dollar_threshold", 0) * 100.0;
          double itemCountThreshold = attrs.optInt("item_threshold", 0) * 1.0;
          // With dollar_interval 50, dollar_threshold 100 and an available price of 17000:
          // ceil(7000/5000) = 2. With item_interval 5, item_threshold 10 and 12 items: ceil(2/5) =
          // 1. The max is 2, so duration_interval 5 adds 10 minutes.
          int intervals = Math.max(
              dollarIntervalCents != 0 && bag.getAvailablePrice() > dollarThresholdCents ? (int) Math.ceil((bag.getAvailablePrice() - dollarThresholdCents) / dollarIntervalCents) : 0,
              itemCountInterval != 0 && bag.getAvailableCount() > itemCountThreshold ? (int) Math.ceil((bag.getAvailableCount() - itemCountThreshold) / itemCountInterval) : 0);
          if (intervals != 0) {
            extraMinutes = attrs.optInt("duration_interval") * intervals;
          }
        }
      }
    }
    return extraMinutes;
  }

  private double getDistanceTo(DeliveryAddress address) {
    return AppUtils.metersToMiles(
        AppUtils.distanceMeters(getLatitude(), getLongitude(), address.getLatitude(), address.getLongitude()));
  }

  public boolean allowsFreeDelivery() {
    return data.optBoolean("allows_free_delivery", true);
  }

  public String getSignUpDeliveryCredit() {
    return data.optString("sign_up_delivery_credit", null);
  }


  /**
   * Fetched as estimated time at store. Updated by calculations between server sync.
   */
  public Calendar getStoreTime() {
    // A Store built from a JSONObject keeps fetchedAt at 0, so its time is the parsed store_time,
    // not advanced.
    return storeTimeAt(data, fetchedAt);
  }

  public static String rawStoreTime(JSONObject storeObj) {
    return storeObj.optString("store_time");
  }

  public static Calendar parseStoreTime(JSONObject storeObj) {
    // Without store_time, the device's current time is used instead.
    return !storeObj.has("store_time") ? Calendar.getInstance() :
        DateTimeUtils.parseIsoDateTime(rawStoreTime(storeObj));
  }

  public static Calendar storeTimeAt(JSONObject storeObj, long fetchedAt) {
    Calendar storeTime = parseStoreTime(storeObj);
    if (fetchedAt > 0) {
      // Advances the parsed time by the time since fetch, for example +90000 ms when fetched 90
      // seconds ago. The difference is cast to int milliseconds.
      storeTime.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - fetchedAt));
    }
    return storeTime;
  }

  public int getRemoteDriverPickupPrepDuration() {
    return data.optInt("remote_driver_pickup_prep_duration", 0);
  }

  public int getTotalPrepTime(boolean considerBusy, Bag bag) {
    // Prep includes busy time and bag-size scaling, and then delivery time to the bag's address is
    // added.
    return addDeliveryTime(considerBusy, getPrepDuration(considerBusy) + getScalingPrepTime(bag), bag.getDeliveryAddress());
  }

  public int getPrepDuration(boolean considerBusy) {
    int prepDuration = data.optInt("default_prep_duration");
    // For example default_prep_duration 15 and additional_prep_duration 10 give 25 when
    // considerBusy is true and the store is busy, and 15 otherwise.
    return considerBusy && isBusyNow() ? prepDuration + data.optInt("additional_prep_duration") : prepDuration;
  }

  public int getDeliveryTimeTo(boolean considerBusy, DeliveryAddress address) {
    return addDeliveryTime(considerBusy, getPrepDuration(considerBusy), address);
  }

  public int getPrepTime(boolean considerBusy, Bag bag) {
    return getPrepDuration(considerBusy) + getScalingPrepTime(bag);
  }

  private int addDeliveryTime(boolean considerBusy, int prepDutation, DeliveryAddress address) {
    // When considering busy time, prep is raised to at least the remote driver pickup duration: 25
    // against 20 stays 25, and 15 against 20 becomes 20.
    int remotePrep = considerBusy ? Math.max(prepDutation, getRemoteDriverPickupPrepDuration()) : prepDutation;
    return remotePrep + getDeliveryTimeFor(address);
  }

  private int getMinDeliveryTime() {
    return data.optInt("min_delivery_time");
  }

  public int getDeliveryTimeFor(DeliveryAddress address) {
    // A null address adds only the base min_delivery_time, with no distance scaling.
    return getMinDeliveryTime() + (address != null ? getScalingDeliveryTime(address) : 0);
  }

  private int getMaxDeliveryTime() {
    return data.optInt("max_delivery_time");
  }

  public int getDeliveryTimeRange() {
    return getMaxDeliveryTime() - getMinDeliveryTime();
  }

  /**
   * Adds minute_increment for each started mile_interval beyond mile_threshold. With threshold 2,
   * interval 1 and 3.4 miles: ceil(1.4) = 2 intervals, times an increment of 5, gives 10 minutes.
   * A missing threshold defaults to Double.MAX_VALUE and adds nothing.
   */
  public int getScalingDeliveryTime(DeliveryAddress address) {
    int extraMinutes = 0;
    if (address != null) {
      JSONObject deliveryAttrs = data.optJSONObject("store_scaling_delivery_attributes");
      if (deliveryAttrs != null) {
        double mileInterval = deliveryAttrs.optDouble("mile_interval");
        if (mileInterval != 0) {
          double mile = getDistanceTo(address);
          double threshold = deliveryAttrs.optDouble("mile_threshold", Double.MAX_VALUE);
          if (!(mile <= threshold)) {
            int intervals = (int) Math.ceil((mile - threshold) / mileInterval);
            extraMinutes = intervals * deliveryAttrs.optInt("minute_increment");
          }
        }
      }
    }
    return extraMinutes;
  }

  /**
   * Uses the live customer location when it is known and the store has coordinates; otherwise it
   * uses the server "distance". The result is rounded to one decimal and never shown below 0.1.
   */
  public static double getDistanceToCustomer(JSONObject storeObj, AccountManager accountManager) {
    double distance;
    Location customerLoc = accountManager.getLocation();
    if (customerLoc != null && storeObj.has("latitude") && storeObj.has("longitude")) {
      distance = AppUtils.metersToMiles(
          AppUtils.distanceMeters(customerLoc.getLatitude(), customerLoc.getLongitude(),
              readLatitude(storeObj), readLongitude(storeObj)));
    } else {
      distance = readDistance(storeObj);
    }
    // Rounding 2.46 gives 2.5; 0.04 rounds to 0.0 and is raised to 0.1.
    return Math.max(AppUtils.roundTo(distance, 1), 0.1);
  }

  public static double readLatitude(JSONObject storeObj) {
    return storeObj.optDouble("latitude", 0.0);
  }

  public static double readLongitude(JSONObject storeObj) {
    return storeObj.optDouble("longitude", 0.0);
  }

  public static double readDistance(JSONObject storeObj) {
    return storeObj.optDouble("distance");
  }

  private static JSONArray getStoreHours(JSONObject store) {
    return store.optJSONArray("store_hours");
  }

  /**
   * Returns the first block in store_hours order whose time_close is at or after minuteAt, or null
   * past the last one. It expects store_hours to be present and sorted.
   */
  public static JSONObject getCurrentHoursBlock(JSONObject store, int minuteAt) {
    JSONArray hours = getStoreHours(store);
    for (int i = 0; i < hours.length(); i++) {
      JSONObject hoursBlock = hours.optJSONObject(i);
      if (hoursBlock.optInt("time_close") >= minuteAt) {
        return hoursBlock;
      }
    }
    return null;
  }

  public static boolean isNotAcceptingOrders(JSONObject storeObj) {
    return storeObj.optBoolean("not_accepting_orders", false);
  }

  public static boolean isClosedForOrders(JSONObject storeObj) {
    return isNotAcceptingOrders(storeObj);
  }

  public static boolean hasPickupType(JSONObject storeObj) {
    return hasPreparationType(storeObj, false);
  }

  public static boolean hasDeliveryType(JSONObject storeObj) {
    return hasPreparationType(storeObj, true);
  }

  /**
   * A missing type list counts as pickup only. DELIVERY, OA_DELIVERY and WHOLESALE are the
   * delivery types here, and any other code counts as pickup.
   */
  public static boolean hasPreparationType(JSONObject storeObj, boolean delivery) {
    boolean hasType = false;
    JSONArray preparationTypeIds = storeObj.optJSONArray("supported_preparation_types");
    if (preparationTypeIds == null) {
      return !delivery;
    }
    for (int i = 0; i < preparationTypeIds.length(); i++) {
      FulfillmentType preparationType = FulfillmentType.fromCode(preparationTypeIds.optInt(i));
      boolean isDeliveryType =
          (preparationType == FulfillmentType.DELIVERY ||
              preparationType == FulfillmentType.OA_DELIVERY ||
              preparationType == FulfillmentType.WHOLESALE);
      if ((delivery && isDeliveryType) || (!delivery && !isDeliveryType)) {
        hasType = true;
        break;
      }
    }
    return hasType;
  }

  public static boolean isFeatured(JSONObject storeObj) {
    return storeObj.optBoolean("featured");
  }

  public String getCaviarMerchantUrl() {
    return JsonUtils.getStringOrNull(data, "caviar_merchant_url");
  }

  public String getCaviarMerchantUrlText() {
    return JsonUtils.getStringOrNull(data, "caviar_merchant_url_text");
  }

  public enum StoreState {
    NOT_ACCEPTING_ORDERS("not_accepting_orders"),
    OPEN("open"),
    PRE_ORDER("pre_order"),
    CLOSED("closed");

    public String value;

    StoreState(String value) {
      this.value = value;
    }

    public boolean isAcceptingOrders() {
      // Only OPEN and PRE_ORDER accept orders.
      return this != NOT_ACCEPTING_ORDERS && this != CLOSED;
    }

    /**
     * Unrecognized or empty text maps to OPEN.
     */
    public static StoreState fromValue(String value) {
      StoreState[] states = StoreState.values();
      for (StoreState state : states) {
        if (state.value.equals(value)) {
          return state;
        }
      }
      return OPEN;
    }
  }

  /**
   * Builds the key under which a computed state is cached inside the store JSON, one key per
   * minute of week.
   */
  private static String getStoreStateMinuteKey(int minuteOfWeek) {
    return AppUtils.format("%s%d", "_store_state_minute_prefix_", minuteOfWeek);
  }

  /**
   * Computes the state once per minute key and stores it with its hours block in storeObj, so the
   * JSON grows by one entry per distinct minute queried. JSONException is swallowed, leaving the
   * key unset.
   */
  private static void ensureStoreState(String minuteOfWeekKey, JSONObject storeObj, int minuteOfWeek) {
    if (!storeObj.has(minuteOfWeekKey)) {
      try {
        JSONObject state = new JSONObject();
        JSONObject timeBlock = getCurrentHoursBlock(storeObj, minuteOfWeek);
        // Order of decisions: not accepting orders beats everything, then no remaining block means
        // CLOSED, then before time_open means PRE_ORDER, else OPEN. Minute 600 with a block from
        // 660 to 1200 gives PRE_ORDER.
        state.put("_store_state",
            (isClosedForOrders(storeObj) ? StoreState.NOT_ACCEPTING_ORDERS :
                (timeBlock == null || minuteOfWeek < timeBlock.optInt("time_open") ?
                    (timeBlock == null ? StoreState.CLOSED : StoreState.PRE_ORDER) : StoreState.OPEN)).value);
        // A null block is stored as a null value, so getStoreStateTimeBlock returns null for a
        // CLOSED minute.
        state.put("_store_state_time_block", timeBlock);
        storeObj.put(minuteOfWeekKey, state);
      } catch (JSONException ignored) {
      }
    }
  }

  private static JSONObject getStoreStateBlock(JSONObject storeObj, int minuteOfWeek) {
    String minuteOfWeekKey = getStoreStateMinuteKey(minuteOfWeek);
    Store.ensureStoreState(minuteOfWeekKey, storeObj, minuteOfWeek);
    return storeObj.optJSONObject(minuteOfWeekKey);
  }

  /**
   * If the state could not be stored, optJSONObject gives null for the block and this call fails
   * on it.
   */
  public static StoreState getStoreState(JSONObject storeObj, int minuteOfWeek) {
    JSONObject stateBlock = getStoreStateBlock(storeObj, minuteOfWeek);
    String state = stateBlock.optString("_store_state");
    return StoreState.fromValue(state);
  }

  public static JSONObject getStoreStateTimeBlock(JSONObject storeObj, int minuteOfWeek) {
    JSONObject stateBlock = getStoreStateBlock(storeObj, minuteOfWeek);
    return stateBlock.optJSONObject("_store_state_time_block");
  }
}
