/*
 * Drives one remote desktop session: the constructor reads the connection options from a Bundle,
 * builds the tray list, the screen bitmap buffer and the NgsInstance, and starts a HandlerThread
 * whose RdpHandler receives posted message codes such as 3, 14 and 20. connect starts a
 * ConnectThread and a Timer. As onChannelConnected reports each virtual channel type, the matching
 * channel object is created, and process routes incoming packets to it by the same type number.
 * User input from sendInput goes either to ngs or to a write channel command. The session state is
 * the int status, whose bit 0x10000000 gates input and repaints, and every change is reported to
 * the registered RdpListener. close must be the last call, because it releases ngs and qbmp and
 * nulls the handler that several methods post to.
 */
package com.garsadex.vpn.rdp.proto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garsadex.vpn.client.rdp.RdpSessionConfig;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.channels.audin.AudinChannel;
import com.garsadex.vpn.rdp.proto.channels.clipboard.ClipboardChannel;
import com.garsadex.vpn.rdp.proto.channels.logon.LogonChannel;
import com.garsadex.vpn.rdp.proto.channels.logon.LogonInfoChannel;
import com.garsadex.vpn.rdp.proto.channels.logon.LogonResponseChannel;
import com.garsadex.vpn.rdp.proto.channels.logon.LogonWriteChannel;
import com.garsadex.vpn.rdp.proto.channels.eim.EimChannel;
import com.garsadex.vpn.rdp.proto.channels.remoteapp.ControlChannel;
import com.garsadex.vpn.rdp.proto.channels.remoteapp.HeartbeatChannel;
import com.garsadex.vpn.rdp.proto.channels.remoteapp.RemoteAppChannel;
import com.garsadex.vpn.rdp.proto.channels.remoteapp.RemoteAppWriteChannel;
import com.garsadex.vpn.rdp.proto.channels.remoteapp.RemoteAppWriteChannelImpl;
import com.garsadex.vpn.rdp.proto.channels.remoteapp.ShellCmtcChannel;
import com.garsadex.vpn.rdp.proto.channels.remoteapp.ShellCmtsChannel;
import com.garsadex.vpn.rdp.proto.channels.remoteapp.ShellDesktopChannel;
import com.garsadex.vpn.rdp.proto.channels.sound.SoundChannel;
import com.garsadex.vpn.rdp.proto.event.TrayIconList;
import com.garsadex.vpn.rdp.util.crypto.KeyDigestException;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

public final class RdpConn
{
    final static String TAG = RdpConn.class.getSimpleName();

    /**
     * Created anew by each connect as a daemon timer, then cancelled and nulled by disconnect.
     */
    public volatile Timer timer = null;
    /**
     * Non-null from connect until disconnect has joined it; while it is set, connect logs a
     * warning and starts nothing, so reconnecting requires disconnect first.
     */
    private volatile Thread rdpThread = null;
    /**
     * Bound to msgThread's looper; close sets it to null, so posDisconnect, processException,
     * switchOrient, dealSrapResolution and onSrapResolutionTimeout may only run before close.
     */
    private volatile Handler msgHandler = null;
    private volatile HandlerThread msgThread = null;
    NgsInstance ngs = null;
    
    public RdpSessionConfig csService = null;
    RdpListener rdpConnListener = null;
    
    /**
     * The channel fields start null and are filled lazily by onChannelConnected; process
     * dereferences them directly, so a packet for a channel never created ends in its generic
     * catch and is only printed.
     */
    public HeartbeatChannel comReadVChannel = null;
    public RemoteAppWriteChannel comWriteVChannel = null;
    public LogonChannel logonReadVChannel = null;
    public LogonWriteChannel logonWriteVChannel = null;
    public ClipboardChannel clipboardVChannel = null;
  
    public SoundChannel soundVChannel = null;
    public AudinChannel audinVChannel = null;
    public EimChannel eimVChannel = null;
    
