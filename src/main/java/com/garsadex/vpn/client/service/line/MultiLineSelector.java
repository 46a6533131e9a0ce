/*
 * Parses a page that lists several lines into LineInfo entries for LineSelector. Image URLs from
 * <img src> tags are collected first. Line URLs are then taken from win_location("...") calls, or
 * from requestOnHttp("...") calls when there are none, and paired with the images by position.
 */
package com.garsadex.vpn.client.service.line;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiLineSelector extends LineSelector {
    private final static String TAG = "e";

    /**
     * 组装多线路
     * 
     * @param content
     *            :服务器数据
     * @return ArrayList<LineInfo> 装载线路和图片路径的容器
     */
    @Override
    public ArrayList extractLines(String content) {
        if (null == content || 0 >= content.length()) {
            return null;
        }

        if (1 >= Log.level) {
            Log.debug(TAG, "begin mutilLine getLine.");
        }

        ArrayList addrList = new ArrayList<LineInfo>();

        // 先识别<img src="\"。
        LineInfo line = null;

        // 模式：<img src="图片路径">
        Pattern pattern = Pattern.compile("<img src=\"([^\"]+)\"");
        Matcher matcher = pattern.matcher(content);
        // Each <img src> match starts a new entry that holds only imageUrl, in page order.
        while (matcher.find()) {
            line = new LineInfo();
            line.imageUrl = matcher.group(1);

            addrList.add(line);
        }

        // 识别win_location("\"
        int count = 0;
        pattern = Pattern.compile("win_location\\(\"([^\"]+)\"");
        matcher = pattern.matcher(content);
        while (matcher.find()) {
            // The n-th line URL fills the n-th entry, and extra URLs become entries without
            // imageUrl. With 2 images and 3 line URLs, the third entry has only lineUrl, which
            // selectBySocket counts as a failure.
            if (count < addrList.size()) {
                line = ((LineInfo) (addrList.get(count)));
                if (null != line) {
                    line.lineUrl = matcher.group(1);
                    addrList.set(count, line);
                }
            } else {
                line = new LineInfo();
                line.lineUrl = matcher.group(1);
                addrList.add(line);
            }

            count++;
        }

        // win_location没有匹配到，匹配requestOnHttp("
        if (count <= 0) {
            pattern = Pattern.compile("requestOnHttp\\(\"([^\"]+)\"");
            matcher = pattern.matcher(content);

            while (matcher.find()) {
                if (count < addrList.size()) {
                    line = ((LineInfo) (addrList.get(count)));
                    if (null != line) {
                        line.lineUrl = matcher.group(1);
                        addrList.set(count, line);
                    }
                } else {
                    line = new LineInfo();
                    line.lineUrl = matcher.group(1);
                    addrList.add(line);
                }

                count++;
            }

            // If neither pattern yields a line URL, null is returned even when images were found,
            // so LineSelector treats the page as having no lines.
            if (count == 0) {
                if (4 >= Log.level) {
                    Log.error(TAG, "multi line get failed." + content);
                }
                return null;
            }
        }

        return addrList;
    }

}
