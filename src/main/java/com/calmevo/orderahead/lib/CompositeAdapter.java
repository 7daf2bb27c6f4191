/*
 * Presents several SectionAdapters as one list, in which every section adds a header row followed
 * by its own rows. getAdapterPosition maps a flat position to a section and a local index, with -1
 * marking the header. getItem, getView, getItemId and isEnabled all route through that mapping.
 * View types stay apart because each section's types are shifted by the total type count of the
 * sections before it.
 */
package com.calmevo.orderahead.lib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class CompositeAdapter extends BaseAdapter {
	public static abstract class SectionAdapter extends BaseAdapter {
		public abstract View getHeaderView(View convertView, ViewGroup parent);

		public abstract int getHeaderViewType();

		public long getHeaderItemId() {
			return -1;
		}

		public abstract Object getHeaderItem();
	}

	public static class AdapterPosition {
		public AdapterPosition(SectionAdapter adapter, int position) {
			this.adapter = adapter;
			this.position = position;
		}

		public SectionAdapter adapter;
		public int position;
	}

	private final boolean showFirstHeader;
	private final SectionAdapter[] adapters;

	public CompositeAdapter(SectionAdapter[] adapters) {
		this(adapters, false);
	}

	public CompositeAdapter(SectionAdapter[] adapters, boolean showFirstHeader) {
		this.adapters = adapters;
		this.showFirstHeader = showFirstHeader;
	}

	public Object getItem(int position) {
		Object result = null;

		AdapterPosition itemPosition = getAdapterPosition(position);
		if (itemPosition != null) {
			if (itemPosition.position == -1) {
				result = itemPosition.adapter.getHeaderItem();
			} else {
				result = itemPosition.adapter.getItem(itemPosition.position);
			}
		}

		return result;
	}

	public int getCount() {
		int count = 0;
		// Each section adds one header row. Sections of 2 and 3 items give 3 + 4 = 7 rows, and an
		// empty section still shows its header.
		for (SectionAdapter adapter : adapters)
			count += 1 + adapter.getCount();

		return count;
	}

	public int getViewTypeCount() {
		int viewTypeCount = 0;
		for (SectionAdapter adapter : adapters) {
			viewTypeCount += adapter.getViewTypeCount();
		}
		// An adapter must report at least one view type, so an empty array of sections still
		// yields 1.
		if (viewTypeCount == 0) {
			viewTypeCount++;
		}
		return viewTypeCount;
	}

	public int getItemViewType(int position) {
		// A section's header type must stay below its own getViewTypeCount; otherwise, once the
		// offset is added, it collides with the first type of the next section.
		for (int i = 0, offset = 0; i < adapters.length; i++) {
			SectionAdapter adapter = adapters[i];
			int sectionCount = adapter.getCount() + 1;
			if (position == 0)
				return adapter.getHeaderViewType() + offset;
			if (position < sectionCount)
				return adapter.getItemViewType(position - 1) + offset;
			position -= sectionCount;
			offset += adapter.getViewTypeCount();
		}
		return -1;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Headers are never clickable, so areAllItemsEnabled returns false.
	 */
	public boolean isEnabled(int position) {
		AdapterPosition itemPosition = getAdapterPosition(position);
		return (itemPosition != null) && (itemPosition.position != -1);
	}

	/**
	 * With sections of 2 and 3 items, position 3 is not below the first section's size of 3, drops
	 * to 0 and becomes the second section's header, while position 5 becomes that section's row 1.
	 * Positions past the end return null.
	 */
	public AdapterPosition getAdapterPosition(int position) {
		for (int i = 0; i < adapters.length; i++) {
			SectionAdapter adapter = adapters[i];
			int sectionCount = adapter.getCount() + 1;

			if (position == 0)
				return new AdapterPosition(adapter, -1);
			if (position < sectionCount)
				return new AdapterPosition(adapter, position - 1);
			position -= sectionCount;
		}
		return null;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		if (showFirstHeader && position == 0) {
			result = adapters[0].getHeaderView(convertView, parent);
		} else {
			AdapterPosition itemPosition = getAdapterPosition(position);
			if (itemPosition != null) {
				if (itemPosition.position == -1) {
					result = itemPosition.adapter.getHeaderView(convertView, parent);
				} else {
					result = itemPosition.adapter.getView(itemPosition.position, convertView, parent);
				}
			}
		}

		return result;
	}

	public long getItemId(int position) {
		// A position that maps to no section falls back to the position itself as the id.
		long result = position;
		AdapterPosition itemPosition = getAdapterPosition(position);
		if (itemPosition != null) {
			if (itemPosition.position == -1) {
				result = itemPosition.adapter.getHeaderItemId();
			} else {
				result = itemPosition.adapter.getItemId(itemPosition.position);
			}
		}

		return result;
	}
}
