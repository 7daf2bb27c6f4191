/*
 * Holds a delivery address as a JSON object that is the only store for its fields. It is filled
 * from an Android geocoder Address, from server JSON or from a Parcel, and it is sent to the
 * server to be saved or deleted. A missing id reads as "-1", which makes isNew true and picks
 * request method 1 instead of 2 on save. The valid flag is cleared when fields come from a
 * geocoder Address and set again when a text setter writes through putValue. The cached
 * AddressType is worked out lazily and recomputed after setName clears it.
 */
package com.calmevo.orderahead.model;

import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.ApiRequest;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.JsonUtils;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.lib.StateAbbreviations;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryAddress implements Parcelable {
	/**
	 * Rebuilds from the JSON text written by writeToParcel; the type cache and valid flag are not
	 * parcelled, so a restored address starts valid and works out its type again.
	 */
	public static final Parcelable.Creator<DeliveryAddress> CREATOR = new Parcelable.Creator<DeliveryAddress>() {
		@Override
		public DeliveryAddress createFromParcel(Parcel in) {
			return new DeliveryAddress(in);
		}

		@Override
		public DeliveryAddress[] newArray(int size) {
			return new DeliveryAddress[size];
		}
	};

	/**
	 * Getters read with opt methods, so absent keys give empty strings, false or NaN rather than
	 * throwing.
	 */
	private JSONObject data;
	private DeliveryAddress.AddressType type;
	/**
	 * False after a geocoder Address fills fields; true again once a text setter writes through
	 * putValue.
	 */
	private volatile boolean valid = true;

	public DeliveryAddress(Address android) {
		this.data = new JSONObject();
		this.setFromAddress(android);
	}

	private DeliveryAddress(Parcel in) {
		this.data = AppUtils.parseJsonObject(in.readString());
	}

	/**
	 * Server JSON may carry the id as delivery_address_id; it is moved to id so getId and isNew
	 * see it, unless id is already present. The passed object is kept and changed in place.
	 */
	public DeliveryAddress(JSONObject data) {
		if (data.has("delivery_address_id") && !data.has("id")) {
			try {
				data.put("id", data.optInt("delivery_address_id"));
				data.remove("delivery_address_id");
			} catch (JSONException ignored) {

			}
		}
		this.data = data;
	}

	public static boolean hasThoroughfare(Address android) {
		return android.getThoroughfare() != null;
	}

	public void setFromAddress(Address android) {
		try {
			AppUtils.debugLog(this, android.toString());
			// The first address line is used only when the geocoder found a thoroughfare;
			// otherwise the street is blanked, so hasAddress fails.
			this.data.put("address", android.getThoroughfare() != null ? android.getAddressLine(0) : "");
			this.data.put("city", AppUtils.nullToEmpty(android.getLocality()));
			this.data.put("state", StateAbbreviations.toStateCode(AppUtils.nullToEmpty(android.getAdminArea())));
			this.data.put("zip_code", AppUtils.nullToEmpty(android.getPostalCode()));
			this.data.put("latitude", android.getLatitude());
			this.data.put("longitude", android.getLongitude());
		} catch (JSONException ignored) {

		}
		// Any geocoder fill marks the address not valid until a text setter writes through
		// putValue.
		setValid(false);
	}

	/**
	 * Only the coordinates change and the text fields are kept, but the address is still marked
	 * not valid.
	 */
	public void setLocation(Address android) {
		try {
			this.data.put("latitude", android.getLatitude());
			this.data.put("longitude", android.getLongitude());
		} catch (JSONException ignored) {

		}
		setValid(false);
	}

	public DeliveryAddress() {
		this(new JSONObject());
	}

	/**
	 * Two addresses without a server id are never the same, even with equal fields; otherwise the
	 * ids are compared as strings.
	 */
	public boolean isSameAddress(DeliveryAddress other) {
		return !this.isNew() && !other.isNew() && other.getId().equals(this.getId());
	}

	/**
	 * Deep copy made by re-parsing the JSON text, so edits to the copy leave this address alone; a
	 * parse failure yields an empty address.
	 */
	@Override
	public Object clone() {
		DeliveryAddress a;
		try {
			JSONObject dataCopy = JSONObjectInstrumentation.init(data.toString());
			a = new DeliveryAddress(dataCopy);
		} catch (JSONException ignored) {
			a = new DeliveryAddress(new JSONObject());
		}
		return a;
	}

	/**
	 * 1 when there is no server id yet, 2 otherwise; passed to ApiRequest as its method argument.
	 */
	private int requestMethod() {
		return this.isNew() ? 1 : 2;
	}

	/**
	 * Unsaved addresses are RECENT; saved ones are WORK when the name contains "work" or
	 * "business" in any letter case, such as "Office Work", and HOME otherwise.
	 */
	private void resolveType() {
		if (!this.isSaved()) {
			this.type = AddressType.RECENT;
		} else if (this.getName() != null && (this.getName().matches("(?i).*work.*")
				|| this.getName().matches("(?i).*business.*"))) {
			this.type = AddressType.WORK;
		} else {
			this.type = AddressType.HOME;
		}
	}

	private void clearType() {
		this.type = null;
	}

	/**
	 * The type is cached; only setName clears it, so a type read before a save keeps its value
	 * after setSaved.
	 */
	private void ensureType() {
		if (type == null) {
			resolveType();
		}
	}

	public AddressType getType() {
		ensureType();
		return this.type;
	}

	public int getIconRes() {
		return getType().iconRes;
	}

	public Location toLocation() {
		return AppUtils.createLocation("oa_delivery_address", this.getLatitude(), this.getLongitude());
	}

	/**
	 * Sends every field as a delivery_address[...] form parameter, with saved forced to true, to
	 * the URL built for this address. The local saved flag is set only when the response's success
	 * is true, and a request failure reports false with a null response.
	 */
	public void saveAddress(final ResultCallback callback) {
		ApiRequest.ApiCallback addressCallback = new com.calmevo.orderahead.lib.ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiRequest request, JSONObject response) {
				boolean successful = response.optBoolean("success");
				if (successful) {
					DeliveryAddress.this.setSaved(true);
				}
				callback.onResult(successful, response);
			}

			@Override
			public void onFailure(ApiRequest request) {
				callback.onResult(false, null);
			}
		};

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("delivery_address[address]", getAddress()));
		params.add(new BasicNameValuePair("delivery_address[city]", getCity()));
		params.add(new BasicNameValuePair("delivery_address[zip_code]", getZipCode()));
		params.add(new BasicNameValuePair("delivery_address[state]", getState()));
		// A missing coordinate is sent as the text NaN.
		params.add(new BasicNameValuePair("delivery_address[latitude]", "" + getLatitude()));
		params.add(new BasicNameValuePair("delivery_address[longitude]", "" + getLongitude()));
		params.add(new BasicNameValuePair("delivery_address[instructions]", getInstructions()));
		params.add(new BasicNameValuePair("delivery_address[name]", getName()));
		params.add(new BasicNameValuePair("delivery_address[saved]", "true"));

		ApiRequest sr = new ApiRequest(ApiUrls.deliveryAddressUrl(OrderAheadApp
				.getInstance().getSessionManager(), this), this.requestMethod(), params,
				addressCallback, 180000L);
		sr.execute();
	}

	/**
	 * Uses method 3 with no parameters and leaves local data unchanged; the callback gets the
	 * response's success flag, or false and null on failure.
	 */
	public void deleteAddress(final ResultCallback callback) {
		ApiRequest.ApiCallback address = new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiRequest request, JSONObject response) {
				callback.onResult(response.optBoolean("success"), response);
			}

			@Override
			public void onFailure(ApiRequest request) {
				callback.onResult(false, null);
			}
		};

		ApiRequest sr = new ApiRequest(ApiUrls.deliveryAddressUrl(OrderAheadApp
				.getInstance().getSessionManager(), this), 3,
				null, address, 180000L);

		sr.execute();
	}

	private void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * "-1" marks an address with no server id.
	 */
	public String getId() {
		return this.data.optString("id", "-1");
	}

	public boolean isNew() {
		return this.getId().equals("-1");
	}

	/**
	 * Writes only when the current value is empty or differs, so setting an unchanged non-empty
	 * value leaves valid as it is.
	 */
	public void setAddress(String address) {
		if (this.getAddress().length() == 0 || !this.getAddress().equals(address)) {
			this.putValue("address", address);
		}
	}

	public void setCity(String city) {
		if (this.getCity().length() == 0 || !this.getCity().equals(city)) {
			this.putValue("city", city);
		}
	}

	public void setState(String state) {
		if (this.getState().length() == 0 || !this.getState().equals(state)) {
			this.putValue("state", state);
		}
	}

	public void setZipCode(String zipCode) {
		if (this.getZipCode().length() == 0 || !this.getZipCode().equals(zipCode)) {
			this.putValue("zip_code", zipCode);
		}
	}

	private void setSaved(boolean saved) {
		try {
			this.data.put("saved", saved);
		} catch (JSONException ignored) {

		}
	}

	public void setName(String name) {
		try {
			this.data.put("name", name);
			this.clearType();
		} catch (JSONException ignored) {

		}
	}

	public void setInstructions(String instructions) {
		try {
			this.data.put("instructions", instructions);
		} catch (JSONException ignored) {

		}
	}

	/**
	 * Marks the address valid before writing, so each text setter that passes its check sets valid
	 * to true.
	 */
	private void putValue(String key, String value) {
		this.setValid(true);

		try {
			this.data.put(key, value);
		} catch (JSONException ignored) {

		}
	}

	public String getName() {
		return JsonUtils.getStringOrNull(this.data, "name");
	}

	/**
	 * Falls back to the formatted address text when the name is null or empty.
	 */
	public String getDisplayName() {
		return this.getName() != null && this.getName().length() > 0 ? this.getName() : this.toString();
	}

	public String getAddress() {
		return this.data.optString("address");
	}

	public boolean isSaved() {
		return this.data.optBoolean("saved");
	}

	public String getCity() {
		return this.data.optString("city");
	}

	public String getState() {
		return this.data.optString("state");
	}

	public String getZipCode() {
		return this.data.optString("zip_code");
	}

	public String getCityStateZip() {
		return this.getCity() + ", " + this.getState() + " " + this.getZipCode();
	}

	/**
	 * org.json's optDouble gives NaN for a missing key.
	 */
	public double getLongitude() {
		return this.data.optDouble("longitude");
	}

	public double getLatitude() {
		return this.data.optDouble("latitude");
	}

	public String getInstructions() {
		return JsonUtils.getStringOrNull(this.data, "instructions");
	}

	public boolean hasCoordinates() {
		return this.data.has("latitude") && this.data.has("longitude");
	}

	/**
	 * Needs a non-empty address, city and zip plus a state of exactly two characters, e.g. "CA"
	 * passes and "Calif" fails.
	 */
	public boolean isComplete() {
		return this.hasAddress() && this.hasCity() && this.hasValidState() && this.hasZipCode();
	}

	public boolean hasValidState() {
		return AppUtils.isNotEmpty(this.getState()) && this.getState().length() == 2;
	}

	public boolean hasCity() {
		return AppUtils.isNotEmpty(this.getCity());
	}

	public boolean hasAddress() {
		return AppUtils.isNotEmpty(this.getAddress());
	}

	public boolean hasZipCode() {
		return AppUtils.isNotEmpty(this.getZipCode());
	}

	public boolean isValid() {
		return this.valid;
	}

	@Override
	public String toString() {
		// Gives "city, state zip", prefixed by the street and a comma only when the street is
		// non-empty.
		String last = AppUtils.format("%s, %s %s", this.getCity(), this.getState(), this.getZipCode());
		return this.getAddress().length() > 0 ? AppUtils.format("%s, %s", this.getAddress(), last) : last;
	}

	/**
	 * Returns a separate object by re-parsing, or an empty object if parsing fails.
	 */
	public JSONObject copyJson() {
		try {
			JSONObject dataCopy = JSONObjectInstrumentation.init(this.data.toString());
			return dataCopy;
		} catch (JSONException ignored) {

		}	return new JSONObject();
	}

	/**
	 * Builds the request form of the address; instructions and name are added only when non-empty.
	 */
	public JsonObjectWrapper toJsonWrapper() {
		JsonObjectWrapper addressJson = new JsonObjectWrapper();

		addressJson.putString("address", this.getAddress());
		addressJson.putString("city", this.getCity());
		addressJson.putString("state", this.getState());
		addressJson.putString("zip_code", this.getZipCode());
		if (AppUtils.isNotEmpty(this.getInstructions())) {
			addressJson.putString("instructions", this.getInstructions());
		}
		// Coordinates of exactly 0.0 are treated as unknown and left out. A missing value reads as
		// NaN and is left out too.
		if (this.getLatitude() != 0.0D && !Double.isNaN(this.getLatitude())) {
			addressJson.putNumber("latitude", this.getLatitude());
		}
		if (this.getLongitude() != 0.0D && !Double.isNaN(this.getLongitude())) {
			addressJson.putNumber("longitude", this.getLongitude());
		}
		if (AppUtils.isNotEmpty(this.getName())) {
			addressJson.putString("name", this.getName());
		}
		return addressJson;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the JSON text is written, which matches what the private Parcel constructor reads.
		dest.writeString(this.data.toString());
	}

	/**
	 * Each type carries the drawable shown for it through getIconRes.
	 */
	public enum AddressType {
		HOME(R.drawable.ic_addressfield_home),
		WORK(R.drawable.ic_addressfield_work),
		RECENT(R.drawable.ic_addressfield_recent);

		private int iconRes;

		AddressType(int res) {
			this.iconRes = res;
		}
	}

}