    /**
     * Set to null by destroy, after which getBitmapWidth and getBitmapHeight fall back to the
     * option sizes.
     */
    public BitmapBuffer qbmp = null;
    public CursorInfo cursor = null;
    public TrayIconList tray = null;
    
    public Options options = null;

    /**
     * Sorted map whose size getProgramCount reports.
     */
    public Map rdpProgramMap = null;
    
    /**
     * Values seen in this class: 0x10000000 (268435456) sets the input bit, 0x20000002 (536870914)
     * marks a pending resolution change, 0x40000000 (1073741824) and 0x40000001/0x40000005 are end
     * or error states from processLoopResult and onReQueryConfFinish.
     */
    private volatile int status = 0;
    private volatile boolean unrecoverable = false;
    /**
     * True from a resolution request in switchOrient until dealSrapResolution,
     * onSrapResolutionTimeout or disconnect clears it; meanwhile sendInput refuses input and
     * sendVCPacket discards packets.
     */
    private volatile boolean waitingResolutionAck = false;

    /**
     * The HandlerThread is started before getLooper is called, because getLooper waits for a
     * started thread's looper; the %h in the thread names is the hash of this object, which tells
     * the threads of concurrent sessions apart.
     */
    public RdpConn(Bundle bundle, RdpSessionConfig Service) throws RdpException
    {
        csService = Service;
        options = new Options(this);
        options.setOptions(bundle);
        
        // With rcType 4 and loginMode 0 the username from the bundle is dropped.
        if ((options.rcType == 4) && (options.loginMode == 0))
            options.username = null;
        
        tray = new TrayIconList();
        qbmp = new BitmapBuffer(this);
        ngs = new NgsInstance(this);
        
        rdpProgramMap = new TreeMap<>();
        msgThread = new HandlerThread(String.format("RDP handler [@%h]", this));
        msgThread.start();
        msgHandler = new RdpHandler(msgThread.getLooper(), this);
    }

    /**
     * Releases audio, ngs and the bitmap and nulls ngs and qbmp; close runs it only after
     * disconnect, which still needs ngs. System.gc merely requests a collection after the large
     * bitmap is recycled.
     */
    private void destroy()
    {
        Log.debug(TAG, "begin to destroy memory.");

        if (null != soundVChannel)
        {
            soundVChannel.close();
        }

        if (null != audinVChannel)
        {
            audinVChannel.shutdown();
        }

        if (null != ngs)
        {
            ngs.ngsUninit();
            ngs = null;
        }

        if (null != qbmp)
        {
            qbmp.recycle();
            qbmp = null;
        }
        
        System.gc();
    }

    private void initAudinChannel()
    {
        if (audinVChannel == null)
            audinVChannel = new AudinChannel(this);
    }

    /**
     * Does nothing unless clipboard sharing is enabled in at least one direction. The service
     * context must be an Activity, or the cast throws, and the work is posted to the UI thread, so
     * it runs after this method returns.
     */
    private void initClipChannel()
    {
        if (!(options.clipboardIncomingEnabled || options.clipboardOutgoingEnabled)) return;
        Activity activity = (Activity) csService.getContext();
        activity.runOnUiThread(new ClipboardInitTask(this));
    }

    /**
     * Logon channels exist only for rcType 2, 3 and 5; repeat connects keep the existing object.
     */
    private void initLogonRChannel()
    {
        if ((logonReadVChannel == null) && isRappOrRdocOrSdesk())
            logonReadVChannel = new LogonResponseChannel(this);
    }

    private void initLogonWChannel()
    {
        if ((logonWriteVChannel == null) && isRappOrRdocOrSdesk())
            logonWriteVChannel = new LogonInfoChannel(this);
    }

