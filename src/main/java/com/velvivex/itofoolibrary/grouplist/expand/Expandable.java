/*
 * Lets a section key report whether its rows are shown, and flip that state.
 */
package com.velvivex.itofoolibrary.grouplist.expand;

public interface Expandable {

    boolean isExpand();
    void toggle();

}
