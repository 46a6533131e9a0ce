package com.garsadex.vpn.client.service.auth;

/**
 * 实现此接口的类将对硬件标识进行缓存持久化。
 */
public interface DeviceIdStorage {

	/**
	 * 注册内容改变监听器。
	 */
    void register(DeviceIdStorageListener aListener);

	/**
	 * 读取存储的内容。
	 */
    void load();

    /**
     * 保存硬件标识。
     */
    void save();

    /**
     * 依据类型获取存储的硬件标识数据。
     * @param aType 类型
     * @return 返回内容字符串，返回null表示没有该数据。
     */
    String getId(DeviceIdType aType);

    /**
     * 设置硬件标识数据。
     * @param aType 类型
     * @param aId 标识内容
     */
    void setId(DeviceIdType aType, String aId);
}
