/*
 * Holds the adapter and row position that a delete button refers to; getView updates both on every
 * bind.
 */
package com.garsadex.vpn.client.tablet;

class ConnectActivity$VpnAddressDeleteTag
{
  public ConnectActivity$VpnAddressAdapter adapter;
  public int position;
  final ConnectActivity activity;

  ConnectActivity$VpnAddressDeleteTag(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
  }
}