    /**
     * The service port picks the implementation: with port >= 2, rcType 4 gets ShellCmtsChannel
     * and 2, 3 or 5 get RemoteAppChannel; with port 0 or 1 every eligible type gets
     * ControlChannel. Example: rcType 2 and port 1 gives ControlChannel.
     */
    private void initShellRChannel()
    {
        if ((comReadVChannel == null) && isRappOrRdocOrSdeskOrVdesk())
        {
            if (csService.getPort() >= 2)
                comReadVChannel = (options.rcType == 4 ? new ShellCmtsChannel(this) : new RemoteAppChannel(this));
            else
                comReadVChannel = new ControlChannel(this);
        }
    }

    /**
     * Same selection as initShellRChannel for the write side: port >= 2 with rcType 4 gives
     * ShellDesktopChannel, other eligible types ShellCmtcChannel, and a lower port gives
     * RemoteAppWriteChannelImpl.
     */
    private void initShellWChannel()
    {
        if ((comWriteVChannel == null) && isRappOrRdocOrSdeskOrVdesk())
        {
            if (csService.getPort() >= 2)
                comWriteVChannel = (options.rcType == 4 ? new ShellDesktopChannel(this) : new ShellCmtcChannel(this));
            else
                comWriteVChannel = new RemoteAppWriteChannelImpl(this);
        }
    }

    private void initSndChannel()
    {
        if (soundVChannel == null)
            soundVChannel = new SoundChannel(this);
    }

    /**
     * Tests only bit 0x400 of the mouse flags.
     */
    private boolean isHMouseWheelEvent(int flag)
    {
        return (flag & 0x400) != 0;
    }

    /**
     * A tap counts as a tray event only for mouse events (32769) in rcType 2 or 5 while at least
     * one tray icon exists and y falls in the bottom 22 rows. Example: height 800 needs param2 >
     * 778.
     */
    private boolean isTrayEvent(int eventType, int param1, int param2)
    {
        boolean ret = false;
        
        if (32769 == eventType)
        {
            boolean trayview = ((2 == options.rcType)
                    || (5 == options.rcType));

            if (trayview && (getTrayCount() > 0) && (param2 > (options.height - 22)))
                ret = true;
        }

        return ret;
    }

    private void notifyStatus(int status)
    {
        this.status = status;
        if(rdpConnListener != null)
            rdpConnListener.onStatusChanged(status);
    }
    
    /**
     * Maps the loop result code to the next status: 2 to 5 give 0x40000001; 6 posts a refresh
     * through RdpSessionManager and, like all other codes, yields 0x40000000.
     */
    final int processLoopResult(int result)
    {
        int nextStatus = 1073741824;
        Log.debug(TAG, "ngs loop result " + result + ", " + processLoopResultToString(result));
        
        switch (result)
        {
        case 6:
            RdpSessionManager.getInstance().postRefreshMessage();
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            nextStatus = 1073741825;
            break;
        default:
            break;
        }
        
        return nextStatus;
    }
    
    /**
     * Used only to make the loop result readable in the debug log.
     */
    private String processLoopResultToString(int result) 
    {
        String description = "";
        switch (result)
        {
            case 6:
                description = "RDP_LOOP_ERR_MEM";
                break;
            case 2:
                description = "RDP_LOOP_ERR_PEER_CLOSE";
                break;
            case 3:
                description = "RDP_LOOP_ERR_PEER_DISCONN";
                break;
            case 4:
                description = "RDP_LOOP_ERR_SELF_CLOSE";
                break;
            case 5:
                description = "RDP_LOOP_ERR_SELF_DISCONN";
                break;
            case 7:
                description = "RDP_LOOP_ERR_OTHER";
                break;
            case 1:
                description = "RDP_LOOP_ERR_INIT";
                break;
            case 0:
                description = "RDP_LOOP_ERR_NONE";
                break;
            default:
                description = "UNKNOW LOOP RESULT";
        }
        return description;
    }

