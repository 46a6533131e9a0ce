/*
 * Callback that a RecordTimer invokes on its timer thread at each tick.
 */
package com.garsadex.vpn.client.service.utils;

public interface TimerListener {
    public void onTick();
}
