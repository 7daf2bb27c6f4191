/*
 * Wraps one announcement record held as JSON and reads each field from it on demand, with defaults
 * where a field may be absent. The setters write back into the same JSON, and getHexColor also
 * rewrites the stored color in place. The image is fetched separately: loadImage requests a bitmap
 * from the loader returned by ResultChecks.ion(), BitmapLoadCallback stores the result in the
 * image field, and getImage then returns it.
 */
package com.calmevo.orderahead.model;

import android.graphics.Bitmap;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.lib.ResultChecks;

import java.util.Calendar;

public class Announcement {
	public enum AnnouncementType {
		BANNER,
		INTERSTITIAL;
		
		/**
		 * Only 1 maps to INTERSTITIAL; 0 and any other value fall back to BANNER, so 2 also gives
		 * BANNER.
		 */
		public static AnnouncementType fromValue(int value) {
			switch(value) {
				case 1:
					return INTERSTITIAL;
				case 0:
				default:
					return BANNER;
			}
		}
	}
	
	private final JsonObjectWrapper data;
	/**
	 * Package-visible so BitmapLoadCallback can set it; it stays null until loadImage succeeds.
	 */
	Bitmap image;
	
	public Announcement(JsonObjectWrapper data) {
		this.data = data;
	}
	
	public int getId() {
		return data.getInt("id");
	}
	
	public AnnouncementType getType() {
		return AnnouncementType.fromValue(data.getInt("announcement_type"));
	}
	
	public String getImageUrl() {
		return data.getString("image_url");
	}
	
	public String getTitle() {
		return data.getString("title");
	}
	
	public String getContent() {
		return data.getString("content");
	}
	
	public void setContent(String content) {
		data.putString("content", content);
	}
	
	public void setExternalUrl(String content) {
		data.putString("external_url", content);
	}
	
	public String getUpdatedAt() {
		// Without updated_at the current time is formatted instead, so the result changes from one
		// call to the next.
		return data.hasValue("updated_at") ? data.getString("updated_at") : DateTimeUtils.formatCalendar(Calendar.getInstance(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
	}
	
	public String getActionText() {
	  return data.hasValue("action_text") ? data.getString("action_text") : AppServices.getStringById(R.string.okay);
  }
	
	public String getExternalUrl() {
		return data.getString("external_url");
	}
	
	public String getHexColor() {
		String color = data.getString("hex_color");
		// Adds a leading '#' and stores it back, so 'ff8800' becomes '#ff8800' and later calls
		// find it already prefixed.
		if(color != null && color.charAt(0) != '#') {
			color = '#' + color;
			data.putString("hex_color", color);
		}
		
		return color;
	}
	
	public boolean isPersistent() {
		return data.getBoolean("persistent");
	}

	public Bitmap getImage() {
		return image;
	}
	
	public static JsonArrayWrapper getAnnouncements(JsonObjectWrapper resp) {
		return resp.getArray("announcements");
	}

	// Loads the image as a bitmap when there is one; the callback reports whether it succeeded
	public void loadImage(final ResultCallback<Announcement> callback) {
		// Without an image URL the callback reports success at once and image stays null.
		if (getImageUrl() != null) {
			(ResultChecks.ion().load(getImageUrl()))
					.asBitmap().setCallback(BitmapLoadCallback.create(this, callback));
		} else {
			callback.onResult(true, this);
		}
	}
}
