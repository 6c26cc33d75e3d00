/*
 * Plain holder for a guardian's user name and relationship, with no behavior.
 */
package com.velvivex.itofoolibrary.data;

public class Guardian {
    public String userName;
    public String relationship;
}
