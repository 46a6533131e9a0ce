/*
 * Holds the singleton that connects Java code to the native svpnservice library. startVpnThread
 * passes the CRLF-separated key:value text from getRuntimeInfo to svpnInit, then calls svpnStart.
 * Tunnel requests reach the VpnTunnelController that SvpnService registers, through InstallTunDev,
 * updateVirtualIp and protectFd; each returns a raw descriptor, or -1. The registered delegate,
 * the open tunnel descriptor, the UI handler and the running flag are shared, mostly under the
 * instance lock. A caller sets a handler with init, starts the service with startSvpnService, and
 * tears everything down with stopVpnService or destroy.
 */
package com.garsadex.vpn.l3vpn.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.mdm.operation.RootManager;
import com.garsadex.vpn.client.service.mdm.operation.RootManager.OnUpgradeRootListener;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.ServerAddress;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.DnsServerFinder;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class SvpnServiceManager implements OnUpgradeRootListener {
    private final static String TAG;
    /**
     * Holds a fixed label string, not an Android Context.
     */
    private final String mContext;
    private static SvpnServiceManager instance;
    /**
     * Tunnel descriptor last returned by the delegate; its fd is what InstallTunDev and
     * updateVirtualIp hand back.
     */
    private ParcelFileDescriptor mInterface;
    private VpnTunnelController mDelegate;
    private Handler mHandler;
    /**
     * Set only after svpnStart succeeds, and cleared by stopVpnService; resetResource leaves it
     * unchanged.
     */
    boolean mIsRun;

    static {
        // Loading the library in the static initializer makes the native methods usable before any
        // instance exists; a failed load surfaces when the class is first initialized.
        System.loadLibrary("svpnservice");
        TAG = SvpnServiceManager.class.getSimpleName();
        instance = null;
    }

    public static synchronized SvpnServiceManager getInstance() {
        if (null == instance) {
            instance = new SvpnServiceManager();
        }

        return instance;
    }

    /**
     * Resets the current instance and drops it, so the next getInstance builds a fresh one.
     */
    public static synchronized void destroy() {
        if (null != instance) {
            instance.resetResource();
        }

        instance = null;
    }

    public SvpnServiceManager() {
        mContext = "Garsadex SSLVpn";
        mInterface = null;
        mDelegate = null;
        mHandler = null;
        mIsRun = false;
    }

    public void init(Handler handler) {
        mHandler = handler;
    }

    private String getRuntimeInfo() {
        SystemConfiguration inst = SystemConfiguration.getInstance();
        ServerAddress vpnServer = inst.getRealLine();
        StringBuffer buffer = new StringBuffer();
        String host = inst.getHostName();
        // Each entry is "Key:value\r\n", so port 443 becomes "Port:443\r\n"; the final SSL entry
        // has no trailing CRLF.
        buffer.append("Domain:" + host + "\r\n");

        String vpnIp = vpnServer.getHost();
        buffer.append("Host:" + vpnIp + "\r\n");

        int vpnPort = vpnServer.getPort();
        buffer.append("Port:" + vpnPort + "\r\n");

        String session = inst.getTwfId();
        buffer.append("Session:" + session + "\r\n");

        String cipher = inst.getSslContext();
        buffer.append("Sslctx:" + cipher + "\r\n");
        RcSettings rcSettings = RcSettings.getInstance();
        // process dns records
        Map<String, String> dns = rcSettings.getDns();
        if (dns != null) {
            String filter = dns.get("filter");
            if (filter != null) {
                buffer.append("filter:" + filter + "\r\n");
            }

            String data = dns.get("data");
            if (data != null) {
                // Colons in the DNS data become '#', so "a:b" is sent as "data:a#b" and the line
                // keeps only the colon after its key.
                String s = data.replace(':', '#');
                buffer.append("data:" + s + "\r\n");
            }

            String dnsServer = dns.get("dnsserver");
            if (dnsServer != null) {
                buffer.append("dnsserver:" + dnsServer + "\r\n");
            }
        }

        String l3vpn_cipher = inst.getSslCipherSuite("L3VPN");
        if (l3vpn_cipher != null) {
            buffer.append("L3VPN:" + l3vpn_cipher + "\r\n");
        }

        // "L3IP" is sent when no L3VPN value is configured.
        String l3vpn_eng_cipher = inst.getSslEigenvalue("L3VPN");
        if (l3vpn_eng_cipher != null) {
            buffer.append("L3VPNENG:" + l3vpn_eng_cipher + "\r\n");
        } else {
            buffer.append("L3VPNENG:L3IP\r\n");
        }
        String gmver = inst.getGmVersion();
        if (gmver != null) {
            buffer.append("GMVERSION:" + gmver + "\r\n");
        }

        buffer.append("SSL:" + ((inst.isVersionAtLeast9()) ? "1" : "0"));
        // keep the session id out of the log
        String info = buffer.toString();
        // The session id is masked only in the log, and only when one exists; the returned text
        // keeps it unchanged.
        Log.info(TAG, TextUtils.isEmpty(session) ? info : info.replace(session, "******"));
        return buffer.toString();
    }

    /**
     * 判断是否为L3VPN资源</br>
     */
    public int isL3vpnResouces(String Host, int srcPort, int dstPort) {
        // Returns 1 for a match and 0 otherwise, giving an int result where a boolean would
        // otherwise be used.
        return VpnRouteManager.getInstance().matchesRule(Host, srcPort, dstPort) ? 1 : 0;
    }

    /**
     * support Session.</br>
     */
    public String getSession() {
        SystemConfiguration inst = SystemConfiguration.getInstance();
        String session = inst.getTwfId();
        Log.info(TAG, "Session:" + (TextUtils.isEmpty(session) ? "empty" : "******"));
        return session;
    }

    @TargetApi(14)
    public int InstallTunDev(String virtualHost) {
        // Runs under the lock shared with registerDelegate, so the delegate cannot change
        // mid-call; -1 means no descriptor is available.
        synchronized (this) {
            if (null != mDelegate) {
                mInterface = mDelegate.openTun(virtualHost);
            } else {
                Log.error(TAG, "InstallTunDev failed,  mDelegate is NULL!");
            }

            if (null != mInterface) {
                return mInterface.getFd();
            }
        }
        Log.error(TAG, "InstallTunDev failed,  mInterface is NULL! virtual ip" + virtualHost);
        return -1;
    }

    public int updateVirtualIp(String virtualHost) {

        synchronized (this) {
            // The manager's own reference to the old tunnel is closed and cleared before the
            // delegate rebuilds it with the new address.
            if (null != mInterface) {
                try {
                    mInterface.close();
                } catch (IOException e) {
                    Log.error(TAG, "close tunfd failed!");
                }
                mInterface = null;
            }
            if (null != mDelegate) {
                mInterface = mDelegate.updateTunIp(virtualHost);
            } else {
                Log.error(TAG, "updateVirtualIp failed,  delegate is NULL!");
            }

            if (null != mInterface) {
                return mInterface.getFd();
            }
        }
        Log.error(TAG, "updateVirtualIp failed,  mInterface is NULL! virtual ip" + virtualHost);
        return -1;

    }

    public void protectFd(int fd) {
        synchronized (this) {
            if (mDelegate != null) {
                mDelegate.protectSocket(fd);
            } else {
                Log.error(TAG, "protectFd failed,  delegate is NULL!");
            }
        }
    }

    /**
     * add delegate.
     */
    public void registerDelegate(VpnTunnelController delegate) {
        synchronized (this) {
            mDelegate = delegate;
        }
    }

    public void closeVpnService(Context context) {
        // Stopping the service lets the system destroy it; the manager's tunnel reference and
        // delegate are then dropped.
        context.stopService(new Intent(context, SvpnService.class));
        resetResource();
    }

    /**
     * 检查vpn环境。
     */
    public boolean checkVpnServiceEnv() {
        SystemConfiguration inst = SystemConfiguration.getInstance();
        RcSettings rs = RcSettings.getInstance();

        // 不支持，直接返回false
        if (!inst.isSdkSupported()) {
            return false;
        }

        // 如果资源不是全部为TCP，返回false
        if (!rs.isAllTcp()) {
            return false;
        }

        return true;
    }

    public synchronized void startSvpnService(Context context) {
        // Asking to start while running sends notice type 12 instead; otherwise any previous
        // service and its state are cleared before a fresh start.
        if (mIsRun) {
            Log.warn(TAG, "svpn service is Running!");
            notifyUser(12, "");
            return;
        }
        closeVpnService(context);

        Intent Intent = new Intent(context, SvpnService.class);
        Intent.setAction("com.garsadex.service.l3vpn.START_SERVICE");
        // On Android 8.0 and above startForegroundService requires the service to call
        // startForeground, which SvpnService does in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
//            android8.0以上通过startForegroundService启动service
            context.startForegroundService(Intent);
        } else {
            context.startService(Intent);
        }
    }

    public void stopVpnService(Context context) {
        // The native side is stopped first, then the service and its resources, then the route
        // monitor, before the running flag drops.
        svpnStop();
        closeVpnService(context);
        stopRouteMon();
        mIsRun = false;
    }

    public void startVpnThread() {
        // A negative result from either native call leaves mIsRun false.
        if (svpnInit(getRuntimeInfo()) < 0) {
            Log.error(TAG, "SvpnService init failed!");
            return;
        }

        if (svpnStart() < 0) {
            Log.error(TAG, "SvpnService start failed!");
        } else {
            mIsRun = true;
            Log.info(TAG, "SvpnService start success!");
        }
    }

    /**
     * 执行RootShell命令.
     *
     * @param command shell命令
     * @return 执行结果
     */
    public boolean OrderWithRoot(String command) {

        // Without root the whole process exits with status 0; a null or empty command returns true
        // without running anything.
        if (!RootManager.hasRootPermission()) {
            Log.error(TAG, "process has not root permission, program will exit.");
            AppUtils.exitProcess(0);
        }

        if (null != command && !command.equals("")) {
            return RootManager.execSuperCommand(command);
        }
        return true;
    }

    public void upgradRootPermission() {
        RootManager root = new RootManager();
        root.registerUpgradeRootListener(this);
        // The result arrives asynchronously through onUpgradeRootResult.
        root.upgradeRootPermission(60);
    }

    @Override
    public void onUpgradeRootResult(boolean result) {
        // Success starts the VPN thread and the native route monitor; failure sends notice type 1
        // and clears the delegate and tunnel state.
        if (result) {
            startVpnThread();
            RouteMonStart();
        } else {
            notifyUser(1, "");
            resetResource();
            Log.info(TAG, "upgrad root permission failed, so not start vpn service.");
        }
    }

    private native int svpnInit(String runtimeInfo);

    private native int svpnStart();

    final native void svpnStop();

    private native void updateTunFd(int fd);

    public native String getDnsServer();

    public native void setShouldRegetDns();

    /**
     * get dns server.
     */
    public String getDnsServerFromJava() {
        DnsServerFinder finder = new DnsServerFinder();

        List<InetAddress> list = finder.getDnsServers(SFApplication.getAppContext());
        String str = "";
        for (InetAddress inet : list) {
            String text = inet.getHostAddress();
            if (!TextUtils.isEmpty(text)) {
                if (text.startsWith("0.")) {
                } else {
                    str = str + ";" + text;
                }
            }
        }
        str = str.replaceFirst(";", "");
        Log.info(TAG, "getDnsServerFromJava getDnsServer=" + str);
        return str;
    }

    /**
     * start route monitor thread.
     */
    private native int RouteMonStart();
    private native int RouteMonEnd();

    public void stopRouteMon() {
        // The native route monitor is ended only when SDDN is enabled and the device is rooted.
        if (isSddnEnable() && RootManager.isRooted()) {
            RouteMonEnd();
        }
    }

    public void stopVpnBackground() {
        // Runs the stop on a new thread so the caller, such as onRevoke, does not block.
        new Thread(new VpnStopTask(this)).start();
    }

    public boolean isSddnEnable() {
        SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();

        String config = (String) systemConfiguration.getValue(3, "Other.sddn_enable");
        // Any value other than null or "0" counts as enabled.
        if (config == null || config.equals("0")) {
            return false;
        }

        return true;
    }

    public boolean isServiceRun() {
        return mIsRun;
    }

    public Intent prepare(Context context) {
        // VpnService.prepare returns null once the user has consented, otherwise an Intent to
        // request consent.
        return SvpnService.prepare(context);
    }

    public void notifyUser(int type, String message) {
        synchronized (this) {
            if (null != mHandler) {
                // Only the type reaches the handler, as the what of an empty message; message is
                // not sent.
                mHandler.sendEmptyMessage(type);
            } else {
                Log.error(TAG, "notifyUser failed, handle is NULL");
            }
        }
    }

    final void resetResource() {

        // Runs without the instance lock; it closes the tunnel reference and drops the delegate,
        // so later tunnel requests fail until registerDelegate is called again.
        VpnRouteManager.getInstance().resetState();

        if (null != mInterface) {
            try {
                mInterface.close();
            } catch (IOException e) {
                Log.error(TAG, "close tunfd falied!");
            }
            mInterface = null;
        }

        mDelegate = null;
    }
}
