/*
 * Lays a grouped list out as one flat run: each section takes one header position, followed by its
 * rows. Subclasses supply the section and row counts and build the views. getCount, both position
 * conversions and getView work everything out from those counts by walking the sections from the
 * start on each call.
 */
package com.velvivex.itofoolibrary.grouplist;

import android.view.View;
import android.view.ViewGroup;

public abstract class GroupListAdapter extends GroupBaseAdapter {

    public abstract int numOfSections();
    public abstract int numOfRowsInSection(int section);
    public abstract View getSectionView(int section, View convertView, ViewGroup parent);
    public abstract View getSectionRowView(GroupIndex section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int idx = 0;

        int numOfSections = numOfSections();
        for (int section = 0; section < numOfSections; ++section)
            idx += numOfRowsInSection(section);
       
        // For example, sections of 2 and 0 rows give 2 rows plus 2 headers, so the count is 4.
        return idx + numOfSections; //total means number of row + number of section;
    }
    @Override
    public GroupIndex getGroupIndexByIndex(int index) {
        int numOfSections = numOfSections();
        
        int headerIdx = 0;
        // Take sections of 2 and 3 rows. Position 0 is header 0, positions 1 and 2 are rows 0 and
        // 1 of section 0, position 3 is header 1, and position 5 is row 1 of section 1.
        for (int section = 0; section < numOfSections; ++section) {
            if (index == headerIdx)
                return new GroupIndex(section, GroupIndex.HEADER_SECTION_INDEX);

            int length = numOfRowsInSection(section);
            if (index < (headerIdx + 1 + length)) {
                return new GroupIndex(section, index - headerIdx - 1);
            }

            ++length;
            
            headerIdx += length;
        }
        
        // A position at or beyond getCount matches no section and gives null.
        return null;
    }
    @Override
    public int getIndexByGroupIndex(GroupIndex section) {
        int numOfSections = numOfSections();
        
        int headerIdx = 0;
        // The loop runs in the same order as getGroupIndexByIndex. A row index outside its
        // section's length falls through and ends as -1.
        for (int i = 0; i < numOfSections; ++i) {
            int length = numOfRowsInSection(i);
            if (section.header == i) {
                if (section.index == GroupIndex.HEADER_SECTION_INDEX) {
                    return headerIdx;
                } else if ((section.index >= 0) &&
                        (section.index < length)) {
                    return headerIdx + 1 + section.index;
                }
            }
            ++length;

            headerIdx += length;
        }

        return -1;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupIndex section = getGroupIndexByIndex(position);
        if (section != null) {
            if (section.index == GroupIndex.HEADER_SECTION_INDEX)
                return getSectionView(section.header, convertView, parent);   
            else
                return getSectionRowView(section, convertView, parent);
        }
        
        // A position that resolves to nothing returns the recycled view unchanged, which may be
        // null.
        return convertView;
    }
}
