/*
 * Builds an AlertDialog from an inflated layout that shows the current line's address and, when no
 * stored password can be read, the user name and a generated password with a copy button. Its
 * buttons hand off to RcListFragment$4$1 through $4$4: help, copy, a positive button that sets
 * pptp_enable and retries the selected resource, and a neutral button that opens the system VPN
 * settings. The negative button only closes the dialog. The inflater, the builder and every
 * handler use the parent RcListFragment's activity.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.CredentialUtils;

//PPTP 设置对话框
public class RcListFragmentClosure4 extends DialogFragment {

    /**
     * Parent fragment whose activity, current resource id and getVisitor the button handlers use.
     */
    final RcListFragment fragment;

    RcListFragmentClosure4(RcListFragment fragment) {
        this.fragment = fragment;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.mParentActivity);
        builder.setTitle(this.getString(2131493224));
        View view = LayoutInflater.from(this.fragment.mParentActivity).inflate(2131296328, null);
        TextView addressView = (TextView) view.findViewById(2131165518);
        // getRealLine is dereferenced without a check; a null address only leaves the layout's
        // default text in place.
        String address = SystemConfiguration.getInstance().getRealLine().getAddress();
        if (address != null) {
            addressView.setText(address);
        }

        // The stored password is decrypted; a null or empty result selects the branch that fills
        // in the user name and a generated password.
        String password = AppUtils.decryptWithDefaultKey((String) SettingCache.getInstance().getSetting("settings.password"));
        Button helpButton = (Button) view.findViewById(2131165514);
        helpButton.setOnClickListener(new RcListFragment$4$1(this));
        Button copyButton = (Button) view.findViewById(2131165513);
        // When a password exists, the copy button is hidden and the user name and password fields
        // keep their layout defaults.
        if (password == null || password.length() <= 0) {
            TextView userNameView = (TextView) view.findViewById(2131165516);
            TextView passwordView = (TextView) view.findViewById(2131165517);
            String userName = (String) SettingCache.getInstance().getSetting("settings.userName");
            userNameView.setText(userName);
            // The same newPasswd is shown and passed to the copy listener, so the clipboard
            // receives exactly the displayed text.
            String newPasswd = CredentialUtils.generatePassword(SystemConfiguration.getInstance().getTwfId());
            passwordView.setText(newPasswd);
            copyButton.setOnClickListener(new RcListFragment$4$2(this, newPasswd));
        } else {
            copyButton.setVisibility(View.GONE);
        }

        builder.setView(view);
        builder.setPositiveButton(this.getString(2131493210), new RcListFragment$4$3(this));
        builder.setNeutralButton(this.getString(2131493209), new RcListFragment$4$4(this));
        // With a null listener, the negative button only dismisses the dialog.
        builder.setNegativeButton(this.getString(2131492929), null);
        // show() both creates and displays the dialog; the returned instance is the one this
        // DialogFragment manages.
        return builder.show();
    }
}
