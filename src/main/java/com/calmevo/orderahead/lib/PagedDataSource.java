/*
 * Fetches a paged JSON list one page at a time and appends each page's items to a single array.
 * Only one ApiRequest runs at a time, pages are numbered from 1, and a page shorter than pageSize
 * marks the end. A PageListener checks each reply, extracts its items, and hears about loaded
 * pages, rejected pages and failed requests. With a positive prefetchCount, each successful load
 * can start the next one ahead of what has been revealed.
 */
package com.calmevo.orderahead.lib;

import org.json.JSONArray;
import org.json.JSONObject;

public class PagedDataSource {
	public static abstract class PageUrlBuilder {
		public abstract String buildUrl(int page);
	}

	public static interface PageListener {
		void onReset();
		void onPageLoaded(JSONObject result);
		void onPageFailed(JSONObject result);
		boolean isPageValid(JSONObject result);
		JSONArray extractItems(JSONObject result);
	}

	private final int prefetchCount;
	private final PageUrlBuilder urlBuilder;

	private PageListener listener;
	private ApiRequest pendingRequest;

	protected JSONArray items;
	protected int pagesLoaded;
	private final int pageSize;
	protected int itemsShown;
	private boolean endReached = false;
	private long lastLoadTime = 0;

	public PagedDataSource(PageUrlBuilder urlBuilder, PageListener listener,
			int pageSize, int prefetchCount) {
		this.urlBuilder = urlBuilder;
		this.listener = listener;
		this.prefetchCount = prefetchCount;
		this.pageSize = pageSize;
		reset();
	}

	public boolean isEndReached() {
		return endReached;
	}

	private int getPrefetchLimit() {
		return itemsShown + prefetchCount;
	}

	public int getPagesLoaded() {
		return pagesLoaded;
	}

	public void refresh() {
		reset();
		loadNextPage();
	}

	public void revealNextItem() {
		// itemsShown never passes pagesLoaded here, and each step may trigger a prefetch.
		if (itemsShown < pagesLoaded) {
			itemsShown++;
			loadMoreIfNeeded();
		}
	}

	protected void appendItems(JSONArray items) {
		AppUtils.appendAll(this.items, items);
	}

	public void loadNextPage() {
		if (pendingRequest == null) {
			ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {
				public void onSuccess(ApiRequest request, JSONObject result) {
					// pendingRequest is cleared first so that the prefetch at the end of this
					// method can start the next page.
					pendingRequest = null;
					if (listener.isPageValid(result)) {
						pagesLoaded++;
						AppUtils.debugLogFormatted(this, "loaded page: %d", pagesLoaded);
						lastLoadTime = System.currentTimeMillis();

						JSONArray items = listener.extractItems(result);
						appendItems(items);

						updateEndReached(items);
						listener.onPageLoaded(result);

						if (hasPrefetch()) {
							loadMoreIfNeeded();
						}
					} else {
						listener.onPageFailed(result);
					}
				}

				@Override
				public void onFailure(ApiRequest request) {
					pendingRequest = null;
					listener.onReset();
				}
			};

			String url = urlBuilder.buildUrl(pagesLoaded + 1);
			AppUtils.debugLogFormatted(this, "Loading items: %s", url);
			// Requests are GETs with a timeout of 300000 ms, which is five minutes.
			pendingRequest = (ApiRequest)new ApiRequest(url, 0, null, callback, 300000L).execute(new Object[0]);
		}
	}

	private void loadMoreIfNeeded() {
		// With prefetchCount 2 and itemsShown 1, pages keep loading until pagesLoaded reaches 3 or
		// the end is reached.
		if (!endReached && pagesLoaded < getPrefetchLimit()) {
			loadNextPage();
		}
	}

	private boolean hasPrefetch() {
		return prefetchCount > 0;
	}

	private void updateEndReached(JSONArray items) {
		// With pageSize 20, a page of 12 items ends the list. A last page of exactly 20 items
		// needs one more request, which returns fewer.
		if (items.length() < pageSize) {
			endReached = true;
		}
	}

	public int getItemCount() {
		return items.length();
	}

	public int getPageSize() {
		return pageSize;
	}

	public long getLastLoadTime() {
		return lastLoadTime;
	}

	public JSONObject getItem(int i) {
		return items.optJSONObject(i);
	}

	protected int getOffsetForPage(int numPages) {
		return getPageSize() * numPages;
	}

	public void reset() {
		pagesLoaded = 0;
		itemsShown = 0;
		endReached = false;
		items = new JSONArray();
		// The pending request is cancelled, and ApiRequest's cancel path only stops its timer, so
		// this source's callback is not called for it.
		if (pendingRequest != null) {
			pendingRequest.cancel(true);
			pendingRequest = null;
		}
	}
}
