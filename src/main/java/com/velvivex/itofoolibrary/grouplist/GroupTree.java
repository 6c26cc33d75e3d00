/*
 * Groups values under sorted keys: a TreeMap ordered by the given comparator holds one ArrayList
 * per key. The position helpers walk the keys in that order and treat each key as a header
 * followed by its values. getKeyByGroupIndex and getValueByGroupIndex then turn a section and row
 * pair back into the key or the value.
 */
package com.velvivex.itofoolibrary.grouplist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

public class GroupTree <K, T> {
    /**
     * A null comparator makes the TreeMap use the keys' natural ordering.
     */
    protected TreeMap<K, ArrayList<T>> mFilterTree;

    public GroupTree(Comparator<K> comparator) {
        mFilterTree = new TreeMap<K, ArrayList<T>>(comparator);
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect this tree.
     */
    public final TreeMap<K, ArrayList<T>> getDataTree() {
        return mFilterTree;
    }

    public void clear() {
        mFilterTree.clear();
    }

    /**
     * Replaces any list already held for the key. The list is stored as given, so later changes to
     * it show up here.
     */
    public void put(K key, ArrayList<T> value) {
        mFilterTree.put(key, value);
    }

    /**
     * Creates the key's list on first use, so repeated puts for one key append values in call
     * order.
     */
    public void put(K key, T value) {
        ArrayList<T> list = mFilterTree.get(key);
        if (null == list) {
            list = new ArrayList<T>();
            mFilterTree.put(key, list);
        }
        list.add(value);
    }

    /**
     * A key that is not present is ignored.
     */
    public void remove(K key, T value) {
        ArrayList<T> list = mFilterTree.get(key);
        if (list != null) {
            list.remove(value);
            if (list.isEmpty()) { // remove key when no relative values.
                mFilterTree.remove(key);
            }
        }
    }

    /**
     * Orders the values within each key. The keys keep their own comparator order.
     */
    public void sort(Comparator<T> comparator) {
        for (ArrayList<T> list : mFilterTree.values()) {
            Collections.sort(list, comparator);
        }
    }

    /**
     * Counts one header per key plus every value. For example, keys holding 2 and 3 values give 7.
     */
    public int getGroupCount() {
        int count = mFilterTree.size();
        for (ArrayList<T> list : mFilterTree.values()) {
            count += list.size();
        }
        return count;
    }

/*
 * [date1
 *     content01 at date1
 *     content02 at date1
 *     ...
 *  date2
 *     content01 at date2
 *     content02 at date2
 *     ...
 *  date3
 *     content01 at date3
 *     content02 at date3
 * ...]
 */
    public GroupIndex getGroupIndexByIndex(int position) {
        // Take lists of 2 and 1 values. Positions 0 and 3 are the headers of keys 0 and 1,
        // position 2 is value 1 of key 0, and position 5 or beyond gives null.
        int headerIdx = 0, index = 0;
        for (ArrayList<T> list : mFilterTree.values()) {
            if (position == headerIdx) {
                return new GroupIndex(index, GroupIndex.HEADER_SECTION_INDEX);
            }

            if (position < (headerIdx + list.size() + 1)) {
                return new GroupIndex(index, position - headerIdx - 1);
            }

            ++index;
            headerIdx += list.size() + 1;            
        }
        return null;
    }

    public int getPositionByGroupIndex(GroupIndex section) {
        int headerIdx = 0, sectionIdx = 0;
        for (ArrayList<T> list : mFilterTree.values()) {
            if (section.header == sectionIdx) {
                if (section.index == GroupIndex.HEADER_SECTION_INDEX) {
                    return 1 + headerIdx;
                } else if ((section.index >= 0)
                        && (section.index < list.size())) {
                    return 1 + headerIdx + section.index;
                }
            }
            ++sectionIdx;
            ++headerIdx;
            headerIdx += list.size();
        }
        // -1 means the section number matched no key or the row lies outside that key's list.
        return -1;
    }

    public K getKeyByGroupIndex(GroupIndex section) {
        if (section == null) {
            return null;
        }

        if (mFilterTree.isEmpty()) {
            return null;
        }

        // Copies the keys into a list so the section number can pick a key by its sorted order.
        ArrayList<K> keys = new ArrayList<K>(mFilterTree.keySet());
        if (section.header >= 0 && section.header < keys.size())
            return keys.get(section.header);

        return null;
    }

    public T getValueByGroupIndex(GroupIndex section) {
        if (section == null) {
            return null;
        }

        if (mFilterTree.isEmpty()) {
            return null;
        }

        // A header index of -1 fails the row range check, so a header pair returns null here.
        ArrayList<ArrayList<T>> values = new ArrayList<ArrayList<T>>(mFilterTree.values());
        if (section.header >= 0 && section.header < values.size()) {
            ArrayList<T> rows = values.get(section.header);
            if (section.index >= 0 && section.index < rows.size()) {
                return rows.get(section.index);
            }
        }

        return null;
    }

    public ArrayList<K> getAllKeys() {
        if (mFilterTree.isEmpty()) {
            // An empty tree gives null rather than an empty list.
            return null;
        }
        return new ArrayList<K> (mFilterTree.keySet());
    }
}
