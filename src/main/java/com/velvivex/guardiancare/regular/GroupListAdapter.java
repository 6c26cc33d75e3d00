/*
 * Presents a list of sections as one flat adapter list in which each section is a header row
 * followed by its rows. Subclasses supply the section and row counts, and getCount and
 * getGroupIndexByIndex turn those counts into flat positions and back.
 */
package com.velvivex.guardiancare.regular;

import android.widget.BaseAdapter;

public abstract class GroupListAdapter extends BaseAdapter {
	public static class GroupIndex {
		int section;
		int index;

		public GroupIndex(int s, int i) {
			section = s;
			index = i;
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		int nSections = numOfSections();
		for (int i = 0; i < nSections; ++i) {
			count += numOfRowsInSection(i);
		}
		return count + nSections;
	}

	abstract int numOfSections();
	abstract int numOfRowsInSection(int index);

	/**
	 * Returns index -1 for a header and null past the end.
	 */
	public GroupIndex getGroupIndexByIndex(int index) {
		int secIndex = 0;
		int sum = 0;
		int nSections = numOfSections();
		for (int i = 0; i < nSections; ++i) {
			if (index == sum) {
				return new GroupIndex(secIndex, -1);
			}
			int rows = numOfRowsInSection(secIndex);
			// For sections of 2 and 3 rows, position 5 finds sum 3 and tmp 7, giving section 1,
			// row 1.
			int tmp = sum + 1 + rows;
			if (index < tmp) {
				return new GroupIndex(secIndex, index-sum-1);
			}
			++secIndex;
			sum += rows+1;
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		// A position past the end counts as a row, type 0.
		GroupIndex gIndex = getGroupIndexByIndex(position);
		return gIndex!=null && gIndex.index == -1 ? 1 : 0;
	}
}
