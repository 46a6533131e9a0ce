/*
 * Runnable posted by AuthorManager.scheduleLogout; running it calls the application event
 * manager's postStickyEvent.
 */
package com.garsadex.vpn.client.service.auth;

import com.garsadex.vpn.client.service.init.AppState;

class DelayedLogoutTask implements Runnable {
    final AuthorManager authorManager;

    DelayedLogoutTask(AuthorManager manager) {
        authorManager = manager;
    }

    @Override
    public void run() {
        AppState.getInstance().getEventManager().postStickyEvent();
    }
}
