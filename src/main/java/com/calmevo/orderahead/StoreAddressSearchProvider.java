package com.calmevo.orderahead;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ProviderInfo;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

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
	 * Every recent-suggestions provider of an app opens the same database file, so the addresses
	 * are kept in a file of their own; otherwise they would be offered as store queries too.
	 */
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(new ContextWrapper(context) {
			@Override
			public File getDatabasePath(String name) {
				return super.getDatabasePath("address_" + name);
			}

			@Override
			public SQLiteDatabase openOrCreateDatabase(String name, int mode,
					SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
				return super.openOrCreateDatabase("address_" + name, mode, factory, errorHandler);
			}
		}, info);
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
