/*
 * Gives the app a lazily created shared SchoolBus, stored in the inherited instance field.
 */
package com.velvivex.guardiancare.data;

public class SchoolBus extends com.velvivex.itofoolibrary.schoolbus.SchoolBus {

    public static SchoolBus getInstance() {
        if(sInstance == null) {
            sInstance = new SchoolBus();
        }

        return (SchoolBus) sInstance;
    }

}
