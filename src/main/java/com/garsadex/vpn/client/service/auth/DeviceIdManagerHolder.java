/*
 * Holds one shared DeviceIdManager, created lazily and thread-safely when this class first
 * initializes.
 */
package com.garsadex.vpn.client.service.auth;

final class DeviceIdManagerHolder {
    final static DeviceIdManager instance = new DeviceIdManager();

    DeviceIdManagerHolder() {}
}
