/*
 * Callback told of a state change through one WorkEvent.
 */
package com.garsadex.vpn.client.service.work;

public interface WorkStateListener {
    void onAWorkStateChanged(WorkEvent event);
}
