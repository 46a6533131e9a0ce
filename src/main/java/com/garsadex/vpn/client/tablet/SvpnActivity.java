/*
 * Serves as the base for the tablet client's activities and ties each screen's lifecycle to the
 * VPN session. onCreate/onDestroy bind the time-and-flux query service and a connectivity
 * receiver. onResume/onPause register the OOM and time-query receivers, and onStart/onStop check
 * the logout flag and join or leave the app event bus. Logout requests from the event bus, the
 * time-query broadcast and onStart all go through svpnLogout, which runs an AsyncTask that stops
 * the VPN service, file transfers and the server session before doLocalLogout clears settings and
 * opens the next screen. If no modules are configured or the locale has changed, the lifecycle
 * hooks restart the whole app instead.
 */
package com.garsadex.vpn.client.tablet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.tablet.RdpViewActivity;
import com.garsadex.vpn.client.service.init.AppState;
import com.garsadex.vpn.client.service.model.Model;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.timeqry.LocalBinder;
import com.garsadex.vpn.client.service.timeqry.QryTimes;
import com.garsadex.vpn.client.service.timeqry.TimeQryService;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.ui.SvpnNotification;
import com.garsadex.vpn.client.service.work.WorkManager;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.tablet.easyfile.data.EsTransferBroadReciver;
import com.garsadex.vpn.client.tablet.easyfile.data.NetWorkChangeBroadReciver;
import com.garsadex.vpn.client.tablet.eventbus.EventMessage;
import com.garsadex.vpn.client.tablet.eventbus.GarsadexEventBus;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;
import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;
import com.garsadex.vpn.rdp.proto.channels.eim.EimChannel;

public abstract class SvpnActivity extends Activity {
	final static String TAG = SvpnActivity.class.getSimpleName();
	/**
	 * Registered in onResume and unregistered in onPause, so server logout commands only arrive
	 * while this screen is in the foreground.
	 */
	private TimeQuryBroadcastReceiver mDataTimeQueryReceiver = null;
	/**
	 * Stays null until onServiceConnected runs, because binding is asynchronous; every user checks
	 * for null first.
	 */
	public TimeQryService mTimeQueryservice = null;
	private ServiceConnection mTimeQryServiceConnection = null;
	protected boolean isOfflineLogin = false;
	/**
	 * 标识是否已经重启EC
	 */
	protected boolean isNeedRestartEC = false;

	private static final String URL_LOGOUT_STRING = "/por/logout.csp?rnd=0.123456";
	private Toast mToast = null;
	/**
	 * Logout causes passed to svpnLogout and doLocalLogout; they decide whether the time service
	 * is stopped, whether a progress dialog or timeout toast appears, and which screen opens
	 * afterwards.
	 */
	private final int L3VPN_LOGOUT = 0;
	private final int ACTIVE_LOGOUT = 1;
	private final int SVR_CMD_LOGOUT = 2;
	private final int DINGTALK_LOGOUT = 3;
	private static final int LOGOUT_STARTED = 0;
	private static final int LOGOUT_FINISHED = 1;
	/**
	 * Static, so the state is shared by all instances of every subclass; doLogout ignores new
	 * requests while it is LOGOUT_STARTED, and onDestroy resets it if it cancels a running task.
	 */
	static int sSvpnloutState = LOGOUT_FINISHED;
	ProgressDialog mLogoutDialog = null;
	AsyncTask<Void, Void, Integer> mLogoutTask = null;

	private OomBroadcastReceiver mOomReceiver = null;

	private NetWorkBroadcastReceiver mNetWorkReceiver;

	private void destoryObject() {
		Log.d(TAG, "destoryObject");
		// Defaults to true, so an unset flag counts as logged out.
		boolean isLogout = (Boolean) SettingCache.getInstance().getSettingOrDefault("twfid.logout", true);
		// isAssignableFrom holds when RcNavActivity is the runtime class or a subclass of it, so
		// the settings are released only from that screen.
		boolean isRCNavActivity = getClass().isAssignableFrom(RcNavActivity.class);
		Log.d(TAG, "destoryObject, isLogout is " + isLogout + ", isRCNavActivity is " + isRCNavActivity);
		if (isLogout && isRCNavActivity) {
			Log.d(TAG, "SettingManager twfid logout.");
			// Each store is released and then its enabled flag is set back to true, undoing the
			// false that doLocalLogout set just before.
			SystemConfiguration.release();
			SettingCache.release();
			RcSettings.release();

			SystemConfiguration.enabled = true;
			SettingCache.enabled = true;
			RcSettings.enabled = true;
		}
	}

