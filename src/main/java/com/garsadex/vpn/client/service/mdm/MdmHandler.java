/*
 * Runs MdmService's lifecycle steps on the looper of the thread that built it, turning each
 * message code into one service call. It holds the service only through a weak reference, so a
 * queued message does not keep the service object alive. When start or resume returns false, the
 * handler posts a close message instead of closing inline.
 */
package com.garsadex.vpn.client.service.mdm;

import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;
import com.dd.plist.NSDictionary;

import java.lang.ref.WeakReference;

class MdmHandler extends Handler {
    private WeakReference mdmServiceRef;

    public MdmHandler(MdmService mdmService) {
        mdmServiceRef = new WeakReference(mdmService);
    }

    @Override
    public void handleMessage(Message msg) {
        MdmService mdmService = (MdmService) mdmServiceRef.get();
        Message newMsg;
        switch (msg.what) {
            case MdmService.MDM_SERVICE_MSG_REQUEST_DEVICE_POLICY:
                MdmOperation.requestDevicePolicyNoActivity(mdmService.getApplicationContext());
                break;
            case MdmService.MDM_SERVICE_MSG_START_SERVICE:
                // Posting CLOSE through the static handler, rather than calling closeService here,
                // makes the close run as a separate message after this one returns.
                if (!mdmService.doService()) {
                    newMsg = new Message();
                    newMsg.what = MdmService.MDM_SERVICE_MSG_CLOSE_SERVICE;
                    MdmService.getHandler().sendMessage(newMsg);
                }
                break;

            case MdmService.MDM_SERVICE_MSG_CLOSE_SERVICE:
                mdmService.closeService();
                break;

            case MdmService.MSG_POLICY_UPDATE:
                mdmService.onUpdatePolicy(msg.obj);
                break;

            case MdmService.MDM_SERVICE_MSG_PAUSE_SERVICE:
                mdmService.pauseService();
                break;

            case MdmService.MDM_SERVICE_MSG_RESUME_SERVICE:
                if (!mdmService.resumeService()) {
                    newMsg = new Message();
                    newMsg.what = MdmService.MDM_SERVICE_MSG_CLOSE_SERVICE;
                    MdmService.getHandler().sendMessage(newMsg);
                }
                break;
            case MdmService.MSG_DELETE_DEVICE:
                // Only delete-device casts its payload here; the policy and notification payloads
                // are cast inside the service.
                mdmService.onDeleteDevice((NSDictionary) msg.obj);
                break;
            case MdmService.MSG_NOTIFICATION:
                mdmService.onNotification(msg.obj);
                break;
            default:
                break;
        }
    }
}
