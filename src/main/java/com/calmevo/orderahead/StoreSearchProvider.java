package com.calmevo.orderahead;

import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;

/**
 * Provides recent search suggestions for store search.
 */
public class StoreSearchProvider extends SearchRecentSuggestionsProvider {

	/**
	 * Stores recent queries under the authority below; that authority must match the provider's
	 * manifest declaration.
	 */
	public StoreSearchProvider() {
		setupSuggestions(getAuthority(), DATABASE_MODE_QUERIES);
	}

	/**
	 * @return the content provider authority
	 */
	public static String getAuthority() {
		// The authority is the package name plus the class simple name, so renaming the class
		// changes the authority.
		return OrderAheadApp.getAppContext().getPackageName() + "." + getSuffix();
	}

	/**
	 * @return the authority suffix
	 */
	protected static String getSuffix() {
		return StoreSearchProvider.class.getSimpleName();
	}

	/**
	 * Returns the content uri which can be used to query suggestions.
	 */
	public static Uri getSuggestionsUri() {
		// Suggestion queries are capped at 50 results.
		return Uri.parse("content://" + getAuthority()
				+ "/search_suggest_query?limit=50");
	}
}
