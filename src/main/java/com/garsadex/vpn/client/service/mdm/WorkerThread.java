/*
 * Runs MDM server commands on one background HandlerThread. The constructor starts that thread and
 * binds a Handler whose callback is this object, so handleMessage always runs on that thread. A
 * device-policy message carries plist bytes inside a ThreadMessage: dispatchCommand parses them,
 * picks a branch by the Command's RequestType, and any encoded reply goes back out as a new
 * ThreadMessage. Alert results are handed to MdmOperation with the Context stored by init, so init
 * should run before such a message arrives. An exit message quits the thread and clears the
 * singleton, so the next getInstance builds a fresh thread.
 */
package com.garsadex.vpn.client.service.mdm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;
import com.garsadex.vpn.client.service.mdm.operation.MdmPolicyManager;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

public class WorkerThread implements Handler.Callback {
    private static final String TAG = "MDMWorkerThread";
    private static final String THREAD_NAME = "MDMWorkerThread";

    public static final int MSG_ALERT_RESPONSE = 1;
    public static final int MSG_DEVICE_POLICY = 0;

    /**
     * Lazily created singleton. It is reset to null on exit so that getInstance can start a new
     * worker thread.
     */
    private static WorkerThread mInstance = null;

    private Context mContext;
    private Handler mHandler = null;
    private HandlerThread mThread = null;

    /**
     * The thread is started before its looper is requested, because HandlerThread.getLooper
     * returns null for a thread that has not started.
     */
    private WorkerThread() {
        mThread = new HandlerThread(THREAD_NAME);
        mThread.start();
        mHandler = new Handler(mThread.getLooper(), this);
    }

    private static void destroyInstance() {
        if (mInstance != null) {
            synchronized (WorkerThread.class) {
                mInstance = null;
            }
        }
    }

    /**
     * Returns the reply as UTF-8 XML plist bytes, or null when nothing should be sent back. That
     * happens for empty input, for requests flagged noAckResponse, for an empty RequestType, and
     * for any parse or handler exception.
     */
    private byte[] dispatchCommand(byte[] plist) {
        NSDictionary params = null;

        if (plist == null || plist.length <= 0) {
            return null;
        }

        // Set for requests that must not get the default Acknowledged reply built below.
        boolean noAckResponse = false;

        try {
            params = (NSDictionary) PropertyListParser.parse(plist);
            NSDictionary command = (NSDictionary) params.objectForKey("Command");
            // A missing RequestType becomes an empty string, which matches none of the literal
            // names below.
            String requestType = ((NSString) command.getOrDefault("RequestType", NSString.wrap(""))).getContent();
            Log.c(TAG, "request type:" + requestType);

            NSDictionary response = null;

            if ("DeviceInformation".equals(requestType)) {
                response = MdmOperation.getDeviceInfo(params);
            } else if ("EraseDevice".equals(requestType)) {
                response = MdmOperation.restoreFactory(params);
            } else if ("RemoveProfile".equals(requestType)) {
                response = MdmOperation.deleteDevice(params);
            } else if ("InstalledApplicationList".equals(requestType)) {
                MdmOperation.getAppList(params);
                noAckResponse = true;
            } else if (MdmPolicyManager.acceptRequest(requestType)) {
                noAckResponse = true;
                Message msg = new Message();
                msg.what = 7;
                msg.obj = params;
                MdmService.getHandler().sendMessage(msg);
            } else if ("Message".equals(requestType)) {
                Message msg = new Message();
                msg.what = 9;
                msg.obj = params;
                MdmService.getHandler().sendMessage(msg);
            }

            // For example, RequestType Message or an unknown non-empty type leaves response null
            // and noAckResponse false, so a base response with status Acknowledged is built.
            if (!noAckResponse && !requestType.isEmpty() && response == null) {
                response = PlistHelper.makeBaseResponse(params, "Acknowledged");
            }

            if (response != null) {
                return response.toXMLPropertyList().getBytes("UTF-8");
            }
        } catch (Exception e) {
            Log.a(TAG, "exec command fail,plist:" + new String(plist), e.getCause());
        }

        return null;
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * starting a HandlerThread.
     */
    public static WorkerThread getInstance() {
        if (mInstance == null) {
            synchronized (WorkerThread.class) {
                if (mInstance == null) {
                    mInstance = new WorkerThread();
                }
            }
        }

        return mInstance;
    }

    /**
     * Maps a message code to a readable name for the log line in handleMessage. An unknown code
     * renders with its number, so 5 gives "unknown message(5)".
     */
    private String getMsgString(int what) {
        switch (what) {
        case ThreadMessage.MSG_EXIT:
            return "ThreadMessage.MSG_EXIT";

        case MdmMessage.RECEIVE_DEVICE_POLICY:
            return "MdmMessage.RECEIVE_DEVICE_POLICY";

        case MdmMessage.RECEIVE_ALERT_RESULT:
            return "MdmMessage.RECEIVE_ALERT_RESULT";

        default:
            return String.format("unknown message(%d)", what);
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns false in every case, so the Handler also passes each message on to its own
     * handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Log.c(TAG, "handle message:" + getMsgString(msg.what));

        ThreadMessage threadMsg = null;

        switch (msg.what) {
        case ThreadMessage.MSG_EXIT:
            threadMsg = (ThreadMessage) msg.obj;
            // Sends a ThreadMessage with code -1 toward mFrom before quitting, but only when the
            // exit request named a sender.
            if (threadMsg.mFrom != null) {
                new ThreadMessage(null, threadMsg.mFrom, -1, null).sendToTarget();
            }

            // quit stops the looper without handling queued messages. mHandler and the singleton
            // are then cleared so later callers get a new thread instead of this dead one.
            mThread.quit();
            mHandler = null;
            destroyInstance();
            break;

        case MdmMessage.RECEIVE_DEVICE_POLICY:
            threadMsg = (ThreadMessage) msg.obj;
            // The reply ThreadMessage is built from this worker's handler, the incoming mFrom,
            // code 2 and the reply bytes. Nothing is sent when dispatchCommand returns null.
            byte[] response = dispatchCommand((byte[]) threadMsg.mData);
            if (response != null) {
                new ThreadMessage(mHandler, threadMsg.mFrom, 2, response)
                        .sendToTarget();
            }
            break;

        case MdmMessage.RECEIVE_ALERT_RESULT:
            threadMsg = (ThreadMessage) msg.obj;
            // Uses the Context set by init and passes the alert bytes on unparsed.
            MdmOperation.receivePolicyStatus(mContext, (byte[]) threadMsg.mData);
            break;

        default:
            break;
        }

        return false;
    }

    /**
     * Stores the Context used only for alert results. The worker thread itself does not need it.
     */
    public void init(Context context) {
        mContext = context;
    }
}