    /**
     * Precondition: no connect thread may be alive, or connect returns early. Rebuilds the bitmap
     * if the options size changed since it was made, for example after switchOrient, reloads the
     * VPN settings and then re-inits ngs.
     */
    private void processReconnect(int timeout)
    {
        if (null != eimVChannel)
            eimVChannel.markPreviewing();
    
        if ((qbmp.getWidth() != options.width) || (qbmp.getHeight() != options.height))
            qbmp.recreate();
    
        options.setVpnCfg();
        // Cookies are used for rcType 1 and 4 always, and for 2, 3 and 5 only when retainTime is
        // positive.
        options.useCookie = ((1 == options.rcType)
                || (4 == options.rcType)
                    || (isRappOrRdocOrSdesk() && (options.retainTime > 0)));

        if (ngs.ngsReinit(this))
            connect(timeout);
        else
        {
            Log.error(TAG, "ngs reinit failed.");
            // A failed re-init ends in status 0x40000000 without starting a thread.
            changeStatus(1073741824);
        }
    }

    /**
     * Clears tray icons so stale ones are not drawn onto a recreated bitmap.
     */
    private void reset()
    {
        if (tray != null)
            tray.clearAll();
    }

    /**
     * For rcType 2 or 3 with vpnVersion >= 2, event type 5 never reaches ngs: with top 0 it
     * becomes command 61521 on the write channel, otherwise it is dropped. Note ngs takes the
     * arguments in the order top, eventType, low.
     */
    private void sendKBInput(int eventType, int top, int low, Bundle cmd)
    {
        if ((2 == options.rcType) || (3 == options.rcType))
        {
            if ((eventType == 5) && (options.vpnVersion >= 2))
            {
                if ((0 == top) && (null != comWriteVChannel))
                    comWriteVChannel.dispatchCommand(61521, cmd);
    
                return;
            }
        }
    
        ngs.sendKbInput(top, eventType, low);
    }

    /**
     * Order of checks matters: a tray tap wins over a horizontal wheel flag, and both go to the
     * write channel as commands 61457 and 61473, or are dropped when that channel is absent;
     * everything else goes to ngs.
     */
    private void sendMouseInput(int eventType, int flag, int param1, int param2, Bundle cmd)
    {
        if (isTrayEvent(eventType, param1, param2))
        {
            if (null != comWriteVChannel)
                comWriteVChannel.dispatchCommand(61457, cmd);
        }
        else if (isHMouseWheelEvent(flag))
        {
            if (null != comWriteVChannel)
                comWriteVChannel.dispatchCommand(61473, cmd);
        }
        else
        {
            ngs.sendMouseInput(flag, param1, param2);
        }
    }

    /**
     * The listener is called on the caller's thread.
     */
    public void changeStatus(int status)
    {
        this.status = status;
        if(rdpConnListener != null)
            rdpConnListener.onStatusChanged(status);
    }
    
    public void cleanSoundQueue()
    {
        ngs.cleanSoundQueue();
    }

    /**
     * Command 61455 is sent while the connection is still up, then disconnect must run before
     * destroy because it uses ngs; the handler is drained and nulled last, so the object cannot be
     * reused.
     */
    public void close()
    {
        Log.debug(TAG, "begin to close rdp.");

        if (comWriteVChannel != null)
            comWriteVChannel.dispatchCommand(61455, null);
        
        disconnect();
        destroy();        
        msgThread.quit();
        msgHandler.removeCallbacksAndMessages(null);
        msgHandler = null;
        
        Log.debug(TAG, "rdp close end.");
    }

    public void completeWaveData()
    {
        ngs.completeWaveData();
    }

    public void connect(int timeout)
    {
        Log.debug(TAG, "Rdp connect, timeout is " + timeout + "ms");

        if (rdpThread != null)
        {
            Log.warn(TAG, "rdp thread is not null, and status is:" + Integer.toHexString(status));
            return;
        }

        // Daemon timer, so it cannot keep the process alive on its own.
        timer = new Timer(String.format("RDP timer [@%h]", this), true);
        rdpThread = new ConnectThread(this, String.format("RDP main [@%h]", this), timeout);
        rdpThread.start();
    }

