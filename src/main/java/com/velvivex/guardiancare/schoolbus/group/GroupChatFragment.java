/*
 * Lets the library's group chat turn its map favor feature on or off from the app-wide
 * MapFavorConfig setting.
 */
package com.velvivex.guardiancare.schoolbus.group;

import com.velvivex.guardiancare.MapFavorConfig;

public class GroupChatFragment extends com.velvivex.itofoolibrary.schoolbus.group.GroupChatFragment {

    @Override
    protected boolean isMapFavorEnabled() {
        return MapFavorConfig.sInstance.isMapFavorEnabled();
    }

}
