/*
 * Static, non-final int values, one per event kind by name; any code can read or reassign them.
 */
package com.velvivex.itofoo.event;

public class EventVersion {

    public static int EV_TEMPERATURE = 1;
    public static int EV_DIAPER = 1;
    public static int EV_MEDICINE_AUTH_V2 = 1;
    public static int EV_QUESTIONNAIRE_V2 = 2;
    public static int EV_ASK_FOR_LEAVE_V2 = 2;
    public static int EV_CHARGE = 3;
}
