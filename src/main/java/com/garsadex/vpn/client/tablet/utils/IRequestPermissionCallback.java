/*
 * Callback pair telling a caller whether some requested permissions were granted or denied.
 */
package com.garsadex.vpn.client.tablet.utils;

public interface IRequestPermissionCallback
{
    void onSomePermissionsGranted();

    void onSomePermissionsDenied();
}
