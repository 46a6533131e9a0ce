/*
 * Holds the lazily created DeviceIdStorageManager singleton returned by getInstance.
 */
package com.garsadex.vpn.client.service.auth;

class DeviceIdStorageManagerHolder {

    final static DeviceIdStorageManager instance = new DeviceIdStorageManager();

    DeviceIdStorageManagerHolder() {
    }
}
