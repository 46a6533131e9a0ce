/*
 * Negative-button handler for the clear-completed dialog built by showConfirmDelete; it only
 * closes the dialog, leaving the list and cache untouched.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {

    final EsTransferFileFragment fragment;

    CancelListener(EsTransferFileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
