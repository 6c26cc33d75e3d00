/*
 * Gives a grouped list two view types. A position that resolves to a section header gets the
 * header type. Every other position, including one that resolves to nothing, gets the row type.
 */
package com.velvivex.itofoolibrary.grouplist;

import android.widget.BaseAdapter;

public abstract class GroupBaseAdapter extends BaseAdapter {

    public abstract GroupIndex getGroupIndexByIndex(int index);
    public abstract int getIndexByGroupIndex(GroupIndex section);

    public static final int IVT_ROW     = 0;
    public static final int IVT_SECTION = 1;
    /**
     * BaseAdapter uses this count to keep header views and row views in separate recycling pools.
     */
    public static final int IVT_COUNT   = 2;

    @Override
    public int getItemViewType(int index) {
        GroupIndex section = getGroupIndexByIndex(index);
        if ((section != null) && (section.index == GroupIndex.HEADER_SECTION_INDEX))
            return IVT_SECTION;

        return IVT_ROW;
    }
    @Override
    public int getViewTypeCount() {
        return IVT_COUNT;
    }

}
