/*
 * Selects which PackageManager query AppUtils.makeIntentExplicit uses to resolve an intent.
 */
package com.garsadex.vpn.client.service.utils;

/**
 * 启动目标的类型。
 */
public enum LaunchTargetType {
    ACTIVITY, SERVICE
}
