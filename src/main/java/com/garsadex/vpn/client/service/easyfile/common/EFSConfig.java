/*
 * Plain holder for connection settings; the constructor sets every field to null or 0, so each
 * stays unset until a caller assigns it.
 */
package com.garsadex.vpn.client.service.easyfile.common;

public class EFSConfig {
    public String mVpnIp; ///< 虚ＩＰ地址
    public int mVpnPort; ///< 端口
    public String mSession; ///< 会话ＩＤ
    public String mLocalRootPath; ///< 本地下载\上传根目录

    public EFSConfig(){
        this.mVpnIp = null;
        this.mVpnPort = 0;
        this.mSession = null;
        this.mLocalRootPath = null;
    }
}
