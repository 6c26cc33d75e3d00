/*
 * Intent extra keys for multiple selection and the maximum number of picks.
 */
package com.velvivex.picturepicker;

public class Action
{
    public static final String EXTRA_ALLOW_MULTIPLE = "allowMultiple";
    public static final String EXTRA_MULTIPLE_LIMITED = "multipleLimited";
}
