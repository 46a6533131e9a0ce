/*
 * Receives authorization-check results on the main looper and reacts to them. Code -4 shortens the
 * check timer to one minute, codes -5 and 1 pass silently, and any other code, including 0 and 7,
 * stops the timer and schedules a logout. A non-empty message for the code is shown as a long
 * toast. The first code other than -4 after a shortened period restores the manager's normal check
 * interval. Messages come from AuthorManager.sendAuthorCheck with what 0 and the code in arg1.
 */
package com.garsadex.vpn.client.service.auth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsadex.vpn.client.service.utils.logger.Log;

final class AuthorHandler
        extends Handler {
    final AuthorManager authorManager;

    public AuthorHandler(AuthorManager manager, Looper looper) {
        super(looper);
        authorManager = manager;
    }

    public void handleAuthorCheck(int errorCode) {
        Log.debug("AuthorManager", "handle author timer check " + errorCode);

        int logoutFlag = 0;
        String tips = authorManager.getMessageByCode(errorCode);

        // check error
        switch (errorCode) {
            case -4:
                // network error
                Log.error("AuthorManager", "author timer check have network error");
                // The flag means repeated -4 results call updateInterval only once.
                if (! authorManager.networkErrorShortened) {
                    // short timer interval to 1 minute
                    Log.error("AuthorManager", "short timer interval check to " + 1000 * 60);
                    authorManager.authTimer.updateInterval(1000 * 60, 1000 * 60);
                    authorManager.networkErrorShortened = true;
                }
                break;
            case -5:
                Log.debug("AuthorManager", "EC not authored, allow to use");
                break;
            case 1:
                break;
            default:
                // default, logout
                logoutFlag = 1;
                break;
        }
        // network restore
        if (authorManager.networkErrorShortened
                && errorCode != -4) {
            Log.info("AuthorManager", "network restore, recover check interval");
            authorManager.authTimer.updateInterval(authorManager.checkInterval, authorManager.checkInterval);
            authorManager.networkErrorShortened = false;
        }

        if (! TextUtils.isEmpty(tips)) {
            Toast.makeText(authorManager.context, tips,
                    Toast.LENGTH_LONG).show();
        }

        if (logoutFlag != 0) {
            // logout
            Log.debug("AuthorManager", "author check error, need logout");
            authorManager.authTimer.stop();
            authorManager.scheduleLogout();
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Only what 0 is handled; its arg1 carries the result code.
        if (message.what != 0) {
            Log.error("AuthorManager", "unkow message");
        } else {
            handleAuthorCheck(message.arg1);
        }
    }
}
