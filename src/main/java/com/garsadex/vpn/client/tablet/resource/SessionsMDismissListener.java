/*
 * Dialog button listener that dismisses the SessionsMListDialog it was built with; that dialog
 * uses it for its OK button.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.DialogInterface;

class SessionsMDismissListener implements DialogInterface.OnClickListener {

    final SessionsMListDialog dialog;

    SessionsMDismissListener(SessionsMListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        dialog.dismiss();
    }
}
