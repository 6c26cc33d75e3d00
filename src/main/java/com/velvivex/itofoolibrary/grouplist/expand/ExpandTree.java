/*
 * A GroupTree whose keys can be expanded or collapsed. Grouping and lookup are inherited
 * unchanged.
 */
package com.velvivex.itofoolibrary.grouplist.expand;

import com.velvivex.itofoolibrary.grouplist.GroupTree;

import java.util.Comparator;

public class ExpandTree <K extends Expandable, T> extends GroupTree<K, T> {

    public ExpandTree(Comparator<K> comparator) {
        super(comparator);
    }
}
