/*
 * Shows the items of a PagedDataSource one page at a time, up to maxPages pages, plus one trailing
 * row while more data may follow. updateCount either reveals a page the source has already loaded
 * or asks the source to load one. expandPageLimit raises the cap by one page and then refreshes.
 */
package com.calmevo.orderahead.lib;

import android.widget.BaseAdapter;

public abstract class PagedAdapter extends BaseAdapter {
	protected final PagedDataSource dataSource;

	private int shownPages;
	private int maxPages;

	public PagedAdapter(PagedDataSource dataSource) {
		this.dataSource = dataSource;
		reset();
	}

	public PagedDataSource getDataSource() {
		return dataSource;
	}

	public void reset() {
		maxPages = 1;
		shownPages = 0;
		// With force set, reset notifies only when the source has already reached its end.
		updateCount(true);
	}

	public void updateCount(boolean force) {
		boolean shouldNotify = dataSource.isEndReached();
		if (shownPages < maxPages) {
			if (dataSource.getPagesLoaded() > shownPages) {
				showNextPage();
				if (!force)
					shouldNotify = true;
			} else {
				dataSource.loadNextPage();
			}
		}

		if (shouldNotify)
			notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With a page size of 20, two pages shown and 35 items loaded, the count is min(40, 35) =
		// 35. One row is added while the end is not reached or loaded pages are still hidden, and
		// no items gives 0 with no extra row.
		int pageItemCount = getPageItemCount();

		if (pageItemCount != 0) {
			int itemCount = getPageItemCount();

			if (!dataSource.isEndReached() || shownPages < dataSource.getPagesLoaded()) {
				itemCount++;
			}

			return itemCount;
		} else {
			return 0;
		}
	}

	public void refresh() {
		updateCount(false);
	}

	protected void showNextPage() {
		shownPages++;
		dataSource.revealNextItem();
	}

	protected void expandPageLimit() {
		if (maxPages < shownPages + 1) {
			maxPages++;
		}
		refresh();
	}

	protected int getPageItemCount() {
		return Math.min(dataSource.getOffsetForPage(shownPages), dataSource.getItemCount());
	}
}