	final void doLocalLogout(int logoutType) {
		Log.d(TAG, "call logout method.");

		// Marks the notification offline and sets the cur_state global to false before the login
		// data is cleared.
		doWithOffline();

		// 清除state数据
		SettingCache settingCache = SettingCache.getInstance();
		settingCache.putSetting("twfid.logout", true);

		SettingCache.offlineFlag = false;
		// Saves the twfid state now that the logout flag is set and the offline flag is cleared,
		// so later onStart checks see the session as ended.
		settingCache.saveTwfid();


		// Hook for subclasses; it runs before the RDP sessions are shut down.
		onLogout();

		// 注销的时候，关闭互登过程中启动的远程连接进程
		RdpSessionManager.getInstance().shutdown();

		// The three setting stores stay disabled unless destoryObject releases and re-enables
		// them.
		SystemConfiguration.enabled = false;
		RcSettings.enabled  = false;
		SettingCache.enabled = false;

		Intent intent = null;
		Log.c(TAG, "logoutType is " + logoutType + "; AutoLoginActivity has login value" + AutologinActivity.ecHasLogin);
		// A DINGTALK logout always returns through the deep link; server-command and L3VPN logouts
		// do so only when the auto-login flow had logged in; every other case, including
		// ACTIVE_LOGOUT, goes back to ConnectActivity.
		if ((logoutType ==  DINGTALK_LOGOUT) || (logoutType ==  SVR_CMD_LOGOUT && AutologinActivity.ecHasLogin) || (logoutType ==  L3VPN_LOGOUT && AutologinActivity.ecHasLogin)) {
			intent = new Intent();
			// Builds the deep link from the server address, code and redirect URL that
			// AutologinActivity saved at login.
			Uri uri = Uri.parse(String.format("garsadex://easyconnect/dingding/?vpn=%s&code=%s&url=%s", AutologinActivity.serverIP, AutologinActivity.code, AutologinActivity.redirectUrlString));
			intent.setData(uri);
		} else {
			// 增加回退到登录页面的地方
			intent = new Intent(SvpnActivity.this, ConnectActivity.class);
		}
		// CLEAR_TOP closes any activities that sit above the target in the task when the target is
		// already there.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Runs after startActivity, so the next screen is already queued when the settings are
		// released and this activity finishes.
		destoryObject();
		finish();
	}

	/**
	 * Synchronized together with the state check, so two Model events that arrive close together
	 * start only one logout.
	 */
	private synchronized void doLogout() {
		if (sSvpnloutState != LOGOUT_FINISHED) return;
		// Removes the sticky Model event; otherwise the next registerSticky in onStart would
		// deliver it again and trigger another logout.
		AppState.getInstance().getEventManager().getEventBus().removeStickyEvent(Model.class);
		svpnLogout(ACTIVE_LOGOUT);
	}

	private void doWithOffline() {
		Log.d(TAG, "do with offline.");
		SvpnNotification notification = new SvpnNotification(this);
		notification.setOnline(false);
		SettingCache.getInstance().putGlobal("cur_state", false);
	}

	private void doWithOnline() {
		Log.d(TAG, "do with online.");
		SvpnNotification notification = new SvpnNotification(this);
		notification.setOnline(true);
		//通知rcNav状态改变
		SettingCache.getInstance().putGlobal("cur_state", true);
	}

	final void onEthStateChanged(boolean isConnected) {
		Log.d(TAG, "onEthStateChanged " + (isConnected ? "connected" : "disconnected"));
		if (isConnected) {
			doWithOnline();
		}else {
			doWithOffline();
			// Only a loss of network pauses the RDP sessions; regaining it updates the
			// notification and cur_state but does not resume them.
			RdpSessionManager.getInstance().pauseSessions(isConnected);
		}
	}