    /**
     * Handles the server's answer to a resolution request: removing message 20 cancels the 30 s
     * timeout that switchOrient scheduled. The tray is cleared before the bitmap is recreated, and
     * ngs is resized onto the new bitmap; failure posts a disconnect.
     */
    public void dealSrapResolution(int w, int h)
    {        
        Log.debug(TAG, "dealSrapResolution, w:" + w + ", h:" + h);
        waitingResolutionAck = false;
        msgHandler.removeMessages(20);
        
        try
        {
            reset();
            qbmp.recreate();
            
            if (!ngs.resizeWindow(getBitmap(), options.width, options.height))
            {
                posDisconnect();
                return;
            }
            
            // Only rcType 1 and 4 with isSrap restore the input bit here; other types leave status
            // unchanged.
            boolean fullFrame = ((1 == options.rcType) || (4 == options.rcType));
                        
            if (options.isSrap && fullFrame)
                changeStatus(268435456);
            
            if (null != audinVChannel)
                audinVChannel.resumeRecording();
        }
        catch (OutOfMemoryError e)
        {
            // The error is logged only when Log.level is 4 or below; a refresh is posted in either
            // case.
            if (4 >= Log.level)
                Log.error(TAG, "Failed allocating memory for screen bitmap.", e);

            RdpSessionManager.getInstance().postRefreshMessage();
        }
    }

    /**
     * Stops channel timers and the session timer, asks ngs to disconnect, then waits for the
     * connect thread. Even if the wait is interrupted, the finally block clears rdpThread so a
     * later connect can start.
     */
    public void disconnect()
    {
        Log.debug(TAG, "rdpconn disconnect, curr status is:" + Integer.toHexString(status));
        waitingResolutionAck = false;
        stopTimer();
        
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        
        ngs.ngsDisconnect();

        try
        {
            if (rdpThread != null)
                rdpThread.join();
        }
        catch (InterruptedException e)
        {
            Log.info(TAG, "rdpConn InterruptedException", e);
        }
        finally
        {
            rdpThread = null;
        }
    }
    
    /**
     * ngs fills rect as left, top, right, bottom. When tray icons exist and the dirty bottom lies
     * below the tray top, the tray is redrawn first so the repaint includes it. Nothing happens
     * once ngs has been released.
     */
    public void fetchUpdateRect()
    {
        int[] rect = new int[4];
        rect[0] = rect[1] = rect[2] = rect[3] = 0;
        
        if (ngs != null)
        {
            ngs.fetchRect(rect);

            if (getTrayCount() > 0)
            {
                if (rect[3] > qbmp.getTrayTop())
                    qbmp.drawTray(tray);
            }
            repaint(rect[0], rect[1], rect[2], rect[3]);
        }
    }

    public int fetchWaveData(byte[] buf)
    {
        return ngs.fetchWaveData(buf);
    }

    public Bitmap getBitmap()
    {
        return qbmp.getBitmap();
    }

    public int getBitmapHeight()
    {
        if (qbmp == null)
            return options.height;
        
        return qbmp.getHeight();
    }

    public int getBitmapWidth()
    {
        if (qbmp == null)
            return options.width;
        
        return qbmp.getWidth();
    }

    public Handler getHandler()
    {
        return msgHandler;
    }

    public int getProgramCount()
    {
        return rdpProgramMap.size();
    }

    public int getStatus()
    {
        return status;
    }

    public int getTrayCount()
    {
        return tray.size();
    }

    /**
     * Public, unlike the other initializers; it hands the channel the raw handle from ngs.
     */
    public void initEIMChannel()
    {
        if (null == eimVChannel)
        {
            Log.debug(TAG, "initEIMChannel");
            eimVChannel = new EimChannel(this, ngs.getNGSInstance());
        }
    }

    public boolean isRappOrRdocOrSdesk()
    {
        return (2 == options.rcType) 
                || (3 == options.rcType)
                    || (5 == options.rcType);
    }

