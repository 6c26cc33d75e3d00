/*
 * Pairs a section number with a row within that section. Row -1 marks the section's header.
 */
package com.velvivex.itofoolibrary.grouplist;

public class GroupIndex {
    public static final int HEADER_SECTION_INDEX = -1;

    public GroupIndex(int h, int i) {
        this.header = h;
        this.index = i;
    }

    public int header;
    public int index;
}
