package com.calmevo.orderahead;

import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;

/**
 * Keeps the recently searched delivery addresses of the store search.
 */
public class StoreAddressSearchProvider extends SearchRecentSuggestionsProvider {

	/**
	 * Stores recent addresses under the authority below; that authority must match the provider's
	 * manifest declaration.
	 */
	public StoreAddressSearchProvider() {
		setupSuggestions(getAuthority(), DATABASE_MODE_QUERIES);
	}

	/**
	 * @return the content provider authority (package name plus the class simple name)
	 */
	public static String getAuthority() {
		return OrderAheadApp.getAppContext().getPackageName() + "."
				+ StoreAddressSearchProvider.class.getSimpleName();
	}

	/**
	 * Returns the content uri that recent addresses are inserted into.
	 */
	public static Uri getContentUri() {
		return Uri.parse("content://" + getAuthority() + "/suggestions");
	}
}
