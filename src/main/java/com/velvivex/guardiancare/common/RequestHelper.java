/*
 * Shared integer request codes for the photo screens (1001 to 1004) and the diary screens (2001 to
 * 2003), plus string keys for passing an event id, an add-new flag and a bundle of result
 * arguments.
 */
package com.velvivex.guardiancare.common;

public class RequestHelper
{

    // Interface photo-related activities
    public final static int REQUEST_PHOTO_VIEW = 1001;
    public final static int REQUEST_PHOTO_EDIT = 1002;
    public final static int REQUEST_PHOTO_PREVIEW = 1003;
    public final static int REQUEST_PHOTO_ALL = 1004;

    // Interface diary-related activities
    public final static int REQUEST_DIARY_VIEW = 2001;
    public final static int REQUEST_DIARY_EDIT = 2002;
    public final static int REQUEST_DIARY_PREVIEW = 2003;
    
    public final static String  ARG_KEY_EVENTID     = "eventId";
    public final static String  ARG_KEY_ADDNEW      = "addNew";
    public final static String  RESULT_ARGUMENTS    = "args";
}
