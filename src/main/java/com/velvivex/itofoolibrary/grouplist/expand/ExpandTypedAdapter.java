/*
 * Hides the rows of collapsed sections: a key whose isExpand is false reports zero rows, so the
 * flat layout shows only its header.
 */
package com.velvivex.itofoolibrary.grouplist.expand;

import com.velvivex.itofoolibrary.grouplist.GroupTypedAdapter;

import java.util.List;

public abstract class ExpandTypedAdapter<K extends Expandable, E, V extends List<E>> extends GroupTypedAdapter<K, E, V> {

    @Override
    public int numOfRowsInSection(int section) {
        if (typedSections.isEmpty())
            return 0;
        K key = typedSections.get(section);
        if (key == null)
            return 0;
        // After a toggle, the positions of every later section shift by this section's row count.
        if (!key.isExpand())
            return 0;
        
        V v = typedMap.get(key);
        if (v == null)
            return 0;
        return v.size();
    }

    /**
     * This lookup ignores the expanded state, so it can still reach rows of a collapsed section.
     */
    @Override
    public E getSectionRowItem(int section, int row) {
        K key = typedSections.get(section);
        if (key == null)
            return null;
        V v = typedMap.get(key);
        if (v == null)
            return null;
        return v.get(row);
    }
}
