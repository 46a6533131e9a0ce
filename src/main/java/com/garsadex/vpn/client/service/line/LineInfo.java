package com.garsadex.vpn.client.service.line;

/**
 * <pre>
 * 线路对象定义。
 * imageUrl:测试图片路径，用于测试线路
 * lineUrl:服务器给出的线路路径
 * </pre>
 */
public class LineInfo {
    // 测试图片路径，用于测试线路
    String imageUrl = null;
    // 服务器给出的线路路径
    String lineUrl = null;
}
