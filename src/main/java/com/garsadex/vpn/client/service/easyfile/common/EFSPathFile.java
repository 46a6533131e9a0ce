/*
 * Plain holder pairing a path string with a storage id, which default to null and 0.
 */
package com.garsadex.vpn.client.service.easyfile.common;

/**
 * 主要是路径和文件信息
 *
 */
public class EFSPathFile {
    public String mPathFile;///< 文件路径
    public int mRappStorageId; ///< 存储节点
}
