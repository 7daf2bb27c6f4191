/*
 * Represents a bag group as a JSON-backed API request, reusing the data field and save() from
 * JsonApiRequest. Most instance getters delegate to static read helpers that take any JSON object
 * and fall back to defaults for missing fields, so raw response objects can be read the same way.
 * updateFrom copies the account's identity into the data and then saves. isValid accepts a
 * response only if it is newer than the local copy.
 */
package com.calmevo.orderahead.model;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.DateTimeUtils;

import java.util.Calendar;

public class BagGroup extends JsonApiRequest<BagGroup> {
	@Override
	public String getUrl() {
		return ApiUrls.bagsUrl(this);
	}
	
	@Override
	protected boolean isValid(JsonObjectWrapper res) {
		// A response passes when there is no local updated_at or when its own is strictly later;
		// an equal timestamp fails.
		return !data.has("updated_at") || readUpdatedAt(res).compareTo(readUpdatedAt(data)) > 0;
	}
	
	/**
	 * With updated_at removed, isValid accepts the next response whatever its timestamp.
	 */
	protected void clearUpdatedAt() {
		data.remove("updated_at");
	}
	
	public boolean isEditable() {
		return readEditable(data);
	}
	
	public void setEditable(boolean editable) {
		data.putBoolean("editable", editable);
	}
	
	public boolean hasBagGroupId() {
		return data.has("bag_group_id");
	}
	
	protected void clearBagGroupId() {
		data.remove("bag_group_id");
	}
	
	protected String getBagGroupId() {
		return data.getString("bag_group_id");
	}
	
	public boolean hasUserName() {
		return data.hasValue("user_name");
	}
	
	public void clearUserId() {
		data.remove("user_id");
	}
	
	public void setUserId(String id) {
		data.putString("user_id", id);
	}
	
	public String getUserId() {
		return data.getString("user_id");
	}
	
	public boolean hasUserId() {
		return data.hasValue("user_id");
	}
	
	public org.jdeferred.Promise<BagGroup, Exception, Number> updateFrom(AccountManager acct) {
		// The name is set only when the account has a first name, so otherwise any earlier
		// user_name is kept, while user_id is overwritten every time.
		if(acct.hasFirstName()) {
			setUserName(acct.getFullName());
		}
		setUserId(acct.getUserId());
		
		return save();
	}
	
	public void setUserName(String name) {
		data.putString("user_name", name);
	}
	
	public String getUserName() {
		return readUserName(data);
	}
	
	public static JsonArrayWrapper findBagItems(JsonObjectWrapper data) {
		return data.getArray("bag_items");
	}
	
	public JsonArrayWrapper getBagItems() {
		return findBagItems(data);
	}
	
	public static String readUserId(JsonObjectWrapper data) {
		// Returns "-1" when user_id is absent; readId does the same for id.
		return data.getStringOr("user_id", "-1");
	}
	
	public static String readId(JsonObjectWrapper data) {
		return data.getStringOr("id", "-1");
	}
	
	public static boolean readEditable(JsonObjectWrapper data) {
		// A missing editable flag counts as editable.
		return data.getBooleanOr("editable", true);
	}
	
	public static String readUserName(JsonObjectWrapper data) {
		// A missing user name falls back to the localized your_friend string.
		return data.getStringOr("user_name", AppServices.getStringById(R.string.your_friend));
	}
	
	public static Calendar readUpdatedAt(JsonObjectWrapper data) {
		return DateTimeUtils.parseDateTime(data.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
	}
}
