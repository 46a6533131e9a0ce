/*
 * Opens the address picker, dialog 7, when saved settings exist; otherwise it shows a short hint
 * toast.
 */
package com.garsadex.vpn.client.tablet;

import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.service.setting.SettingCache;

class ConnectActivity$VpnAddressDropdownListener implements View.OnClickListener {
    final ConnectActivity activity;

    ConnectActivity$VpnAddressDropdownListener(ConnectActivity paramConnectActivity) {
        this.activity = paramConnectActivity;
    }

    public void onClick(View v) {
        SettingCache setting = SettingCache.getInstance();
        // With zero settings the dialog would have no rows, so the toast is shown instead.
        if (setting.getSettingCount() > 0) {
            activity.showDialog(7);
        } else {
            Toast.makeText(activity, R.string.vpnclient_setting_address_empty_hint, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
