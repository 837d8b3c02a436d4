/*
 * Maps a flat list position to a section and a row within it, so subclasses supply only the
 * section and row counts, the row views and the row items. getCount adds up the rows of all
 * sections. getItem and getView find a position by walking the sections from the first, so the
 * cost of each call grows with the number of sections. getItemId is left to subclasses.
 */
package com.hb.coffee.customviews.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter built from sections of rows: list positions run through the rows of section 0,
 * then section 1, and so on. Subclasses draw any section headers inside their row views.
 */
public abstract class SectionAdapter extends BaseAdapter {

	public abstract int numberOfSections();

	public abstract int numberOfRows(int section);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	public abstract Object getRowItem(int section, int row);

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < numberOfSections(); section++) {
			count += numberOfRows(section);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] sectionAndRow = getSectionAndRow(position);
		return getRowItem(sectionAndRow[0], sectionAndRow[1]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] sectionAndRow = getSectionAndRow(position);
		return getRowView(sectionAndRow[0], sectionAndRow[1], convertView, parent);
	}

	/** {section, row} of a list position. */
	private int[] getSectionAndRow(int position) {
		// Example: with sections of 3 and 2 rows, position 4 passes section 0 (4 - 3 = 1) and
		// returns {1, 1}; position 5 runs past the last section and throws. Sections with 0 rows
		// are skipped.
		int row = position;
		for (int section = 0; section < numberOfSections(); section++) {
			int rows = numberOfRows(section);
			if (row < rows) {
				return new int[] { section, row };
			}
			row -= rows;
		}
		throw new IndexOutOfBoundsException("No row at position " + position);
	}
}