	/**
	 * Event-bus callback, run on the main thread, for a Model event; registration as sticky in
	 * querySslVpnState means a Model posted before this screen started is delivered at once.
	 */
	public void onEventMainThread(Model result) {
		doLogout();
	}

	/**
	 * Empty hook that subclasses override to clean up their own state on logout; it is also called
	 * from the OOM receiver.
	 */
	protected void onLogout() {

	}

	/**
	 * Called from every onStart: a session already marked logged out (or never marked) leads to a
	 * server-command logout, otherwise the screen joins the event bus to hear about later logouts.
	 */
	private void querySslVpnState() {
		boolean logoutValue = (Boolean) SettingCache.getInstance().getSettingOrDefault("twfid.logout", true);
		if(logoutValue) {
			Log.c(TAG, "service was logout.");
			svpnLogout(SVR_CMD_LOGOUT);
		} else {
			if (!AppState.getInstance().getEventManager().getEventBus().isRegistered(this)) {
				AppState.getInstance().getEventManager().getEventBus().registerSticky(this);
			}
		}
	}

	private void registerNetworkBroadcastReceiver() {
		Log.d(TAG, "registerNetWorkBroadcastReceiver.");
		// Only the RcNavActivity screen watches connectivity, so the notification and RDP pause
		// logic run once and not per screen.
		if(!this.getClass().isAssignableFrom(RcNavActivity.class)) {
			return;
		}
		if (mNetWorkReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			mNetWorkReceiver = new NetWorkBroadcastReceiver();
			registerReceiver(mNetWorkReceiver, intentFilter);
		}
	}

	private void registerOomBroadcastReceiver() {
		Log.d(TAG, "registerOomBroadcastReceiver.");
		if (mOomReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			// A custom action name, so it is registered through registerAppReceiver with the
			// not-exported flag on newer platforms.
			intentFilter.addAction("android_oom");
			mOomReceiver = new OomBroadcastReceiver();
			registerAppReceiver(mOomReceiver, intentFilter);
		}
	}

	private void registerTimeQueryReceiver() {
		Log.d(TAG, "registerTimeQueryReceiver.");
		if (mDataTimeQueryReceiver == null) {
			mDataTimeQueryReceiver = new TimeQuryBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.garsadex.vpn");
			registerAppReceiver(mDataTimeQueryReceiver, filter);
		}
	}

