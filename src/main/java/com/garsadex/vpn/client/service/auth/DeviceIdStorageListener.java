package com.garsadex.vpn.client.service.auth;

/**
 * 用于监听存储内容被改变的情况。
 */
public interface DeviceIdStorageListener
{
    /**
     * 存储的内容发生变化。
     * 
     * @param aStorage 内容发生变化的存储对象
     */
    void onContentChanged(DeviceIdStorage aStorage);
}
