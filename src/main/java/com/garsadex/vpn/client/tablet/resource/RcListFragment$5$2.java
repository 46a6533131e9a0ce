/*
 * Copy-button handler for the RcListFragmentClosure5 dialog: it puts the generated password it was
 * constructed with on the system clipboard and confirms with a long toast.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.ClipboardManager;
import android.view.View;
import android.widget.Toast;

class RcListFragment$5$2 implements View.OnClickListener {

    final RcListFragmentClosure5 dialog;
    final String newPasswd;

    RcListFragment$5$2(RcListFragmentClosure5 dialog, String newPasswd) {
        this.dialog = dialog;
        this.newPasswd = newPasswd;
    }

    public void onClick(View view) {
        // The "clipboard" literal is the Context.CLIPBOARD_SERVICE name; the service is fetched
        // from the parent fragment's activity, not from the dialog.
        ClipboardManager clipboard = (ClipboardManager) this.dialog.fragment.mParentActivity.getSystemService("clipboard");
        clipboard.setText(this.newPasswd);
        Toast.makeText(this.dialog.fragment.mParentActivity, this.dialog.getString(2131493212), Toast.LENGTH_LONG).show();
    }
}
