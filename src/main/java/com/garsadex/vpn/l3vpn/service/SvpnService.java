/*
 * Runs the Android VPN service that builds and tears down the tun interface for the tunnel
 * controller. onStartCommand registers this service as the VpnTunnelController with
 * SvpnServiceManager, then starts the native VPN thread. openTun and updateTunIp close any current
 * tunnel, then rebuild it with a /32 address, MTU 1400, DNS and VPN routes, and the app's own
 * package excluded. When a build fails, the session is marked logged out and a type-1 broadcast
 * goes out. The current descriptor in tunFd and the retry counter are shared by these steps.
 */
package com.garsadex.vpn.l3vpn.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.io.CloseUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;

@SuppressLint("NewApi")
public class SvpnService extends VpnService implements VpnTunnelController {
	/**
	 * Null means no tunnel is open; establishTunnel sets it, closeTunnel and onCreate clear it.
	 */
	private ParcelFileDescriptor tunFd; // vpn tunnel file descriptor.
	/**
	 * Bounds the recursive retries in establishTunnel; openTun and updateTunIp reset it to 0, so
	 * one build gets its first attempt plus up to five retries, six attempts in all.
	 */
	int retryCount = 0;

	/**
	 * send broadcast.
	 * 
	 * @param type
	 * @param twfId
	 */
	private void notifyActivity(int type, String twfId) {
		Log.debug("TimeQry", String.format(" notify activity type:%d, session id:%s", type, twfId));
		// Type 1 is the failure notice sent by openTun and updateTunIp: the session id is flagged
		// as logged out and saved before receivers hear of it.
		if (1 == type) {
			SettingCache cache = SettingCache.getInstance();
			cache.putSetting("twfid.logout", Boolean.valueOf(true));
			cache.saveTwfid();
		}

		// Receivers filter on the action string; twfId may be null, as both failure paths pass
		// null.
		Intent Intent = new Intent();
		Intent.setAction("com.garsadex.vpn");
		Intent.putExtra("msgType", type);
		Intent.putExtra("twfId", twfId);
		sendBroadcast(Intent);
	}

	/**
	 * establish vpn tunnel.
	 * 
	 * @param virtualHost
	 *            virtual ip address.
	 */
	private void establishTunnel(String virtualHost) {
		try {
			// The two-second pause runs before every attempt, retries included, so six failed
			// attempts spend about twelve seconds asleep on the calling thread; an interrupt is
			// only logged and the build goes on.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Log.error("SvpnService", "closeTunnel and openTunnel", e);
		}
		
		Builder build = new Builder();
		try {
			// A /32 prefix gives the interface a single address; the routes added below decide
			// which traffic enters the tunnel.
			build.addAddress(virtualHost, 32);
			Log.info("SvpnService", "openTun success, addAddress success.");
			build.setMtu(1400);
			Log.info("SvpnService", "openTun success, setMtu success.");
			build.setSession("Garsadex SSLVPN");
			Log.info("SvpnService", "openTun success, setSession success.");
		
			// add dns route
			VpnRouteManager.getInstance().resetState();
            VpnRouteManager.getInstance().addDnsRoutes(build);

			// add route
			VpnRouteManager.getInstance().addVpnRoutes(build);

			// add disallow application after add route.
			build.addDisallowedApplication(getPackageName());

			Log.info("SvpnService", "builder.establish before.");
			// establish returns null when the app is not prepared for VPN use; the getFd call
			// below then throws, which lands in the catch and counts as a failed attempt.
			tunFd = build.establish();
			Log.info("SvpnService", "builder.establish after. fd:" + tunFd.getFd());
		} catch (Exception e) {
			Log.error("SvpnService", "openTun failed, add virtual Host failed.");
			// Any exception in the build triggers another full attempt, pause included; once the
			// count reaches 5, tunFd is left null because closeTunnel cleared it beforehand.
			if (retryCount < 5) {
				retryCount++;
				establishTunnel(virtualHost);
			}
		}
	}

	@Override
	public ParcelFileDescriptor openTun(String virtualHost) {
		Log.error("SvpnService", "openTun is call. virIp:" + virtualHost);
		// A null or empty address returns null and leaves any existing tunnel open.
		if (virtualHost == null || virtualHost.equals("")) {
			return null;
		}

		// Clearing tunFd first lets the null check below detect a failed build.
		closeTunnel();

		retryCount = 0;
		establishTunnel(virtualHost);
		if (tunFd == null) {
			Log.error("SvpnService", "openTun failed, establish connect failed.");
			notifyActivity(1, null);
		}
		return tunFd;
	}

	public void closeTunnel() {
		// detachFd on a descriptor that is already closed raises IllegalStateException, which is
		// caught and logged here.
		CloseUtils.closeQuietly(tunFd);
		if (tunFd != null) {
			try {
				tunFd.detachFd();
			} catch (IllegalStateException e) {
				Log.info("SvpnService", "closeTunnel:" + e.getMessage());
			}
		}
		tunFd = null;
		Log.info("SvpnService", "opt_l3vpn_close_tunnel");
	}

	@Override
	public void protectSocket(int fd) {
		// Only positive descriptors are passed to protect, which keeps that socket's traffic out
		// of the tunnel; 0 and negatives are ignored.
		if (fd > 0) {
			super.protect(fd);
		}
	}

	/**
	 * update virtual ip.
	 * 
	 * @param virtualHost
	 *            ip address.
	 * @return new vpn tunnel file descriptor.
	 */
	@Override
	public ParcelFileDescriptor updateTunIp(String virtualHost) {
		if (virtualHost == null || virtualHost.equals("")) {
			return null;
		}
		Log.error("SvpnService", "updateTunIp is call. virIp:" + virtualHost);
		closeTunnel();
		retryCount = 0;
		establishTunnel(virtualHost);
		if (tunFd == null) {
			Log.error("SvpnService", "openTun failed, establish connect failed.");
			notifyActivity(1, null);
		}
		return tunFd;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On Android 8.0 and above a notification needs a channel; it is created once and reused
		// on later starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// android8.0以上版本对notification进行了修改
			NotificationChannel channel = nm.getNotificationChannel("vpn_tunnel_notification_channelid");
			if (channel == null) {
				Log.info("SvpnService", "onCreate create channel:" + "vpn_tunnel_notification_channelid");
				// 创建notification channel
				channel = new NotificationChannel("vpn_tunnel_notification_channelid", "Tunnel vpn notification", NotificationManager.IMPORTANCE_HIGH);
				// 设置是否开启指示灯
				channel.enableLights(true);
				// 设置是否振动
				channel.enableVibration(true);

				nm.createNotificationChannel(channel);
			}
		}

		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// 创建notification builder 参数1：context对象，参数2：channel id号
			notification = new Notification.Builder(this, "vpn_tunnel_notification_channelid").build();
		} else {
			notification = new Notification.Builder(this).build();
		}
		// 以前台服务方式运行
		startForeground(0x1001, notification);

		tunFd = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRevoke() {
		// Called when VPN permission is revoked: the tunnel is closed here and the native side is
		// stopped on a background thread.
		super.onRevoke();
		closeTunnel();

		SvpnServiceManager.getInstance().stopVpnBackground();
	}

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The delegate must be registered before the native thread starts so tunnel requests reach
        // openTun; START_STICKY lets the system restart the service and rerun this.
        SvpnServiceManager.getInstance().registerDelegate(this);
        SvpnServiceManager.getInstance().startVpnThread();
        return START_STICKY;
    }
}
