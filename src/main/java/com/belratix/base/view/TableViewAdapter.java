/*
 * Flattens sections into list positions for ListView. Every count, position lookup and view type
 * is worked out again from getSections, getRows and showHeaderForEmptySection on each call, with
 * nothing cached, so a lookup takes time in proportion to the section count. Subclasses supply the
 * counts and views; reloadData tells the list that they changed.
 */
package com.belratix.base.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A ListView adapter built from sections: each section is a header followed by its rows. A section
 * without rows shows its header only when showHeaderForEmptySection says so. Headers and rows of
 * each section have their own view type, so a recycled view handed back is always one the same
 * part of the same section made.
 */
public abstract class TableViewAdapter extends BaseAdapter {

	protected abstract int getSections();

	protected abstract int getRows(int section);

	protected abstract View getHeader(int section, View convertView, ViewGroup parent);

	protected boolean showHeaderForEmptySection(int section) {
		return false;
	}

	protected abstract View getView(int section, int row, View convertView, ViewGroup parent);

	public void reloadData() {
		notifyDataSetChanged();
	}

	private boolean hasHeader(int section) {
		// Used by both getCount and locate, so the two agree only while the subclass answers the
		// same way each time.
		return getRows(section) > 0 || showHeaderForEmptySection(section);
	}

	/** The section and row at a list position; row -1 is the section's header. */
	private int[] locate(int position) {
		// Example with rows 2, 0, 1 and no empty headers: position 0 is header 0, 1 and 2 are its
		// rows, 3 is header 2, 4 is its row 0, and 5 runs off the end and throws.
		int sections = getSections();
		for (int section = 0; section < sections; section++) {
			if (hasHeader(section)) {
				if (position == 0) {
					return new int[] { section, -1 };
				}
				position--;
			}
			int rows = getRows(section);
			if (position < rows) {
				return new int[] { section, position };
			}
			position -= rows;
		}
		throw new IndexOutOfBoundsException();
	}

	public int getCount() {
		int count = 0;
		int sections = getSections();
		for (int section = 0; section < sections; section++) {
			count += (hasHeader(section) ? 1 : 0) + getRows(section);
		}
		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types per section, one for the header and one for rows; ListView reads this count
		// when the adapter is set, so the section count must not grow while the adapter is in use.
		return 2 * getSections();
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		// Example: section 3's header is type 6 and its rows are type 7.
		return 2 * at[0] + (at[1] < 0 ? 0 : 1);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		View view = at[1] < 0 ? getHeader(at[0], convertView, parent) : getView(at[0], at[1], convertView, parent);
		// Sections the subclass does not draw still need a view in the list.
		return view != null ? view : new View(parent.getContext());
	}
}
