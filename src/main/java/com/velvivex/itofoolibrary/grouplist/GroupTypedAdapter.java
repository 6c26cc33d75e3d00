/*
 * Feeds the grouped-list layout from a map of keys to lists. Section order is the map's key order,
 * captured when setTypedMap runs, and each section's rows are that key's list. setTypedMap has to
 * run before any count is asked for, because typedSections starts null. getItem turns a flat
 * position into either a section key or a row element.
 */
package com.velvivex.itofoolibrary.grouplist;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class GroupTypedAdapter<K, E, V extends List<E>> extends GroupListAdapter {

    protected Map<K, V> typedMap;
    protected ArrayList<K> typedSections;

    public void setTypedMap(Map<K, V> tMap) {
        if (tMap == null) {
            typedSections = new ArrayList<K>();
            // A null map becomes an empty TreeMap, so every count returns 0.
            typedMap = new TreeMap<K, V>((Comparator<K>) null);
        } else {
            // The key order is captured here. Keys added to the map later show up only after
            // setTypedMap is called again.
            typedSections = new ArrayList<K>(tMap.keySet());
            typedMap = tMap;
        }
    }
    @Override
    public int numOfSections() {
        return typedSections.size();
    }
    @Override
    public int numOfRowsInSection(int section) {
        if (typedSections.isEmpty())
            return 0;
        K key = typedSections.get(section);
        if (key == null)
            return 0;
        List<E> v = typedMap.get(key);
        if (v == null)
            return 0;
        return v.size();
    }

    /**
     * Header positions return the section key, row positions return the list element, and
     * positions that resolve to nothing return null.
     */
    @Override
    public Object getItem(int position) {
        GroupIndex section = getGroupIndexByIndex(position);
        if (section != null) {
            if (section.index == GroupIndex.HEADER_SECTION_INDEX) // Section
                return getSectionItem(section.header);
            else
                return getSectionRowItem(section.header, section.index);
        }
        
        return null;
    }
    public K getSectionItem(int position) {
        return typedSections.get(position);
    }
    public E getSectionRowItem(int section, int row) {
        K key = typedSections.get(section);
        if (key == null)
            return null;
        List<E> v = typedMap.get(key);
        if (v == null)
            return null;
        return v.get(row);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }
}
