/*
 * Start stage kept in TaskController.initState, which begins at INIT_START.
 */
package com.garsadex.vpn.client.service.work;

public enum InitState {
    INIT_START, INIT_RUNNING
}