	/**
	 * From API 33 on, the receiver is registered with RECEIVER_NOT_EXPORTED so broadcasts from
	 * other apps do not reach it; older platforms use the plain call.
	 */
	private Intent registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return registerReceiver(receiver, filter);
	}

	/**
	 * 重启整个应用。
	 */
	private void restartEC() {
		Log.d(TAG, "do restart EC.");
		// The flag is checked by onCreate, onStart and onResume alike, so the restart runs at most
		// once per activity instance even when all three see the condition.
		if(isNeedRestartEC) {
			Log.c(TAG, "isNeedRestartEC current value is true.");
			return ;
		}
		isNeedRestartEC = true;
		Intent intent = new Intent("com.garsadex.vpn.client.service.timeqry.TimeQryService");
		intent.setPackage(getPackageName());
		// 停止时间流量查询服务
		stopService(intent);

		doWithOffline();
		// The VPN service is closed before ProcessUtils relaunches the app entry, so the new
		// process does not find the old tunnel running.
		SvpnServiceManager.getInstance(). closeVpnService(this);

		// 拉起易连接
		ProcessUtils.restartECToEntry(this);

	}

	private void unRegisterNetWorkBroadcastReceiver() {
		Log.d(TAG, "unRegisterNetworkBroadcastReceiver.");
		if (mNetWorkReceiver != null) {
			unregisterReceiver(mNetWorkReceiver);
			mNetWorkReceiver = null;
		}
	}

	private void unRegisterOomBroadcastReceiver() {
		Log.d(TAG, "unRegisterOomBroadcastReceiver.");
		if (mOomReceiver != null) {
			unregisterReceiver(mOomReceiver);
			mOomReceiver = null;
		}
	}

	private void unRegisterTimeQueryReciver() {
		Log.d(TAG, "unRegisterTimeQueryReciver.");
		if (mDataTimeQueryReceiver != null) {
			unregisterReceiver(mDataTimeQueryReceiver);
			mDataTimeQueryReceiver = null;
		}
	}
	protected void bindServiceDone() {
	}
	protected void bindTimeQueryService() {
		// In share-tunnel mode no connection is created, so the service is never bound; a
		// connection that already exists still passes.
		if(mTimeQryServiceConnection == null && WorkManager.getInstance().isShareTunnelMode()) {
			return;
		}
		Log.d(TAG, "bindTimeQueryService.");
		if (!getClass().isAssignableFrom(RcNavActivity.class)) {
			return;
		}
		if(mTimeQryServiceConnection == null) {
			mTimeQryServiceConnection = new TimeQueryServiceConnection();
			Intent intent = new Intent("com.garsadex.vpn.client.service.timeqry.TimeQryService");
			intent.setPackage(getPackageName());
			// bindService returning false only means the bind could not start; the connection
			// field stays set, so no second attempt is made.
			if(!bindService(intent, mTimeQryServiceConnection, Context.BIND_AUTO_CREATE)) {
				Log.b(TAG, "fail to bind timequery service");
			}
		}
	}


	/**
	 * Returns null when the service is not bound yet; callers must handle that.
	 */
	protected QryTimes getFluxInfo(){
		QryTimes fluxInfo = null;
		if(mTimeQueryservice != null){
			fluxInfo = mTimeQueryservice.getServerInfo();
		}else{
			Log.c(TAG, "fail to get TimeQry binder.");
		}

		return fluxInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Material theme is set after super.onCreate but before subclasses set their content
		// view, so it applies to their layouts.
		if(Build.VERSION.SDK_INT >=21){
			setTheme(android.R.style.Theme_Material);
		}
		isOfflineLogin = SettingCache.getInstance().isOfflineLogin();
		if (SystemConfiguration.getInstance().isNoModules() || AppUtils.hasLocaleChanged()) {
			restartEC();
		} else {
			if(!isOfflineLogin) {
				// 绑定时间流量查询服务
				bindTimeQueryService();
				// 注册网络变化广播
				registerNetworkBroadcastReceiver();
			}
		}
	}

	@Override
	protected void onDestroy() {

		// Clears the auto-login flag whenever any screen is destroyed, so a later logout only
		// takes the deep-link route for a fresh auto-login.
		AutologinActivity.ecHasLogin = false ;
		if(!isOfflineLogin) {
			// 解绑时间流量查询服务
			unBindTimeQueryService();
			// 注销网络变化广播
			unRegisterNetWorkBroadcastReceiver();
		}

		if (mLogoutDialog != null && mLogoutDialog.isShowing()) {
			mLogoutDialog.dismiss();
			mLogoutDialog = null;
		}

		if (mLogoutTask != null) {
			try {
				// Cancelling skips onPostExecute, so the state is reset here by hand; otherwise
				// doLogout would stay blocked for the rest of the process.
				mLogoutTask.cancel(true);
			} catch (Exception ignored) {

			}
			mLogoutTask = null;
			sSvpnloutState = LOGOUT_FINISHED;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 设置时间查询为慢速
		if (mTimeQueryservice != null) {
			// Slow polling while no screen is in the foreground; onResume and onServiceConnected
			// switch it back to fast.
			mTimeQueryservice.setFastUpdate(false);
		}
		if(!isOfflineLogin) {
			// 注销广播
			unRegisterTimeQueryReciver();
			unRegisterOomBroadcastReceiver();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 设置时间查询为快速
		if (mTimeQueryservice != null) {
			mTimeQueryservice.setFastUpdate(true);
		}
		if (SystemConfiguration.getInstance().isNoModules() || AppUtils.hasLocaleChanged()) {
			restartEC();
		} else {
			if(!isOfflineLogin) {
				// 注册oom广播
				registerOomBroadcastReceiver();
				// 注册流量变化广播
				registerTimeQueryReceiver();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if(SystemConfiguration.getInstance().isNoModules() || AppUtils.hasLocaleChanged()) {
			restartEC();
		} else {
			// 每次显示界面时查询能否使用ssl vpn
			querySslVpnState();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with the registration in querySslVpnState, so only started screens receive Model
		// events.
		if (AppState.getInstance().getEventManager().getEventBus().isRegistered(this)) {
			AppState.getInstance().getEventManager().getEventBus().unregister(this);
		}
	}

	/**
	 * Reuses one Toast per activity, so rapid calls replace the text and duration in place rather
	 * than queuing several toasts.
	 */
	protected void showToast(int stringId, boolean isLonger) {
		if (mToast == null) {
			mToast = Toast.makeText(this, stringId, isLonger ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		} else {
			mToast.setDuration(isLonger ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			mToast.setText(stringId);
		}
		mToast.show();
	}

	protected void showToast(String stringId, boolean isLonger) {
		if (mToast == null) {
			mToast = Toast.makeText(this, stringId, isLonger ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		} else {
			mToast.setDuration(isLonger ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			mToast.setText(stringId);
		}
		mToast.show();
	}

	public void svpnLogout(final int logoutType) {
		Log.c(TAG, "svpn logout, isActive " + logoutType);
		// In share-tunnel mode every logout is refused, including server commands.
		if(WorkManager.getInstance().isShareTunnelMode()) {
			Log.c(TAG, "Share tunnel model. Logout is forbidden");
			return;
		}

		// A server-command logout leaves the time service running; the other causes stop it even
		// when a logout task is already in progress, because this runs before the duplicate check
		// below.
		if(logoutType == L3VPN_LOGOUT || logoutType == ACTIVE_LOGOUT || logoutType == DINGTALK_LOGOUT) {
			Intent intent = new Intent("com.garsadex.vpn.client.service.timeqry.TimeQryService");
			intent.setPackage(getPackageName());
			// 停止时间流量查询服务
			stopService(intent);
		}

		// Only one logout task per activity; later calls return here after the service stop above.
		if(mLogoutTask != null) {
			return;
		}


		EventMessage message = new EventMessage("topic_logut","");
		GarsadexEventBus.getInstance().post(message);

		mLogoutTask = new AsyncTask<Void, Void, Integer>() {

			// Field initialiser, so the host is read when the task is built on the calling thread,
			// not in the background.
			String url = (String) SettingCache.getInstance().getGlobal("global_host") + URL_LOGOUT_STRING;

			@Override
			protected void onPreExecute() {
				 sSvpnloutState = LOGOUT_STARTED;
				// The progress dialog is only shown for logouts the user started; the others run
				// silently and end with a toast.
				if(logoutType == ACTIVE_LOGOUT || logoutType == DINGTALK_LOGOUT) {
					mLogoutDialog = new ProgressDialog(SvpnActivity.this);
					mLogoutDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mLogoutDialog.setMessage(SvpnActivity.this.getString(R.string.dialog_logout_progress));
					mLogoutDialog.setCancelable(false);
					mLogoutDialog.show();
				}
			}

			@Override
			protected Integer doInBackground(Void... urls) {
				// An offline login has no server session, so the background work is skipped and
				// the local logout still happens in onPostExecute.
				if(isOfflineLogin) {
					return null;
				}
				// 注销web
				if (Build.VERSION.SDK_INT >= 14) {
					SvpnServiceManager manager = SvpnServiceManager.getInstance();
					if(manager.isServiceRun()){
						manager.stopVpnService(SvpnActivity.this);
					}
				}

				//暂停所有文件传输任务
				TransferFM.getInstance().pauseAllTask();

				//删除easyfile加密的文件
				EimChannel.deleteTempFile();

				//释放easyfile公共文件资源
				ESCommon.destroy();
				EsTransferBroadReciver.destroy();
				NetWorkChangeBroadReciver.destroy();

				String authCipher = SystemConfiguration.getInstance().getAuthCipher();
				HttpConnect httpConnect = new HttpConnect();
				// Caps the logout request at five seconds; the reply is never read and failures
				// are only logged, so local logout goes ahead whatever the server does.
				httpConnect.setTimeOut(5000);
				//此处不关心注销情况
				try{
					httpConnect.requestStringWithURL(url, null, "POST", authCipher);
				}catch(Exception e){
					Log.b(TAG, String.format("request service exception:%s", url));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {

				// Only ACTIVE_LOGOUT dismisses the dialog here; a DINGTALK dialog is dismissed by
				// onDestroy after doLocalLogout calls finish.
				if(logoutType == ACTIVE_LOGOUT && mLogoutDialog != null && mLogoutDialog.isShowing()) {
					mLogoutDialog.dismiss();
					mLogoutDialog = null;
				}else if(logoutType == SVR_CMD_LOGOUT && AutologinActivity.bootstage == AutologinActivity.status.FromAuto || logoutType == L3VPN_LOGOUT || logoutType == SVR_CMD_LOGOUT) {
					showToast(R.string.twfid_timeout, true);
				}

				doLocalLogout(logoutType);
				// Cookies are reset after doLocalLogout, so the next login starts without the old
				// session cookies.
				HttpConnect.initializeCookies();
				mLogoutTask = null;

				sSvpnloutState = LOGOUT_FINISHED;
			}
		};

		// 执行异步任务
		mLogoutTask.execute();
	}

	protected void unBindTimeQueryService() {
		if(mTimeQryServiceConnection == null && WorkManager.getInstance().isShareTunnelMode()) {
			return;
		}
		Log.d(TAG, "unBindTimeQueryService.");
		if (mTimeQryServiceConnection != null) {
			unbindService(mTimeQryServiceConnection);
			mTimeQryServiceConnection = null;
		}
	}

	protected void updateTimeQry(){
		SettingCache.getInstance().putGlobal("timeqry_update", 0);
	}

	class TimeQueryServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The cast only works for a local binder from a service in the same process.
			mTimeQueryservice = ((LocalBinder) binder).getService();
			Log.d(TAG, "TimeQuery Service onServiceConnected");
			// 设置时间查询为快速
			mTimeQueryservice.setFastUpdate(true);
			// Hook that lets subclasses act once mTimeQueryservice is usable.
			bindServiceDone();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mTimeQueryservice = null;
			Log.d(TAG, "TimeQuery Service onServiceDisconnected");
		}
	}

	class TimeQuryBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0 and falls to the default branch; 1 is a server logout
			// command and 2 is a data update ignored here.
			int msgType = intent.getIntExtra("msgType", 0);
			switch (msgType) {
			case 2:
				// 更新消息不做处理
				break;
			case 1:
				svpnLogout(SVR_CMD_LOGOUT);
				break;
			default:
				Log.c(TAG, "Unkown TimeQuery broadcast message.");
				break;
			}
		}
	}

	class NetWorkBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Mobile data is checked before Wi-Fi; either one being connected counts as online,
			// and only when neither is does the screen go offline.
			if (mobNetInfo != null && mobNetInfo.isConnected()) {
				// 网络连接着
				onEthStateChanged(true);
				Log.c(TAG, "Network " + mobNetInfo.getTypeName() + " is connected.");
			} else if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
				// 网络连接着
				onEthStateChanged(true);
				Log.c(TAG, "Network " + wifiNetInfo.getTypeName() + " is connected.");
			} else {
				// 网络没有连接
				onEthStateChanged(false);
				Log.c(TAG, "Network is disconnected." + intent);
			}
		}
	}

	class OomBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.c(TAG,"Recive oom broadcast message.");

			// 当前Activity为会话，弹出提示信息，并且注销登陆
			if (SvpnActivity.this.getClass().isAssignableFrom(RdpViewActivity.class)) {
				showToast(R.string.rdp_error_oom, true);

				// Ends the RDP sessions and this screen without the server logout that svpnLogout
				// performs.
				onLogout();
				RdpSessionManager.getInstance().shutdown();
				finish();
			}
		}
	}
}
