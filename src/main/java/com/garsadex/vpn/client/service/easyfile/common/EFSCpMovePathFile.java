/*
 * Plain data holder with public fields and no constructor, so every field starts null until
 * assigned.
 */
package com.garsadex.vpn.client.service.easyfile.common;

/**
 * 复制移动信息列表
 *
 */
public class EFSCpMovePathFile {
    public EFSPathFile mSrcPathinfo; ///<源路径和源文件名称
    public EFSPathFile mDstPathinfo; ///<目标路径
    public String[] mFileNamelist; ///< 文件名称列表
}
