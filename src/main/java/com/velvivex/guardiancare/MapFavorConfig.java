/*
 * Shared configuration for the map favour feature: the feature is reported as always on, and a
 * fresh event editor maps vehicle baby events to VehicleFragment.
 */
package com.velvivex.guardiancare;

import com.velvivex.guardiancare.event.EventUIEditor;
import com.velvivex.guardiancare.event.VehicleFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol;

public class MapFavorConfig {

    public static final MapFavorConfig sInstance = new MapFavorConfig();

    public boolean isMapFavorEnabled() {
        return true;
    }

    public EventUIEditor createEventUIEditor() {
        // A new editor is built on each call, so entries added by one caller do not reach another.
        EventUIEditor eventUIEditor = new EventUIEditor();
        eventUIEditor.put(ItofooProtocol.BabyEvent.VEHICLE, VehicleFragment.class);
        return eventUIEditor;
    }
}
