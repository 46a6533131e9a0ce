/*
 * Runs one authorization check on each timer tick and forwards the resulting code to
 * AuthorManager. If the check gives network error -4 on five ticks in a row while the server still
 * answers, the fifth result becomes code 7, which AuthorHandler treats as a logout.
 */
package com.garsadex.vpn.client.service.auth;

import com.garsadex.vpn.client.service.utils.TimerListener;

class AuthorCheckTimerTask implements TimerListener {
    final AuthorManager authorManager;

    AuthorCheckTimerTask(AuthorManager manager) {
        authorManager = manager;
    }

    @Override
    public void onTick() {
        AuthResult result = new EmmAuth().checkEmm();

        // network error while the vpn server is still reachable
        if (result.code == -4 && authorManager.detectVpnServer(30)) {
            // The counter lives on the manager so it survives between ticks; any other outcome
            // resets it to zero.
            authorManager.networkErrorCount++;
            if (authorManager.networkErrorCount == 5) {
                authorManager.networkErrorCount = 0;
                // logout
                result.code = 7;
            }
        }
        else {
            authorManager.networkErrorCount = 0;
        }
        authorManager.sendAuthorCheck(result.code);
    }
}
