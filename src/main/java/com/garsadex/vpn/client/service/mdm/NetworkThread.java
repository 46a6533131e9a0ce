/*
 * Single background HandlerThread that carries the MDM HTTPS traffic for other threads. Callers
 * post ThreadMessage objects to its handler; requests go to the MDM server, the alert URL or the
 * check-in URL over an SSLContext built from a PKCS12 client certificate. Non-empty responses go
 * back to the sender's handler as code 4096 for the server or 4097 for alerts. A wakeup becomes
 * one server request, and mBusy drops further wakeups until that request has run. Each outcome
 * updates mConnected and is broadcast; MSG_EXIT ends the thread and clears the singleton.
 */
package com.garsadex.vpn.client.service.mdm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.network.CertTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class NetworkThread implements Handler.Callback {
    private static final String THREAD_NAME = "MDMNetworkThread";
    private static final String TAG = THREAD_NAME;

    public static final int MSG_HTTP_RESPONSE = -2;
    public static final int MSG_HTTP_REQUEST = 2;
    public static final int MSG_HTTP_CHECKOUT = 3;
    public static final int MSG_WAKEUP = 4;
    public static final int MSG_SEND_TO_ALERT = 5;
    public static final String ACTION_CONNECT_STATUS = "com.garsadex.vpn.client.service.intent.action.CONNECT_STATUS";
    public static final String EXTRAS_KEY_CONNECT_STATUS = "connectStatus";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile NetworkThread mInstance = null;
    private HandlerThread mThread = null;
    private Handler mHandler = null;
    private SSLContext mSSLContext = null;
    private String mMdmServer = null;
    private String mAlertUrl = null;
    /**
     * Touched only on this thread's looper: set by MSG_WAKEUP and cleared after the
     * MSG_HTTP_REQUEST it posts.
     */
    private boolean mBusy = false;
    private boolean mConnected = false;
    private Context mContext;

    /**
     * Reads the server URLs, certificate path and password from MdmConfig at construction, so the
     * configuration must be loaded before the first getInstance. Any failure opening the
     * certificate or building the context is logged and leaves mSSLContext null.
     */
    private NetworkThread() {
        mThread = new HandlerThread(THREAD_NAME);
        mThread.start();
        mHandler = new Handler(mThread.getLooper(), this);
        mConnected = false;
        mMdmServer = MdmConfig.getProperty("mdm_server_url");
        mAlertUrl = MdmConfig.getProperty("mdm_alert_url");
        FileInputStream certFile = null;
        try {
            certFile = new FileInputStream(new File(MdmConfig.getProperty("mdm_cert_file_path")));
            initSSLContext(certFile, MdmConfig.getProperty("user_pass"));
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (certFile != null) certFile.close();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                e.printStackTrace();
            }

        }
    }

    private static void destroyInstance() {
        if (mInstance != null) {
            synchronized (NetworkThread.class) {
                mInstance = null;
            }
        }
    }

    public static NetworkThread getInstance() {
        if (mInstance == null) {
            synchronized (NetworkThread.class) {
                if (mInstance == null) {
                    mInstance = new NetworkThread();
                }
            }
        }
        return mInstance;
    }

    private String getMsgString(int what) {
        switch (what) {
            case ThreadMessage.MSG_EXIT:
                return "ThreadMessage.MSG_EXIT";
            case MSG_HTTP_REQUEST:
                return "MSG_HTTP_REQUEST";
            case MSG_HTTP_CHECKOUT:
                return "MSG_HTTP_CHECKOUT";
            case MSG_WAKEUP:
                return "MSG_WAKEUP";
            case MSG_SEND_TO_ALERT:
                return "MSG_SEND_TO_ALERT";
            default:
                return String.format("unknown message(%d)", what);
        }
    }

    /**
     * The same password unlocks the PKCS12 store and its private key; trust decisions go to
     * CertTrustManager instead of the platform default.
     */
    private void initSSLContext(InputStream pcks12Stream, String pwd) {
        try {
            KeyStore clientStore = KeyStore.getInstance("PKCS12");
            clientStore.load(pcks12Stream, pwd.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(clientStore, pwd.toCharArray());
            KeyManager[] kms = kmf.getKeyManagers();
            TrustManager[] tms = new TrustManager[1];
            tms[0] = new CertTrustManager();
            mSSLContext = SSLContext.getInstance("SSL");
            mSSLContext.init(kms, tms, new SecureRandom());
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns null on any exception. Any call that does not throw counts as connected, even one
     * with an empty response.
     */
    private byte[] sendRequest(byte[] data, String mdmSever) {
        HttpConnect connect = new HttpConnect();
        connect.setSSLContext(mSSLContext);
        byte[] resData = null;
        try {
            resData = connect.requestWithURL(mdmSever, data);
            setConnectStatus(true);

        } catch (Exception e) {
            setConnectStatus(false);
            Log.a(TAG, "send request fail", e.getCause());
        }
        return resData;
    }

    private void setConnectStatus(boolean netStatus) {
        mConnected = netStatus;
        Intent intent = new Intent(ACTION_CONNECT_STATUS);
        // EXTRAS_KEY_CONNECT_STATUS为String，对应的value值可为true或false
        intent.putExtra(EXTRAS_KEY_CONNECT_STATUS, mConnected);
        // Before init() supplies a context, only the field changes and nothing is broadcast.
        if (mContext != null)
            mContext.sendBroadcast(intent);
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.c(TAG, "handle message:" + getMsgString(msg.what));
        ThreadMessage temp = null;
        switch (msg.what) {
            case ThreadMessage.MSG_EXIT:
                // Only a sender that is present gets MSG_EXIT_REPLY.
                temp = (ThreadMessage) msg.obj;
                if (temp.mFrom != null) {
                    ThreadMessage freply = new ThreadMessage(null, temp.mFrom,
                            ThreadMessage.MSG_EXIT_REPLY, null);
                    freply.sendToTarget();
                }
                // quit() drops messages still queued, so requests posted after the exit are never
                // sent; clearing the instance makes getInstance build a new thread next time.
                mThread.quit();
                mHandler = null;
                destroyInstance();
                return false;

            case MSG_HTTP_REQUEST: {
                temp = (ThreadMessage) msg.obj;
                byte[] data = (byte[]) temp.mData;
                byte[] resData = sendRequest(data, mMdmServer);
                // Null or empty responses produce no reply, but mBusy is cleared either way so the
                // next wakeup is accepted.
                if (resData != null && resData.length > 0) {
                    // HTTP response for the worker thread
                    ThreadMessage treply = new ThreadMessage(mHandler, temp.mFrom,
                            4096, resData);
                    treply.sendToTarget();
                    mBusy = false;
                } else {
                    mBusy = false;
                }
            }
            break;
            case MSG_HTTP_CHECKOUT:
                try {
                    temp = (ThreadMessage) msg.obj;
                    HttpConnect connect = new HttpConnect();
                    connect.setSSLContext(mSSLContext);
                    // The check-in response body is ignored; only the connection status is
                    // updated.
                    connect.requestWithURL(MdmConfig.getCheckInURL(), (byte[]) temp.mData);
                    setConnectStatus(true);
                } catch (Exception e) {
                    Log.a(TAG, "checkout fail", e.getCause());
                    setConnectStatus(false);
                }
                break;
            case MSG_WAKEUP: {
                if (!mBusy) {
                    mBusy = true;
                    temp = (ThreadMessage) msg.obj;
                    // Re-posted to this thread with the original sender kept as mFrom, so the 4096
                    // reply reaches whoever sent the wakeup. Example: two wakeups queued together
                    // send one request, because the second is handled before the posted request
                    // and still sees mBusy true.
                    ThreadMessage treply = new ThreadMessage(temp.mFrom, mHandler,
                            MSG_HTTP_REQUEST,
                            temp.mData);
                    treply.sendToTarget();
                }
            }
            break;
            case MSG_SEND_TO_ALERT: {
                temp = (ThreadMessage) msg.obj;
                byte[] data = (byte[]) temp.mData;
                // Alert requests leave mBusy untouched, so they neither block nor release wakeups.
                byte[] resData = sendRequest(data, mAlertUrl);
                if (resData != null && resData.length > 0) {
                    // alert response for the worker thread
                    ThreadMessage treply = new ThreadMessage(mHandler, temp.mFrom,
                            4097, resData);
                    treply.sendToTarget();
                }
            }
            break;
            default:
                Log.a(TAG, String.format("unknown message(%d)", msg.what));
                return false;
        }

        return false;
    }

    /**
     * Supplies the context for status broadcasts; MdmService calls it on start and on resume.
     */
    public void init(Context context) {
        mContext = context;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
