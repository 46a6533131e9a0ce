/*
 * The kinds of change passed to WorkStateListener.onAWorkStateChanged.
 */
package com.garsadex.vpn.client.service.work;

public enum WorkEvent {
    EVENT_UNINSTALL, EVENT_EC_MODEL_CHANGED, EVENT_LOGIN_CHANGED, EVENT_RES_CHANGED
}