    public boolean isRappOrRdocOrSdeskOrVdesk()
    {
        return (2 == options.rcType) 
                || (3 == options.rcType)
                    || (4 == options.rcType)
                        || (5 == options.rcType);
    }

    /**
     * Forwards to the listener's onTextReceived.
     */
    public void logonError(int param, String msg)
    {
        if(rdpConnListener != null)
            rdpConnListener.onTextReceived(param, msg);
    }

    /**
     * onActive and onDeactive mirror each other, resuming or pausing clipboard monitoring, sound
     * and recording.
     */
    public void onActive()
    {
        if (null != clipboardVChannel)
            clipboardVChannel.startMonitor();
    
        if (null != soundVChannel)
            soundVChannel.activate();
    
        if (null != audinVChannel)
            audinVChannel.resumeRecording();
    }

    /**
     * Type numbers: 1 and 2 shell read and write, 3 and 4 logon read and write, 5 clipboard, 6
     * sound, 7 audio input, 10 EIM; any other type is ignored.
     */
    public void onChannelConnected(int type)
    {
        Log.debug(TAG, "channels type:" + type);
        
        switch (type)
        {
        case 3:
            initLogonRChannel();
            break;
        case 4:
            initLogonWChannel();
            break;
        case 1:
            initShellRChannel();
            break;
        case 2:
            initShellWChannel();
            break;
        case 5:
            initClipChannel();
            break;
        case 6:
            initSndChannel();
            break;
        case 7:
            initAudinChannel();
            break;
        case 10:
            initEIMChannel();
            break;
        }
    }

    /**
     * Only sound and audio input react, and their objects are stopped but kept, so a later connect
     * of the same type reuses them.
     */
    public void onChannelDisconnected(int type)
    {
        switch (type)
        {
            case 6:
                if (null != soundVChannel)
                    soundVChannel.stop();
                break;
            case 7:
                if (null != audinVChannel)
                    audinVChannel.stopRecording();
        }
    }

    public void onChannelSrapReconn(int type)
    {
        switch (type)
        {
            default:
                break;
        }
    }

    public void onDeactive()
    {
        if (null != clipboardVChannel)
            clipboardVChannel.stopMonitor(false);
    
        if (null != soundVChannel)
            soundVChannel.deactivate();
        
        if (null != audinVChannel)
            audinVChannel.pauseRecording();
    }

    public void onDrawTrayView()
    {
        qbmp.drawTray(tray);
    }

    public void onReQueryConfFinish(Bundle msg)
    {
        if (msg == null)
        {
            notifyStatus(1073741824);
            return;
        }
        
        int msgStatus = msg.getInt("state");
        int msgError = msg.getInt("error");
        Log.info(TAG, "ectest onReQueryConfFinish status:" + msgStatus + " error:" + msgError);
        
        // 如果msgError不等于1则表示重新查询配置失败
        if(msgError != 1)
        {
            if(msgStatus == 7)
                notifyStatus(1073741829);
            else
                notifyStatus(1073741824);
        }
        else if(msgError == 1)
        {
            String newIp = msg.getString("ip");
            if(newIp != null && ! newIp.equalsIgnoreCase("0.0.0.0"))
            {
                options.ip = newIp;
                // processReconnect is called without disconnect, so it relies on no connect thread
                // being alive.
                processReconnect(30000);
            }
            else
            {
                notifyStatus(1073741824);
            }
        }
    }
    
    /**
     * Posts message 3, the code posDisconnect uses, but without its duplicate check.
     */
    public void onSrapResolutionTimeout()
    {
        Log.debug(TAG, "onSrapResolutionTimeout");
        waitingResolutionAck = false;
        msgHandler.sendEmptyMessage(3);
    }
    
    public void openDocResult(int param1, int param2)
    {
        if(rdpConnListener != null)
            rdpConnListener.onPointerMoved(param1, param2);
    }

