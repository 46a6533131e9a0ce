/*
 * Positive-button handler of the new-folder dialog in EsShareActivity: checks the typed name,
 * shows progress and creates the folder on a ShareNewFolderThread.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class ShareNewFolderListener implements DialogInterface.OnClickListener {

    final EsShareActivity activity;
    final EditText        text;

    ShareNewFolderListener(EsShareActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Empty input passes false to isDismiss and any other input true; a name left empty by
        // removeBlankString or an empty mRemotePath then stops before the thread starts.
        if (text.getEditableText().toString().equals("")) {
            activity.isDismiss(dialog, false);
        } else {
            activity.isDismiss(dialog, true);
            String name = EsUtil.removeBlankString(text.getEditableText().toString());
            if (name.equals("")) {
                return;
            }
            if (activity.mRemotePath.equals("")) {
                return;
            }
            activity.showLoadProgress();
            new ShareNewFolderThread(this, name).start();
        }
    }
}
