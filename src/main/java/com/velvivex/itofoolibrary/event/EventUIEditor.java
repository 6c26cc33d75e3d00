/*
 * Maps baby event types to UI classes. A type counts as registered when its mapped class is
 * non-null, and getEventClass ignores curEvent and returns that mapping or null.
 */
package com.velvivex.itofoolibrary.event;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.data.EventInformation;

import java.util.HashMap;

public class EventUIEditor extends HashMap<ItofooProtocol.BabyEvent, Class<?>> implements BaseApplication.IEventUICreator {
    @Override
    public boolean isEventTypeRegistered(ItofooProtocol.BabyEvent type) {
        return get(type) != null;
    }

    @Override
    public Class getEventClass(ItofooProtocol.BabyEvent type, EventInformation curEvent) {
        return get(type);
    }
}
