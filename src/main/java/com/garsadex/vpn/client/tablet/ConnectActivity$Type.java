/*
 * Enumerates two device kinds, phone and tablet.
 */
package com.garsadex.vpn.client.tablet;

public enum ConnectActivity$Type
{
  PHONE, TABLET;
}