    /**
     * Keeps at most one pending message 3 in the queue.
     */
    public void posDisconnect()
    {
        if (msgHandler.hasMessages(3))
            return;

        msgHandler.sendEmptyMessage(3);
    }

    public void previewPicture(int param1, int param2)
    {
        if(rdpConnListener != null)
            rdpConnListener.onSoundReceived(param1, param2);
    }

    /**
     * Routes by the same type numbers as onChannelConnected; types 2 and 4 are write channels and
     * are not routed. Every exception is printed and swallowed, so a bad packet never reaches the
     * caller.
     */
    public void process(int type, int msgType, byte[] data)
    {
        RdpPacket packet = new RdpPacket(data);

        try
        {
            switch (type)
            {
                case 1:
                    comReadVChannel.processMessage(msgType, packet);
                    break;

                case 3:
                    logonReadVChannel.processMessage(msgType, packet);
                    break;

                case 5:
                    clipboardVChannel.processMessage(msgType, packet);
                    break;
                case 6:
                    soundVChannel.processMessage(msgType, packet);
                    break;
                case 7:
                    audinVChannel.processMessage(msgType, packet);
                    break;
                case 10: 
                    eimVChannel.processMessage(msgType, packet);
                    break;
            }
        }
        catch (RdpException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (KeyDigestException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * While a message 14 is still queued, further errors are logged but not posted, so the first
     * queued error code is the one handled.
     */
    public void processException(int error)
    {
        Log.error(TAG, "error type:" + error);
        
        if (msgHandler.hasMessages(14))
            return;
        
        Message msg = Message.obtain();
        msg.what = 14;
        msg.arg1 = error;
        msgHandler.sendMessage(msg);
    }

    /**
     * disconnect must come first so rdpThread is cleared; otherwise connect inside
     * processReconnect would refuse to start.
     */
    public void reconnect(int timeout)
    {
        Log.debug(TAG, "Rdp reconnect, timeout is " + timeout + "ms");
        disconnect();
        processReconnect(timeout);
    }

    public void reflashApps(int numApps, int count)
    {
        if(rdpConnListener != null)
            rdpConnListener.onSizeChanged(numApps, count);
    }

    public void registerListener(RdpListener listener)
    {
        this.rdpConnListener = listener;
    }
    
    /**
     * Passes updates while the input bit is set, or when status is exactly 0x40000005; updateRect
     * accepts only the input bit.
     */
    public void repaint(int param1, int param2, int right, int bottom)
    {
        if((rdpConnListener != null) && ((((status & 0x10000000) != 0) || (status == 1073741829))))
            rdpConnListener.onRegionUpdated(param1, param2, right, bottom);
    }

    /**
     * Returns false only when the input bit is clear or a resolution answer is pending; unknown
     * event types still return true. Type 32769 is mouse, 4 and 5 are keys with flags passed as
     * top and param1 as low, and 0 sends a keyboard sync with flags.
     */
    public boolean sendInput(Bundle cmdInfo)
    {
        if (((status & 0x10000000) == 0) || waitingResolutionAck)
            return false;
    
        // input
        int eventType = cmdInfo.getInt("type");
        int flag = cmdInfo.getInt("flags");
        int param1 = cmdInfo.getInt("param1");
        int param2 = cmdInfo.getInt("param2");
    
        switch (eventType)
        {
            case 32769:
                sendMouseInput(eventType, flag, param1, param2, cmdInfo);
                break;
            case 4:
            case 5:
                sendKBInput(eventType, flag, param1, cmdInfo);
                break;
            case 0:
                ngs.sendKbSynchronize(flag);
                break;
            default:
                break;
        }
        return true;
    }

    public boolean sendVCPacket(int type, byte[] buf, int len)
    {
        // During a resolution wait the packet is dropped yet reported as sent.
        if (waitingResolutionAck)
            return true;
        
        return ngs.sendVCPacket(type, buf, len);
    }

    public void setCookie(int type, int key, int outLen, byte[] cookie)
    {
    }

    public void setCursor(int xPos, int yPos, int width, int height, int[] bytes)
    {
        // Landscape options mark the cursor as full; example: 1920x1080 gives true.
        boolean fullcur = (options.width > options.height);
        CursorInfo curInfo = new CursorInfo(this, xPos, yPos, width, height, bytes, fullcur);
    
        // keep the state of the previous cursor
        if (cursor != null)
        {
            curInfo.posX = cursor.posX;
            curInfo.posY = cursor.posY;
        }
        
        cursor = curInfo;
    
        if(rdpConnListener != null)
            rdpConnListener.onFinished();
    }

    public void showSoftInput(int param1, int param2, boolean param3)
    {
        if(rdpConnListener != null)
            rdpConnListener.onFlagChanged(param1, param2, param3);
    }
    
    /**
     * Shared by disconnect and switchOrient; the clipboard monitor is stopped with true here but
     * with false in onDeactive.
     */
    public void stopTimer()
    {
        if (comReadVChannel != null)
            comReadVChannel.stopHeartbeat();
        
        if (clipboardVChannel != null)
            clipboardVChannel.stopMonitor(true);
        
        if (soundVChannel != null)
            soundVChannel.stop();
        
        if (audinVChannel != null)
            audinVChannel.stopRecording();
    }

    /**
     * Stores the new size first so any reconnect uses it. With isSrap and either rcType 4 or a
     * positive retainTime it tries an in-session resize: status 0x20000002 clears the input bit,
     * and message 20 fires after 30 s unless dealSrapResolution removes it. If the request cannot
     * be sent, it falls through to a full reconnect, whose disconnect clears waitingResolutionAck.
     */
    public void switchOrient(int orient, int orientOpposite)
    {
        Log.debug(TAG, "begin to switch orient, width:" + orient + ", height:" + orientOpposite);        
        options.width = orient;
        options.height = orientOpposite;
        
        if (options.isSrap && ((4 == options.rcType) || (options.retainTime > 0)))
        {
            stopTimer();
            changeStatus(536870914);
            waitingResolutionAck = true;
            if (ngs.sendSrapResolutionReq(orient, orientOpposite))
            {
                msgHandler.removeMessages(20);
                msgHandler.sendEmptyMessageDelayed(20, 30000L);
                return;
            }
        }
        
        reconnect(30000);
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(options.toString());
        // The top four bits give the base status and the low 28 bits the rdp status; example:
        // 0x40000001 prints base 4 and rdp 1.
        buf.append("base status:" + ((status) >> 28));
        buf.append(", rdp status:" + (status & 0xfffffff));
        buf.append(", logon status:" + ((status & 0xfffffff) & 0xdfffffff) + "\n");
        return buf.toString();
    }

    /**
     * Overloaded with the getter below; this one stores the flag.
     */
    public void unrecoverable(boolean unrecoverable)
    {
        this.unrecoverable = unrecoverable;
    }
    
    public boolean unrecoverable()
    {
        return unrecoverable;
    }

    public void updateAudinFormat(byte[] data)
    {
        ngs.updateAudinFormat(data);
    }

    /**
     * Forwards to the listener's onPositionChanged.
     */
    public void updateCursorPosition(int x, int y)
    {
        if(rdpConnListener != null)
            rdpConnListener.onPositionChanged(x, y);
    }

    public void updateRect(int xStart, int yStart, int xEnd, int yEnd)
    {
        if((rdpConnListener != null) && ((status & 0x10000000) != 0))
            rdpConnListener.onRegionUpdated(xStart, yStart, xEnd, yEnd);
    }

    public void updateSndFormat(byte[] data)
    {
        ngs.updateSndFormat(data);
    }

    /**
     * Forwards to the listener's onRectUpdated with state, percent and channel id.
     */
    public void updateTransfer(int state, int percent, int channelId)
    {
        if(rdpConnListener != null)
            rdpConnListener.onRectUpdated(state, percent, channelId);
    }
}
