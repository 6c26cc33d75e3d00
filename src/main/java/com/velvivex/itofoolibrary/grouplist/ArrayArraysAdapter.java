/*
 * Supplies section and row counts to the grouped-list layout from a list of lists, one inner list
 * per section.
 */
package com.velvivex.itofoolibrary.grouplist;

import java.util.ArrayList;

public abstract class ArrayArraysAdapter<E> extends GroupListAdapter {

    protected ArrayList<ArrayList<E>> arrayLists;

    @Override
    public int numOfSections() {
        return arrayLists.size();
    }
    @Override
    public int numOfRowsInSection(int i) {
        if (arrayLists.isEmpty())
            return 0;
        return arrayLists.get(i).size();
    }

}
