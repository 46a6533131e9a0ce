/*
 * Picks a working server address, starting from a URL the caller supplies. selectLine either
 * accepts an https URL directly or downloads a page through fetchLines. handleContent then passes
 * that text down the chain of subclasses built by createHandler until one subclass's extractLines
 * finds candidate lines. selectFromList accepts a single https line, refetches a single http line,
 * or probes several lines in parallel: selectMultiple starts one LineCheckThread per line and
 * waits on this object's monitor, while the threads report through onBestLine (the first success
 * wins) or checkAllFinished (which counts failures). Results reach the listener through
 * notifySuccess and notifyError, which stay silent once cancelled is set.
 */
package com.garsadex.vpn.client.service.line;

import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class LineSelector {
    private final static String TAG = "a";

    /**
     * Thirty seconds, used as both the connect timeout and the read timeout for socket probes.
     */
    private final static int CONNECT_TIME = 30 * 1000;

    private LineSelectListener listener = null;

    /**
     * handleContent forwards the same content to this successor when this selector's extractLines
     * finds nothing.
     */
    protected LineSelector nextHandler = null; // 下一级处理器

    /**
     * Volatile because the check threads and the calling thread both read it; once it is true, the
     * notify methods stay silent and most steps return early.
     */
    protected volatile boolean cancelled = false;

    /**
     * Set by the first check thread that reaches onBestLine, and read after the wait to choose
     * between success and a timeout error.
     */
    private volatile Boolean selected = false; // 最好的线路是否选择完毕

    /**
     * Number of failed line checks in the current selectMultiple run; it changes only while this
     * object's monitor is held.
     */
    private int finishedCount = 0; // 选线程序完成的数量

    /**
     * Has two placeholders, which selectBySocket fills with the URL path (including any query) and
     * with the host.
     */
    private String requestFormat = "GET %s HTTP/1.1\r\n" + "Accept: image/gif, image/jpeg, "
            + "image/pjpeg, image/pjpeg, application/x-shockwave-flash, "
            + "application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, "
            + "application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, "
            + "application/msword, */*\r\n" + "Accept-Language: zh-cn\r\n"
            + "User-Agent: Mozilla/5.0 (Linux; U; Google; en-us; Nexus One Build/FRF91) "
            + "AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1\r\n"
            + "Accept-Encoding: gzip, deflate\r\n" + "Host: %s\r\n" + "Connection: Keep-Alive\r\n"
            + "\r\n";

    /**
     * This base version finds no lines, so a plain LineSelector always hands the content to its
     * next handler or reports -3.
     */
    protected ArrayList extractLines(String str) {
        return null;
    }

    /**
     * Returns the head of a two-step chain: WebAgentSelector parses first, and MultiLineSelector
     * gets the content WebAgentSelector cannot parse. Call setListener on the returned head after
     * this, so the listener reaches both.
     */
    public LineSelector createHandler() {
        LineSelector hdlWebAgent = new WebAgentSelector();
        LineSelector hdlMutilLine = new MultiLineSelector();

        hdlWebAgent.setNextHandler(hdlMutilLine);
        return hdlWebAgent;
    }

    /**
     * Raised as -1 for an empty input URL, -2 for an empty download, and -3 for no usable line,
     * all checks failed, or a timeout.
     */
    protected void notifyError(int error) {
        if (null != listener) {
            if (cancelled == false) {
                listener.selectLineError(error);
            }
        }
    }

    protected void setNextHandler(LineSelector nextHandler) {
        this.nextHandler = nextHandler;
    }

    /**
     * Copies the listener to the direct successor only; handlers further down the chain keep their
     * own value.
     */
    public void setListener(LineSelectListener listener) {
        this.listener = listener;
        if (nextHandler != null) {
            nextHandler.listener = listener;
        }
    }

    protected void notifySuccess(String url) {
        if (null != listener) {
            if (cancelled == false) {
                listener.selectLineSuccess(url);
            }
        }
    }

    /**
     * select the line from the line list and the line was best.
     * 
     * @param addrList:
     *            the source of the select.
     */
    protected void selectFromList(ArrayList addrList) {
        if (null == addrList || cancelled == true) {
            return;
        }

        if (1 >= Log.level) {
            for (int i = 0; i < addrList.size(); i++) {
                Log.debug(TAG, String.format("line[%d] image:%s\n\tline:%s.", (i + 1),
                        ((LineInfo) addrList.get(i)).imageUrl,
                        ((LineInfo) addrList.get(i)).lineUrl));
            }
        }

        final int count = addrList.size();

        // An empty list fails with -3. A single line is used directly if it is https; otherwise
        // its address is fetched and parsed as a new page. Two or more lines are probed in
        // parallel.
        if (0 == count) {
            if (2 >= Log.level) {
                Log.info(TAG, "addr list is empty.");
            }
            notifyError(-3);
            return;
        } else if (1 == count) {
            LineInfo line = (LineInfo) addrList.get(0);
            if (HttpConnect.isHttpsAddr(line.lineUrl)) {
                notifySuccess(buildHttpsUrl(line.lineUrl));
                return;
            } else {
                if (1 >= Log.level) {
                    Log.debug(TAG, String
                            .format("addr:\"%s\",it is not https, handle again.", line.lineUrl));
                }
                // Recurses through fetchLines and handleContent, so a series of http pages that
                // point onward is followed one page at a time.
                fetchLines(line.lineUrl);
            }
        } else {
            selectMultiple(addrList);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void selectLine(String url) {
        // Clears an earlier cancel so the same selector can run again.
        cancelled = false;

        if (HttpConnect.isHttpsAddr(url)) {
            notifySuccess(buildHttpsUrl(url));
        } else {
            fetchLines(url);
        }
    }

    protected void selectMultiple(ArrayList addrList) {
        if (null == addrList || cancelled == true) {
            if (3 >= Log.level) {
                Log.warn(TAG, "selectBestLine addrList empty.");
            }
            return;
        }

        // Reset for each run, so results from an earlier selection do not count toward this one.
        selected = false;
        setFinishedCount(0);

        int count = addrList.size();
        for (int i = 0; i < count; i++) {
            if (cancelled == true) {
                break;
            }

            LineInfo line = (LineInfo) addrList.get(i);
            // Each thread gets the full count, so checkAllFinished can tell when every line has
            // failed.
            LineCheckThread thread = new LineCheckThread(this, line, count);
            thread.start();
        }

        if (cancelled == true) {
            return;
        }

        // 等待，直到选到最佳的线路
        synchronized (this) {
            try {
                // Only a notify sent after this thread has begun waiting ends the wait early;
                // otherwise the wait returns after 30 seconds.
                wait(30000L);
            } catch (InterruptedException e) {
                if (2 >= Log.level) {
                    Log.info(TAG, "fail to create wait", e);
                }
            }
        }

        // Reports an error only if no thread succeeded and checkAllFinished has not already
        // reported one, since that method sets cancelled before notifying.
        if (selected == false && cancelled == false) {
            if (3 >= Log.level) {
                Log.warn(TAG, "waiting for select line Timeout");
            }
            notifyError(-3);
            cancelled = true;
        }

    }

    protected void fetchLines(String url) {
        String content = "";

        if (null == url || url.equals("")) {
            if (3 >= Log.level) {
                Log.warn(TAG, "input url is empty.");
            }
            notifyError(-1);
            return;
        }

        if (!HttpConnect.isHttpAddr(url) && !HttpConnect.isHttpsAddr(url)) {
            url = "http://" + url;
        }

        if (cancelled == true) {
            return;
        }

        // Makes at most two attempts. If the http request returns nothing, 's' is inserted at
        // index 4 to turn "http" into "https" and the request is retried; an https URL ends the
        // loop whatever it returns.
        while (true) {
            try {
                HttpConnect connect = new HttpConnect();
                connect.setAddDevParam(false);
                content = connect.requestStringWithURL(url, null, "GET");
            } catch (Exception e) {
                if (2 >= Log.level) {
                    Log.info(TAG, "request URL Exception", e);
                }
            }
            if ((null != content && content.length() > 0) || HttpConnect.isHttpsAddr(url)) {
                break;
            }
            if (1 >= Log.level) {
                Log.debug(TAG, "http connection refused, try to connect https.");
            }
            StringBuilder httpsUrl = new StringBuilder(url);
            httpsUrl.insert(4, 's');
            url = httpsUrl.toString();
        }

        // Called even when content is empty, in which case handleContent reports -2.
        handleContent(content);

    }

    protected void handleContent(String content) {
        int error = 0;

        if (cancelled == true) {
            return;
        }

        ArrayList addrList = null;

        if (null == content || content.equals("")) {
            error = -2;
            notifyError(error);
            return;
        }

        addrList = extractLines(content);

        // The successor gets the same downloaded text, with no new fetch; the last handler in the
        // chain reports -3.
        if (null == addrList || addrList.size() <= 0) {
            if (null != nextHandler) {
                if (1 >= Log.level) {
                    Log.debug(TAG, "select next line handler to work.");
                }
                nextHandler.handleContent(content);
                return;
            } else {
                if (2 >= Log.level) {
                    Log.info(TAG, "can not find line info in the content, content is " + content);
                }
                error = -3;
                notifyError(error);
                return;
            }
        }

        selectFromList(addrList);
    }

    /**
     * Keeps only the scheme and host (with port); returns null for input that is not https.
     */
    protected String buildHttpsUrl(String url) {
        if (!HttpConnect.isHttpsAddr(url)) {
            return null;
        }
        String str = url.substring("https://".length()).trim();
        String[] array = str.split("\\/");
        return "https://" + array[0];
    }

    private synchronized void setFinishedCount(int count) {
        finishedCount = count;
    }

    /**
     * Runs on a LineCheckThread. A missing line or URL counts as one failure, so the run can still
     * reach its end.
     */
    protected void checkLine(LineInfo line, int count) {
        if (line == null || AppUtils.isNullOrEmpty(line.lineUrl)) {
            checkAllFinished(count, -3);
            return;
        }
        // Up to API level 7 (ECLAIR_MR1), a raw socket fetch of the line's image is used; newer
        // systems request the line URL through HttpConnect.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            selectBySocket(line, count);
        } else {
            selectByHttp(line, count);
        }
    }

    /**
     * Any non-empty body marks the line as working; an exception leaves response null, which
     * counts as a failure.
     */
    private void selectByHttp(LineInfo line, int count) {
        String response = null;
        HttpConnect hc = new HttpConnect();
        try {
            response = hc.requestStringWithURL(line.lineUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String errFormat = "the line invalid:%s.";

        if (!AppUtils.isNullOrEmpty(response)) {
            onBestLine(line.lineUrl);
        } else {
            if (1 >= Log.level) {
                Log.debug(TAG, String.format(errFormat, line.lineUrl));
            }
            checkAllFinished(count, -3);
        }
    }

    /**
     * 选择一个线路
     * 
     * @param line
     *            给定的线路
     * @param count
     *            线路个数
     */
    private void selectBySocket(LineInfo line, int count) {
        // 异常信息输出字符串
        String errFormat = "the line invalid:%s.";

        if (AppUtils.isNullOrEmpty(line.imageUrl)) {
            // 没有图片路径不能选线
            if (1 >= Log.level) {
                Log.debug(TAG, String.format("line image is empty of line :%s.", line.lineUrl));
            }
            checkAllFinished(count, -3);
            return;
        }

        Socket socket = null;

        try {
            URL url = new URL(line.imageUrl);

            int port;
            String ip = url.getHost();
            port = url.getPort();
            // getPort returns -1 when the URL has no explicit port, so the scheme's default is
            // used: 443 for https, 80 otherwise.
            if (url.getPort() <= 0) {
                if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                    port = 443;
                } else {
                    port = 80;
                }
            }

            if (1 >= Log.level) {
                Log.debug(TAG, String.format("try to connect %s:%d.", ip, port));
            }
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIME);
            socket.setSoTimeout(CONNECT_TIME);

            // getFile gives the path plus query, e.g. /img/t.gif?x=1, which fills the request
            // line; the host fills the Host header.
            String request = String.format(requestFormat, url.getFile(), ip);
            if (1 >= Log.level) {
                Log.debug(TAG, "request:" + request);
            }
            sendBytes(socket, request.getBytes());

            // readFully absorbs read errors, including a read timeout, and its data is discarded,
            // so success here depends only on connecting and sending.
            readFully(socket.getInputStream());
        } catch (Exception e) {
            if (1 >= Log.level) {
                Log.debug(TAG, String.format(errFormat, line.imageUrl), e);
            }
            // Any failure counts once toward checkAllFinished, and then the socket is closed.
            checkAllFinished(count, -3);
            closeSocket(socket);
            return;
        }

        closeSocket(socket);

        onBestLine(line.lineUrl);
    }

    private void closeSocket(Socket socket) {
        try {
            // A null socket, as when the URL fails to parse, throws a NullPointerException here,
            // which this catch absorbs along with any close error.
            socket.close();
        } catch (Exception e) {
            ;
        }
    }

    private void sendBytes(Socket socket, byte[] bytes) throws IOException {
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
    }

    /**
     * Reads in 4 KiB chunks until end of stream and returns whatever arrived; read errors are
     * logged rather than thrown, but closing the stream can still throw.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        byte[] data;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4 * 1024];

        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(in);
            int readBytes;
            while ((readBytes = bis.read(buffer, 0, buffer.length)) >= 0) {
                bytes.write(buffer, 0, readBytes);
            }
        } catch (FileNotFoundException fne) {
            if (3 >= Log.level) {
                Log.warn(TAG, "read input stream fail:FileNotFoundException, " + fne.getMessage());
            }
        } catch (IOException ioe) {
            if (3 >= Log.level) {
                Log.warn(TAG, "read input stream fail:IOException, " + ioe.getMessage());
            }
        }
        // Closing the buffered stream also closes the socket's input stream underneath it.
        if (bis != null) {
            bis.close();
        }

        data = bytes.toByteArray();
        return data;
    }

    /**
     * 所有线路检查完成，否则等待其他线程检查完成
     */
    private void checkAllFinished(int count, int result) {
        synchronized (this) {
            // Only failures raise this counter. With 3 lines, an error is reported after the third
            // failure; if one line succeeds, the counter stops at 2 and no error is sent.
            finishedCount++;

            if (finishedCount >= count) {
                notifyError(result);
                // Set before notify, so the woken selectMultiple does not also report a timeout.
                cancelled = true;
                // signal the waiter.
                synchronized (this) {
                    // The inner lock is re-entrant and changes nothing; notify wakes the thread
                    // waiting in selectMultiple.
                    notify();
                }
            }
        }
    }

    /**
     * 某个线程发现最优线路后的处理
     */
    private void onBestLine(String line) {
        // Tests and sets the flag under the monitor, so only the first successful thread continues
        // and later successes return silently.
        synchronized (this) {
            if ((selected == true)) {
                return;
            }
            selected = true;
        }

        if (1 >= Log.level) {
            Log.debug(TAG, String.format("select the best line:%s.", line));
        }
        if (HttpConnect.isHttpsAddr(line)) {
            notifySuccess(buildHttpsUrl(line));
            // signal the waiter.
            synchronized (this) {
                notify();
            }
        } else {
            if (1 >= Log.level) {
                Log.debug(TAG, String.format("the url[%s] is not https, handle again.", line));
            }

            // Runs on the check thread, and the thread waiting in selectMultiple is notified only
            // after this nested fetch and parse return; selected is already true, so no timeout
            // error follows.
            fetchLines(line);
            // signal the waiter.
            synchronized (this) {
                notify();
            }
        }
    }
}
