/*
 * Handles a click on a row's delete button. It removes that user's saved setting, saves the
 * settings, drops the row from the adapter, and closes dialog 7 once no rows remain.
 */
package com.garsadex.vpn.client.tablet;

import android.view.View;

import com.garsadex.vpn.client.service.setting.SettingCache;

/**
 * 删除vpn地址
 */
class ConnectActivity$VpnAddressDeleteListener
  implements View.OnClickListener
{
  final ConnectActivity activity;

  ConnectActivity$VpnAddressDeleteListener(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }

  public void onClick(View v)
  {
    ConnectActivity$VpnAddressDeleteTag tag = (ConnectActivity$VpnAddressDeleteTag)v.getTag();
    // The name is read before deleteAddress, since removing the entry shifts the positions after
    // it.
    String userName = (String) tag.adapter.getItem(tag.position);
    SettingCache setting = SettingCache.getInstance();
    setting.removeSetting(userName);
    setting.saveSettings();
    tag.adapter.deleteAddress(tag.position);
    if(tag.adapter.isEmpty()){
    	activity.dismissDialog(7);
    }
  }
}
