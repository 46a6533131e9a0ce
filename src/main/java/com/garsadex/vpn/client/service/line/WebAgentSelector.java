/*
 * Extracts candidate line URLs from a page that redirects the browser; this is the first handler
 * in the chain that createHandler builds. extractLines tries three forms in order and stops at the
 * first that yields any URL: a setTimeout("window.location='...'") script, a meta refresh tag, and
 * finally the var assignments handled by parseVarLinks. Only the last form supplies image URLs,
 * which the socket probe in LineSelector needs. A null result makes LineSelector pass the page on
 * to the next handler.
 */
package com.garsadex.vpn.client.service.line;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAgentSelector extends LineSelector {
    private final static String TAG = "f";

    /**
     * Returns the number of line URLs found, not the list size; image entries stay in addrList
     * even when this returns 0.
     */
    private int parseVarLinks(ArrayList addrList, String content) {
        int count = 0;
        // 获取测试图片后缀名 var =test_url 或者 var= test_url ...
        LineInfo line = null;
        String strImageSuffix = null;
        // Only the first test_url assignment is used, and it is appended to every image prefix.
        Pattern pattern = Pattern.compile("var test_url(\\s*)=(\\s*)\"([^\"]+)\"");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            strImageSuffix = matcher.group(3);
        }

        // 提取线路数组，并与图片名称拼接作为图片路径 var imglinks = "..." var = imglinks ...
        Matcher matcherImg = Pattern.compile("var imglinks(\\s*)=(\\s*)\"([^\"]+)\"").matcher(
                content);

        // 将可能存在的多个数组全部解析
        while (matcherImg.find()) {
            String strImages = matcherImg.group(3);
            // 按|符号断开，生成数组
            String[] arrImages = strImages.split("\\|");

            // 将字符串数组的元素后面拼上后缀，就是测试图片的路径
            for (String strImgUrl : arrImages) {
                line = new LineInfo();
                line.imageUrl = strImgUrl + strImageSuffix;
                addrList.add(line);
            }
        }

        // 提取线路 var links = "..."
        Matcher matcherLine = Pattern.compile("var links(\\s*)=(\\s*)\"([^\"]+)\"").matcher(
                content);

        // 将所有线路对象装入容器
        while (matcherLine.find()) {
            String strLines = matcherLine.group(3);
            // 按|符号断开，生成数组
            String[] arrLines = strLines.split("\\|");
            for (String strLine : arrLines) {
                // Line URLs are paired with image entries by position across all links
                // assignments; extra URLs get entries that have only lineUrl.
                if (count < addrList.size()) {
                    LineInfo tmpline = ((LineInfo) (addrList.get(count)));
                    if (null != tmpline) {
                        ((LineInfo) tmpline).lineUrl = strLine;
                        addrList.set(count, tmpline);
                    }
                } else {
                    line = new LineInfo();
                    line.lineUrl = strLine;
                    addrList.add(line);
                }
                count++;
            }
        }
        return count;
    }

    /**
     * web代理分析
     * 
     * @param content
     *            : server return data
     */
    @Override
    protected ArrayList extractLines(String content) {

        if (null == content || 0 >= content.length()) {
            return null;
        }

        if (1 >= Log.level) {
            Log.debug(TAG, "begin WebAgent getLine.");
        }

        ArrayList addrList = new ArrayList<LineInfo>();

        int count = 0;

        // 识别模式：<script>setTimeout("window.location=\s'(.+)'url的地址
        Pattern pattern = Pattern.compile("<script>setTimeout\\(\"window.location=(\\s*)'([^']+)'");
        Matcher matcher = pattern.matcher(content);

        LineInfo line = null;

        // Entries from this form carry only lineUrl, so on old systems the socket probe counts
        // them as failures when several lines are checked.
        while (matcher.find()) {
            if (count < addrList.size()) {
                line = ((LineInfo) (addrList.get(count)));
                if (null != line) {
                    line.lineUrl = matcher.group(2);
                    addrList.set(count, line);
                }
            } else {
                line = new LineInfo();
                line.lineUrl = matcher.group(2);
                addrList.add(line);
            }

            count++;
        }

        if (count <= 0) {
            // 识别模式: <meta http-equiv="refresh" content="N;url=...">
            Pattern pattern2 = Pattern
                    .compile("<meta http-equiv=\"refresh\" content=\"\\d+;url=(\\s*)([^\"]+)\">");
            // Used only when no script redirect matched; the delay digits are skipped, and
            // group(2) holds the URL up to the closing quote.
            Matcher matcher2 = pattern2.matcher(content);
            while (matcher2.find()) {
                if (count < addrList.size()) {
                    line = ((LineInfo) (addrList.get(count)));
                    if (null != line) {
                        line.lineUrl = matcher2.group(2);
                        addrList.set(count, line);
                    }
                } else {
                    line = new LineInfo();
                    line.lineUrl = matcher2.group(2);
                    addrList.add(line);
                }

                count++;
            }
            if (count <= 0) {
                count = parseVarLinks(addrList, content);

                // Returns null even if parseVarLinks added image-only entries, so the content
                // moves on to MultiLineSelector.
                if (0 == count) {
                    return null;
                }
            }
        }

        return addrList;
    }
}
