/*
 * Lists the device identifier kinds used as storage lookup keys; the sole value is ANDROID_ID.
 */
package com.garsadex.vpn.client.service.auth;

/**
 * 获取和保存硬件标识时需要的类型。
 */
public enum DeviceIdType
{
	ANDROID_ID,
}
