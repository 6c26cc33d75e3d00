/*
 * Extends GroupInterface with callbacks for the network opening and closing.
 */
package com.velvivex.itofoolibrary.network;

import com.velvivex.itofoolibrary.im.GroupInterface;

public interface NetWorkStateListener extends GroupInterface {
    void onNetWorkOpen();
    void onNetWorkClose();
}
