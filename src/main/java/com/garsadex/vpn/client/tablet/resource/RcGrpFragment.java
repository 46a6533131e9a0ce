/*
 * Drives the left navigation panel of the client screen, which has three lists switched by title
 * buttons: resource groups, file-manager folders and app-store entries. Each selection fills the
 * shared R.id.details container with a matching detail fragment. onActivityCreated either starts
 * the background config task or, on restore, builds the UI at once. onStart and onStop pair
 * listener registration with showing any password dialog that was deferred while hidden, and
 * onResume refreshes the lists. The selected indexes, the folder list mClassList and the
 * isRigister flag are shared by the switch methods, so their calls must stay in step.
 * Package-level helpers for login-time setup also live here: logo caching, cookie and user
 * settings, the VPN service start and the time-query service.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.appstore.AppListUpdateObserver;
import com.garsadex.vpn.client.service.appstore.AppManager;
import com.garsadex.vpn.client.service.data.DataManager;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.ESFolder;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.init.AppState;
import com.garsadex.vpn.client.service.notify.ServiceHub;
import com.garsadex.vpn.client.service.resource.ResourceBase;
import com.garsadex.vpn.client.service.resource.WebResourceHandler;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.ServerAddressUtil;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.work.AWorkManager;
import com.garsadex.vpn.client.service.work.ChangeType;
import com.garsadex.vpn.client.service.work.InitState;
import com.garsadex.vpn.client.service.work.TaskController;
import com.garsadex.vpn.client.service.work.WorkEvent;
import com.garsadex.vpn.client.service.work.WorkManager;
import com.garsadex.vpn.client.service.work.WorkStateListener;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.appstore.AppStoreAdapter;
import com.garsadex.vpn.client.tablet.appstore.AppStoreFragment;
import com.garsadex.vpn.client.tablet.dialog.FullScreenDialog;
import com.garsadex.vpn.client.tablet.easyfile.EsLocalFileFragment;
import com.garsadex.vpn.client.tablet.easyfile.EsPersonalFileFragment;
import com.garsadex.vpn.client.tablet.easyfile.EsPublicFileFragment;
import com.garsadex.vpn.client.tablet.easyfile.EsRecentFileFragment;
import com.garsadex.vpn.client.tablet.easyfile.EsShareActivity;
import com.garsadex.vpn.client.tablet.easyfile.EsTransferFileFragment;
import com.garsadex.vpn.client.tablet.easyfile.data.EsFileManagerAdapter;
import com.garsadex.vpn.client.tablet.setting.IConfigCallback;
import com.garsadex.vpn.client.tablet.setting.PasswdEditFragment;
import com.garsadex.vpn.client.tablet.setting.RdpRcConfListFragment;
import com.garsadex.vpn.client.tablet.utils.PermissionUtil;
import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;
import com.garsadex.vpn.rdp.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 客户端Activity内容展示框架类
 */
public class RcGrpFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, WorkStateListener, IConfigCallback {
    /**
     * Log tag for this class; some calls log under the literal "resource" instead.
     */
    static final String TAG = RcGrpFragment.class.getSimpleName();

    // 界面布局中的组列表console
    private ListView mGrpListView = null;
    /**
     * These views are bound in onCreateView, so every handler that touches them needs the view to
     * exist first.
     */
    private ListView mEsListView;
    private Button mRcTitle;
    private Button mEsTitle;

    // 当前选中的组
    int mGrpSelectedIndex = 0;

    // 父Activity
    RcNavActivity mParentActivity = null;
    /**
     * Broadcast action that mNotifyReceiver listens for; it is registered in onCreateView and
     * unregistered in onDestroyView.
     */
    public static final String ACTION_NEEDPERMISSION =
            "com.garsadex.action.NEEDPERMISSION";

    /**
     * 客户端组列表集合
     */
    ArrayList mRcGroups = null;
    /**
     * Request code for the VPN consent screen. handleL3VpnService also passes it straight to
     * onActivityResult when no consent is needed.
     */
    private static final int REQUEST_VPNSERVICE = 2;
    public static final String MESSAGE_KEY_PERMISION = "permission_message";
    private static final int DIALOG_IP_CONFLIC = 7;
    private static final int DIALOG_IP_KICK = 8;
    private static final int DIALOG_IP_SHORTAGE = 9;
    private static final int DIALOG_IP_OTHER = 10;
    private static final int DIALOG_DEVICE_NOT_SUPPORT = 11;
    private static final int DIALOG_L3VPN_START_FAILED = 14;
    /**
     * Holds a password dialog built while the fragment was not showing; onStart shows it and
     * clears the field so it appears only once.
     */
    private PasswdEditFragment mPasswdEditFragment = null;
    /**
     * True from onActivityCreated or onStart until onStop. It decides whether a password dialog is
     * shown at once or kept for onStart.
     */
    private boolean isShowing = false;
    private static final int INIT_FAILURE = 0;
    private static final int INIT_SUCCESS = 1;
    private static final int INIT_OFFLINE = 2;

    /**
     * l3vpn停止，用户主动退出，服务器下发退出
     */
    private final int L3VPN_LOGOUT = 0;
    private final int ACTIVE_LOGOUT = 1;
    private final int SVR_CMD_LOGOUT = 2;

    /**
     * Entries for the file-manager list, rebuilt by initRecource. Index 0 is the home entry, 1 the
     * local share, then any private or shared folders, and a transfer entry last when transfers
     * exist. showEsDetails depends on these positions.
     */
    private ArrayList mClassList = null;

    //记录去EasyFile页标志位
    private int mEcSelectedIndex = 1;

    /*
     * 广播监听传输模块的action
     */
    private IntentFilter mFilter = null;

    /**
     * Tracks whether mReceiver is registered, so register and unregister calls stay paired.
     * switchToResourceManager clears it and switchToFileManager sets it again.
     */
    private boolean isRigister = false;
    private EsFileManagerAdapter mEsFileAdapter = null;
    private GrpDataAdapter mGrpDataAdapter = null;
    boolean   isOfflineLogin     = false;
    /**
     * Directory handed to the file fragments as "visitDirctory". A list click sets it to null so
     * the fragment opens at its own default.
     */
    private String mLastPath = null;
    /**
     * Request code for the runtime storage-permission request; it is matched in
     * onRequestPermissionsResult.
     */
    public static final int MSG_REQUEST_PERMISSIONS = 0x06;
    private ListView mAppListView = null;
    Button mAppTitile = null;
    /**
     * Stays -1 until onStart sets it to 0 or 1. switchToAppStore uses it as the row to select and
     * click.
     */
    private int mAppListSelectedIndex = -1;
    /**
     * These static flags outlive a single fragment instance within the process. onCreateView
     * checks two of them to decide whether the title red-dot observer is attached again.
     */
    static boolean appTitleHasShownReddot = false;
    private static boolean appStoreClicked = false;
    private static boolean appTitleClicked = false;
    private AppListUpdateObserver mTitleFlagManager = null;
    AppStoreAdapter mAppStoreAdapter = null;
    WorkManager mWorkConfig = null;
    AWorkManager mAWorkManager = null;
    // 安全认证模块
    ServiceHub mSvpnModel = null;
    private FullScreenDialog mDialog = null;
    /**
     * Passed to SvpnServiceManager.init so the VPN service can report back to this fragment.
     */
    private final Handler svpnSericeHandler = new SvpnServiceHandler(this);

    /**
     * widget click listener，处理控件点击响应
     */
    @Override
    public void onClick(View v) {
        /**
         * 进入资源列表
         */
        Log.d(TAG,"rc group list clicked"+v.getId());
        // Each title switches only when its list is currently hidden, so tapping the active tab
        // again does nothing. The file tab goes through handleEsTitle because storage access may
        // be needed first.
        switch (v.getId()) {
            case R.id.rc_title:
                if (mGrpListView.getVisibility() == View.INVISIBLE) {
                    switchToResourceManager();
                }
                break;
            case R.id.es_title:
                handleEsTitle();
                break;
            case R.id.app_title:
                if (mAppListView.getVisibility() == View.INVISIBLE) {
                	switchToAppStore();
                }
                break;
            default:
                break;
        }
    }

    /*
     * 得到启动子Activity的Bundle
     */
    private Bundle getEsBundle(int index) {
        // Reads the storage id of the ESFolder at the given index; the index must be inside
        // mClassList.
        Bundle bundle = new Bundle();
        bundle.putInt("storage_id", ((ESFolder)mClassList.get(index)).getStorageId());
        return bundle;
    }

    @SuppressLint("NewApi")
	private List getNotGrantedPermissions(List permission) {
        List res = new ArrayList();
        // Below API 23, or when the app targets below 23, runtime permissions do not apply, so an
        // empty list means nothing is missing. A missing context gives the same empty result.
        // Otherwise only the permissions reported as not granted are returned; for example, one
        // ungranted permission out of two gives a one-item list.
        if (Build.VERSION.SDK_INT < 23) {
            return res;
        }
        
        Context context = getContext();
        if (context == null) {
        	return res;
        }
        
        ApplicationInfo appinfo = context.getApplicationInfo();
        if (appinfo.targetSdkVersion < 23) {
            return res;
        }

        Iterator iterator = permission.iterator();
        while (iterator.hasNext()) {
            String permissionStr = (String) iterator.next();
            if (context.checkSelfPermission(permissionStr) != PackageManager.PERMISSION_GRANTED) {
                res.add(permissionStr);
            }
        }
        return res;
    }

    private void gobackToDingtalk() {
        // Opens a fixed deep-link URI through the parent activity. NEW_TASK lets the target start
        // in its own task.
        Intent intent = new Intent();
        String dingTalkUrl = "dingtalk://qr.dingtalk.com/ding/home.html";
        Uri dingTalkUri = Uri.parse(dingTalkUrl);
        intent.setData(dingTalkUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mParentActivity.startActivity(intent);
    }
    
    final void handleBusiness() {
    	// handlePswStratege returns true only when it has shown or queued a password dialog or
    	// reminder; in every other case the default resource opens at once.
    	if (! handlePswStratege()) {
    		goDefaultPage();
    	}
    }
    
    final void handleEfs() {

        // Makes sure the user's local directory exists before the cloud API starts. Any failure is
        // ignored so initCloudApi still runs.
        try {
			String path = Util.getUserLocalPath();
	    	File dirPath = new File(path);
	    	if (!dirPath.exists()) {
	    		dirPath.mkdirs();
	    	}
        } catch (Exception ex) {}
        
    	ESCommon.getInstance().initCloudApi();
    }
    
    @SuppressLint("NewApi")
	private void handleEsTitle() {
        // On API 30 and above, all-files access is required, and without it only a dialog is
        // shown. Older versions request WRITE_EXTERNAL_STORAGE at runtime and return.
        // onRequestPermissionsResult does not switch tabs, so after granting, the user taps the
        // title again to reach the file manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean hasRWPermission = Environment.isExternalStorageManager();
            if (!hasRWPermission) {
            	PermissionUtil.showFileAccessPermissionDialog(getActivity(), 
                        getString(R.string.initializing_message));
                return;
            }
    	} else if (isNeedPermission()) {
            if (PermissionUtil.checkShowTipDialog(getActivity())) {
                showPermissionTipDialog(getString(R.string.initializing_message));
            }
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String[] permissionStrings = new String[permissions.size()];
            permissions.toArray(permissionStrings);
            requestPermissions(permissionStrings, MSG_REQUEST_PERMISSIONS);
            return;
        }
        if (mEsListView.getVisibility() == View.INVISIBLE) {
            switchToFileManager();
        }
    }
    
    final void handleL3VpnService() {
        // Offline mode only clears dialog 4. Online on API 14 and above, a non-null prepare()
        // intent means the user must confirm the VPN first. A null intent means consent already
        // exists, so onActivityResult is called directly with RESULT_OK and both paths share the
        // same service start.
        if (mWorkConfig.isOffline()) {
            mParentActivity.removeDialog(4);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SvpnServiceManager manager = SvpnServiceManager.getInstance();
            manager.init(svpnSericeHandler);
            if (manager.checkVpnServiceEnv()) {
                Intent intentVpn = manager.prepare(mParentActivity);
                if (intentVpn != null) {
                    //如果返回不为null，需弹框让用户确认是否启动vpn服务
                    startActivityForResult(intentVpn, REQUEST_VPNSERVICE);
                } else {
                    onActivityResult(REQUEST_VPNSERVICE, Activity.RESULT_OK, null);
                }
            } else {
                // The VPN environment check failed, so the waiting dialog is cleared and the PPTP
                // state is checked instead.
                mParentActivity.removeDialog(4);
                ResourceBase.checkPptpState();
            }
        }
    }
    
    private boolean handlePswStratege() {

    	// Offline login skips the password strategy entirely, and the false result lets
    	// handleBusiness go on to goDefaultPage.
    	if (mWorkConfig.isOffline()) {
    		return false;
    	}
    	
    	Object data = null;
        boolean show = false;
        boolean needChange = false;
        SettingCache cache = SettingCache.getInstance();

        // equals(1) matches only a boxed Integer with value 1. With the default 0, the strategy
        // branch is skipped.
        data = cache.getGlobalOrDefault("need_show_psw_strategy", 0);
        if (data.equals(1)) {
            show = true;
        }

        if (show) {
            data = cache.getGlobalOrDefault("psw_strategy_code", 0);
            // Bit 0x04 of the strategy code forces a password change. Code 6 (binary 110) has it
            // set and shows the forced-change alert, returning false. Code 3 (binary 011) does
            // not, so the edit dialog is built instead.
            if (((Integer) data & 0x04) != 0) {
                needChange = true; //强制修改密码
            }
            if (needChange) {
                mParentActivity.showAlertMsg(mParentActivity, R.string.dialog_msg, R.string.pwp_force_create);
                return false;
            } else {
                mPasswdEditFragment = new PasswdEditFragment();
                mPasswdEditFragment.setCancelable(false);
                mPasswdEditFragment.configCallback = this;
                // If the fragment is hidden, the dialog stays in mPasswdEditFragment and onStart
                // shows it later.
                if (isShowing) {
                    mPasswdEditFragment.show(this.getFragmentManager(), "dialog");
                    mPasswdEditFragment = null;
                }
            }
            return true;
        } else {
        	// With no strategy to show, a reminder message from the system configuration may still
        	// be shown. It returns true so handleBusiness does not open the default page.
        	boolean isNeed = SystemConfiguration.getInstance().hasPwpRemindMsg();
        	String msg = SystemConfiguration.getInstance().getPwpRemindMsg();
        	if (isNeed) {
            	this.mParentActivity.showAlertMsg(this.mParentActivity, this.getString(R.string.dialog_msg), 
            			msg, new PwpRemindListener(this));
            	return true;
        	}
        }
        return false;
    }

    private void hidePermissionTipDialog() {
        // Called from onResume, so the permission tip closes when the user returns from the
        // permission screen.
        if (null != mDialog) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    final void initConfigInBackground() {
        // Runs InitVpnConfigTask with this fragment. It is used on first creation and when the
        // work mode moves from start to offline.
        InitVpnConfigTask task = new InitVpnConfigTask(this);
        task.execute();
    }

    /**
     * 初始化logo配置的方法
     *
     * @return boolean true：配置logo成功，false:配置logo失败
     */
    final boolean initCustomLogoConfig() {
        // Without the parent activity there is neither preferences nor file storage, so it fails
        // at once.
        if (mParentActivity == null) {
            Log.a("resource", "initCustomLogoConfig: no context");
            return false;
        }

        SystemConfiguration config = SystemConfiguration.getInstance();

        String logoCustom = (String) config.getValue(3, "Logo.custom");
        String logoMd5 = (String) config.getValue(3, "Logo.LogoMd5");
        String logoPath = (String) config.getValue(3, "Logo.LogoPath");
        SharedPreferences sharedConfig =
                mParentActivity.getSharedPreferences("CustomLogo", 0);
        SharedPreferences.Editor editor = sharedConfig.edit();
        boolean ret = true;
        String md5 = sharedConfig.getString("logoMd5", "");

        // This loop runs a single pass and only serves so that break can jump to the shared
        // ending. Custom logo on (value non-null and not "0") needs both an MD5 and a path, or it
        // fails. Custom logo off stores false and returns true.
        while (true) {
            if (logoCustom != null && logoCustom.compareTo("0") != 0) {
                if (logoMd5 == null || logoPath == null) {
                    ret = false;
                    break;
                }

                // When the server MD5 equals the stored one, the cached file is reused without
                // downloading. The MD5 is stored only after a successful write, so a failed
                // download is retried on the next login.
                if (logoMd5.compareTo(md5) != 0) {
                    DataManager dm = DataManager.getInstance();
                    byte[] buf = (byte[]) dm.requestGet(logoPath);
                    if (buf == null) {
                        Log.a("resource", "initCustomLogoConfig: download logo failed");
                        ret = false;
                        break;
                    }
                    
                    try {
                        // Mode 0 is MODE_PRIVATE, so the file lives in app-private storage and any
                        // earlier logo is overwritten.
                        FileOutputStream out = mParentActivity.openFileOutput("logoCustom.png", 0);
                        out.write(buf);
                        out.close();
                    } catch (Exception e) {
                        Log.a("resource", "initCustomLogoConfig: write customLogo.png failed");
                        e.printStackTrace();
                        ret = false;
                        break;
                    }
                    
                    editor.putString("logoMd5", logoMd5);
                } 
                
                editor.putBoolean("logoCustom", true);
                break;
            }

            editor.putBoolean("logoCustom", false);
            break;
        }

        // Any failure path leaves logoCustom false even if an earlier step set it to true.
        if (ret == false) {
            editor.putBoolean("logoCustom", false);
        }

        // apply() commits the preference changes asynchronously; the return value reflects only
        // this method's own checks.
        editor.apply();
        return ret;
    }
    
    /**
     * 初始化模块对象
     */
    private void initRecource() {
        // Rebuilds the list from scratch on each call, so repeated calls never duplicate entries.
        mClassList.clear();

        //private path
        ArrayList privateList = null;

        SystemConfiguration config =
                SystemConfiguration.getInstance();

        privateList = config.getPrivatePaths();

        ESFolder home = new ESFolder();
        home.setName(getString(R.string.easy_file_home));
        mClassList.add(home);

        ESFolder localPath = new ESFolder();
        localPath.setName(getString(R.string.easy_file_localshare));
        mClassList.add(localPath);

        // Server folders are added only when logged in online and isVersionAtLeast10 is true.
        // Entries with a null map or a null isPrivatePath are skipped, and any value other than
        // "true" or "false" adds nothing. storage_id and storage_control are read as decimal
        // strings.
        if (privateList != null && !isOfflineLogin &&
                SystemConfiguration.getInstance().isVersionAtLeast10()) {
            boolean containsPrivate = false;
            for (int i = 0; i < privateList.size(); i++) {
                Map subItem = (Map) privateList.get(i);
                if (subItem == null) {
                    continue;
                }
                if (subItem.get("isPrivatePath") == null) {
                    continue;
                }
                if (subItem.get("isPrivatePath").equals("true")) {
                    containsPrivate = true;
                    ESFolder privFolder = new ESFolder();
                    privFolder.setName(getString(R.string.easy_file_privateshare));
                    privFolder.setText((String) subItem.get("text"));
                    Object storId =  subItem.get("storage_id");
                    if (storId != null) {
						privFolder.setStorageId(Integer.valueOf((String) storId));
					}
                    Object storControl = subItem.get("storage_control");
                    if(storControl != null) {
                        privFolder.setStorageControl(Integer.valueOf((String) storControl));
                    }
                    mClassList.add(privFolder);
                } else if (subItem.get("isPrivatePath").equals("false")) {
                    ESFolder staticpath = new ESFolder();
                    String name = getString(R.string.easy_file_sharefolder);
                    int index = subItem.get("text").toString().lastIndexOf("\\");
                    // The folder-name suffix is the text after the last backslash, added unless
                    // only one non-private entry is counted. With [private, "\\srv\docs"], the
                    // size is 2 minus 1, so the name has no suffix. With two shared paths "\\a\x"
                    // and "\\b\y", the names get "(x)" and "(y)". containsPrivate counts only
                    // private entries seen so far, so a private entry listed after a shared one is
                    // not subtracted.
                    if (index != -1 && (privateList.size() - (containsPrivate ? 1 : 0) != 1)) {
            			name += "(" + subItem.get("text").toString().substring(index + 1) + ")";
            		}
                    staticpath.setName(name);
                    staticpath.setText(subItem.get("isPrivatePath").toString());
                    Object storId =  subItem.get("storage_id");
                    if (storId != null) {
						staticpath.setStorageId(Integer.valueOf((String) storId));
					}
                    Object storControl = subItem.get("storage_control");
                    if(storControl != null) {
                        staticpath.setStorageControl(Integer.valueOf((String) storControl));
                    }
                    mClassList.add(staticpath);
                }
            }
        }

        // The transfer entry is appended last, which showEsDetails relies on. Its count skips
        // tasks of type 2; types 1, 2 and 1 give a count of 2. The entry still appears when every
        // task is type 2.
        ArrayList transferList = SettingCache.getInstance().getTransferInfos();

        if (transferList != null && !isOfflineLogin && 
               SystemConfiguration.getInstance().isVersionAtLeast10()) {
            int num = 0;
            //统计类型不为2的传输任务
            for (int i = 0; i < transferList.size(); i++) {
                if (((ESFile) transferList.get(i)).getEsTransferTask().getTaskType() != 2) {
                    num++;
                }
            }
            if (transferList.size() != 0) {
                ESFolder transfer = new ESFolder();
                transfer.setName(getString(R.string.easy_file_transfer));
                transfer.setNum(num);
                mClassList.add(transfer);
            }
        }
    }

    @SuppressLint("NewApi")
    final boolean isNeedPermission() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> notGranted = PermissionUtil.getNotGrantedPermissions(permissions, getActivity());
        if (notGranted.isEmpty()) {
            return false;
        }
        return true;
    }

    final void onInitFailure() {
        // The alert's listener receives this fragment, so the chosen action can act on it after
        // initialization fails.
        mParentActivity.showAlertMsg(mParentActivity, 
                getString(R.string.dialog_msg),
                getString(R.string.init_error),
                new InitFailureListener(this));
    }
    
    final void onInitTryAgain() {
        // Asks the user to check the network; the retry listener gets this fragment to start over.
        mParentActivity.showAlertMsg(mParentActivity, 
                getString(R.string.dialog_msg),
                getString(R.string.asknetstate),
                new InitRetryListener(this));
    }

    private void refreshRcList() {
        // Does nothing before initUI has created the adapter. A null group list leaves the shown
        // rows unchanged.
        if (null != mGrpDataAdapter) {
            mRcGroups = RcSettings.getInstance().getGroups();
            if (null != mRcGroups) {
                mGrpDataAdapter.update(mRcGroups);
            }
        }
    }

    private void refreshUI(TaskController taskCtrl) {
        // This applies only in work mode. A missing app shows a dialog and stops the refresh. A
        // change from start to offline marks the task as running and starts the config task. A
        // CHANGED component shows a dialog. The isFinishing checks avoid showing dialogs on an
        // activity that is closing.
        if (!mWorkConfig.isEnabled()) {
            return;
        }

        Log.c(TAG, "Refresh UI. Current state:" + taskCtrl.toString());

        /**< 应用未安装的场景 */
        if (!mAWorkManager.isInstalled()) {
            if (null != mParentActivity && !mParentActivity.isFinishing()) {
                mParentActivity.showAWorkUninstalledDialog();
            }
            return;
        }

        /**< 安全认证模式由启动状态切换为离线状态场景 */
        if (mWorkConfig.isOffline()
                && taskCtrl.initState == InitState.INIT_START) {
            mSvpnModel.setTaskCallback(InitState.INIT_RUNNING);
            initConfigInBackground();
        }

        /**< 安全认证模式或者AWorkconfig值变化场景 */
        if (ChangeType.CHANGED == taskCtrl.changeType) {
            if (null != mParentActivity && !mParentActivity.isFinishing()) {
                mParentActivity.showComponentChangedDialog();
            }
        }
    }

    final void setTwfConfig() {
        // Stores the TWFID cookie of the global host together with the unescaped phone and note,
        // and saves them. It then stores the login name. If the last user name differs or is
        // empty, the RDP settings are reset to their defaults; moving from user A to user B resets
        // them. A null last name leaves them unchanged.
        SettingCache settings = SettingCache.getInstance();
        SystemConfiguration config = SystemConfiguration.getInstance();

        //设置twfid
        Object data = settings.getGlobal("global_host");
        HttpConnect connect = new HttpConnect();
        String twfid = connect.getCookie((String) data, "TWFID");
        settings.putSetting("twfid.twfid", (Object) twfid);

        String tel = (String) config.getValue(3, "Other.mobilephone");
        if (tel != null) {
            tel = ServerAddressUtil.unescapeHtml(tel);
            settings.putSetting("twfid.tel", (Object) tel);
        }
        String note = (String) config.getValue(3, "Other.user_note");
        if (note != null) {
            note = ServerAddressUtil.unescapeHtml(note);
            settings.putSetting("twfid.note", (Object) note);
        }
        settings.saveTwfid();

        //设置用户名
        String username = (String) config.getValue(3, "Other.login_name");
        settings.putSetting("settings.userName", (Object) username);

        data = settings.getGlobal("last_username");
        if (data != null) {
            if (!data.equals(username) || data.equals("")) {
                settings.putSetting("settings.rdpAutoResolution", true);
                settings.putSetting("settings.rdpARSize", 2);
                settings.putSetting("settings.openRDP", false);
                settings.putSetting("settings.rdpReconnect", true);
                settings.putSetting("settings.rdpAutoShowKeyBoard", false);
                settings.putSetting("settings.rdpSndPlay", true);
                settings.putSetting("settings.rdpSndRecord", false);
                settings.putSetting("settings.rdpWidth", 800);
                settings.putSetting("settings.rdpHeight", 600);
                settings.putSetting("settings.rdpBpp", 16);
            }
        }
        settings.saveSettings();
    }

    private void showAppStoreDetails(int index) {
        // A stacked RDP config fragment is popped first. An app-store fragment that is already
        // shown only switches tab: index 0 shows installed apps, any other index shows all apps.
        // Otherwise a new one replaces the details. commitAllowingStateLoss lets this run even
        // after the activity state has been saved.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.details);

        if (fragment != null && fragment instanceof RdpRcConfListFragment) {
            getFragmentManager().popBackStack();
        }

        if (null != fragment && fragment instanceof AppStoreFragment) {
            if (fragment instanceof AppStoreFragment) {
                if (0 == index) {
                    ((AppStoreFragment)fragment).showInstalledTab();
                } else {
                    ((AppStoreFragment)fragment).showAllAppsTab();
                }
            }
            return;
        } else {
            getFragmentManager().popBackStack();
            Fragment details = null;
            details = AppStoreFragment.newInstance((0 == index) ? 0 : 1);
            Bundle arguments = new Bundle();
            details.setArguments(arguments);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.details, details);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 查找并替换Fragment
     *
     * @param arg 待查找的Bundle
     */
    private void showDetails(Bundle arg) {

        // Replaces the details unless an RcListFragment is already there with equal arguments.
        // Bundle does not override equals, so only the very same Bundle instance counts as equal.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.details);

        if (fragment != null && fragment instanceof RdpRcConfListFragment) {
            getFragmentManager().popBackStack();
        }

        if (fragment == null || !(fragment instanceof RcListFragment)
                        || !((RcListFragment) fragment).getArguments().equals(arg)) {
            getFragmentManager().popBackStack();
            fragment = RcListFragment.newInstance(arg);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.details, fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Online, tmpr ends up as the storage id of the requested bundle. Offline, it stays -1, which
     * keeps public folders from opening.
     */
    private void showEsDetails(Bundle bundle, int index) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.details);
        int tmpr = -1;

        if (!isOfflineLogin) {
       		 if(fragment.getArguments() !=null) {
                tmpr = fragment.getArguments().getInt("storage_id");
       		 }
       		 tmpr = bundle.getInt("storage_id");
		}
        if (fragment != null && fragment instanceof RdpRcConfListFragment) {
            getFragmentManager().popBackStack();
        }

        //替换
        mEcSelectedIndex = index;

        // The index picks the fragment: 0 is recent, 1 is local, and the last index while
        // transfers exist is transfer, checked before 2 is personal; anything else is public.
        // Offline, a list of home, local and transfer sends index 2 to the transfer fragment, not
        // to personal. Each branch pops the back stack before replacing.
        if (mEcSelectedIndex == 0) {
            getFragmentManager().popBackStack();
            bundle.putString("visitDirctory", mLastPath);
            fragment = EsRecentFileFragment.newInstance(bundle);
        } else if (mEcSelectedIndex == 1) {
            getFragmentManager().popBackStack();
            bundle.putString("visitDirctory", mLastPath);
            fragment = EsLocalFileFragment.newInstance(bundle);
        } else if (mEcSelectedIndex == mClassList.size() - 1 &&
                SettingCache.getInstance().getTransferInfos().size() > 0) {
            getFragmentManager().popBackStack();
            bundle.putString("visitDirctory", mLastPath);

            fragment = EsTransferFileFragment.newInstance(bundle);
        } else if (mEcSelectedIndex == 2) {
            getFragmentManager().popBackStack();
            bundle.putString("visitDirctory", mLastPath);
            fragment = EsPersonalFileFragment.newInstance(bundle);
        } else {
        	
			if(tmpr == -1) {
				return;
			}
        	
            getFragmentManager().popBackStack();
            bundle.putString("visitDirctory", mLastPath);
            fragment = EsPublicFileFragment.newInstance(bundle);
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.details, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Binds the views and reads the offline flag before anything depends on it. The transfer
        // receiver is registered only once through isRigister. The app and file titles are hidden
        // in work mode or for one fixed user name.
        View view = inflater.inflate(R.layout.group, container, false);
        mGrpListView = (ListView) view.findViewById(R.id.grp_listview);
        mEsListView = (ListView)view.findViewById(R.id.file_mgr_listview);
        mAppListView = (ListView)view.findViewById(R.id.app_listview);
        mRcTitle = (Button) view.findViewById(R.id.rc_title);
        mEsTitle = (Button) view.findViewById(R.id.es_title);
        mAppTitile = (Button) view.findViewById(R.id.app_title);
        mParentActivity = (RcNavActivity) getActivity();
        isOfflineLogin = SettingCache.getInstance().isOfflineLogin();
        mRcGroups = new ArrayList();
        mClassList = new ArrayList();
        mFilter = new IntentFilter("com.garsadex.efs.change.transfer");
        if (!isRigister) {
            isRigister = true;
            mParentActivity.registerReceiver(mReceiver, mFilter);
        }
        mWorkConfig = WorkManager.getInstance();
        mAWorkManager = AWorkManager.getInstance(this.getActivity().getApplicationContext());
        mSvpnModel = AppState.getInstance().getEventManager();
        String user = (String)SettingCache.getInstance().getSettingOrDefault("settings.userName", (Object) "");

        if (mWorkConfig.isEnabled() || user.equals("sampleuser")) {
            mAppTitile.setVisibility(View.GONE);
            mEsTitle.setVisibility(View.GONE);
        }

        Log.d("resource", "onCreateView ...");
        mTitleFlagManager = new AppListUpdateObserver(new TitleShowCallback(this), new TitleHideCallback(this));
        //接收广播
        if (!appTitleHasShownReddot || !appTitleClicked) {
            mTitleFlagManager.attach();
        }
        // This registration is paired with the unregister call in onDestroyView.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEEDPERMISSION);
        this.getActivity().registerReceiver(mNotifyReceiver, filter);
        return view;
    }
    private BroadcastReceiver mNotifyReceiver = new NotifyReceiver(this);
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart......");

        // The work listener registered here is removed in onStop. A password dialog deferred while
        // hidden is shown now and cleared. The app list starts on row 0 when an app is installed,
        // and on row 1 otherwise.
        registerAWorkEventListener();
        isShowing = true;
        if (mPasswdEditFragment != null) {
            mPasswdEditFragment.show(this.getFragmentManager(), "dialog");
            mPasswdEditFragment = null;
        }
        mAppListSelectedIndex = (true != AppManager.noEasyAppInstalled(mParentActivity)) ? 0 : 1;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop......");
        // Clearing isShowing makes later password dialogs wait for the next onStart.
        isShowing = false;
        unregisterAWorkEventListener();
    }

    protected void initUI() {
        // Builds the three adapters and listeners. When isAfExtraInfo is true, the app and file
        // titles are disabled and grayed out. The default group is history when there are no
        // favorites but history exists, and favorites otherwise.
        mGrpDataAdapter = new GrpDataAdapter(this, mParentActivity, mRcGroups);
        mGrpListView.setAdapter(mGrpDataAdapter);
        mGrpListView.setOnItemClickListener(this);
        mAppListView.setOnItemClickListener(this);
        mEsListView.setOnItemClickListener(this);
        mAppStoreAdapter = new AppStoreAdapter(mParentActivity);
        mAppListView.setAdapter(mAppStoreAdapter);
        mEsFileAdapter = new EsFileManagerAdapter(mParentActivity, mClassList);
        mEsListView.setAdapter(mEsFileAdapter);

        mRcTitle.setOnClickListener(this);
        mEsTitle.setOnClickListener(this);
        mAppTitile.setOnClickListener(this);
        if (SystemConfiguration.getInstance().isAfExtraInfo()) {
            mAppTitile.setClickable(false);
            mEsTitle.setClickable(false);
            mAppTitile.setTextColor(getResources().getColor(R.color.gray));
            mEsTitle.setTextColor(getResources().getColor(R.color.gray));
            Drawable appImg = getResources().getDrawable(R.drawable.app_gray);
            // setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to
            // its minimum size first.
            appImg.setBounds(0, 0, appImg.getMinimumWidth(), appImg.getMinimumHeight());
            mAppTitile.setCompoundDrawables(null, appImg, null, null);
            Drawable esImg = getResources().getDrawable(R.drawable.file_gray);
            esImg.setBounds(0, 0, esImg.getMinimumWidth(), esImg.getMinimumHeight());
            mEsTitle.setCompoundDrawables(null, esImg, null, null);
        }
        mGrpListView.setVisibility(View.VISIBLE);
        mEsListView.setVisibility(View.INVISIBLE);
        RcSettings settings = RcSettings.getInstance();
        Bundle bundle = new Bundle();

        if (settings.getFavorites().isEmpty() && !settings.getHistory().isEmpty()) {
            bundle.putBoolean("showHistory", true);
            mGrpSelectedIndex = 1;
        } else {
            bundle.putBoolean("showFavorite", true);
            mGrpSelectedIndex = 0;
        }
        showDetails(bundle);
        mParentActivity.invalidateOptionsMenu();

        // Any pending offline upload is handed off before the file list is built.
        startShare();

        initRecource();
    }

    @Override
    public void configError(int error) {

    	// Reopens the password editor with the strategy tip turned off, deferring it the same way
    	// as handlePswStratege when the fragment is hidden.
    	mPasswdEditFragment = new PasswdEditFragment();
        mPasswdEditFragment.setCancelable(false);
        mPasswdEditFragment.configCallback = this;
        mPasswdEditFragment.disableShowStrageTip = true;
        if (isShowing) {
            mPasswdEditFragment.show(this.getFragmentManager(), "dialog");
            mPasswdEditFragment = null;
        }
    }

    @SuppressWarnings("unchecked")
	public void goDefaultPage() {
    	
		// Opens the configured default resource through WebResourceHandler; nothing happens when
		// offline or when no default is set.
		if (mWorkConfig.isOffline()) {
    		return;
    	}

		Map defRc = RcSettings.getInstance().getDefaultRc();
        if (defRc != null) {
        	WebResourceHandler handler = new WebResourceHandler();
            handler.open(mParentActivity, defRc);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Initialization is skipped when isNoModules is true. A fresh start runs the background
        // config task, while a restored state builds the UI directly.
        isShowing = true;

        if (!SystemConfiguration.getInstance().isNoModules()) {
            if (savedInstanceState == null) {
                initConfigInBackground();
            } else {
                initUI();
            }
        }
        TransferFM.getInstance().initContext(mParentActivity);
    }

    @Override
    public void onResume() {
        // Each resume reloads the groups, rechecks the work state, rebuilds the folder list and
        // closes the permission tip.
        Log.d(TAG, "onResume......");
        super.onResume();
        refreshRcList();
        refreshUI(mSvpnModel.getWorker());
        updateEsData();
        hidePermissionTipDialog();
    }

    final void startTimeQuery() {

    	// setPackage makes the service intent explicit, which startService requires on Android 5.0
    	// and later.
    	if (mWorkConfig.isOffline()) {
    		mParentActivity.stopTimeQry();
    	} else {
    		//启动时间查询服务
            Intent intent = new Intent("com.garsadex.vpn.client.service.timeqry.TimeQryService");
            intent.setPackage(mParentActivity.getPackageName());
            mParentActivity.startService(intent);
    	}
    }
    
    final void stopL3vpnThread() {
        // The same API 14 threshold as handleL3VpnService's ICE_CREAM_SANDWICH check, so it stops
        // only what that method could start.
        if (Build.VERSION.SDK_INT >= 14) {
            L3vpnStopThread stopthread = new L3vpnStopThread(this);
            stopthread.start();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the transfer receiver only if it is still registered, since
        // switchToResourceManager may already have removed it.
        super.onDestroy();
        if (isRigister) {
            mParentActivity.unregisterReceiver(mReceiver);
        }
        AppStoreFragment.destroyInstance();
        Log.d("resource", "onDestroy ...");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the NEEDPERMISSION registration in onCreateView.
        this.getActivity().unregisterReceiver(mNotifyReceiver);
        Log.d("resource", "onDestroyView ...");
    }

	@Override
	public void onAWorkStateChanged(WorkEvent status) {
		Log.c(TAG, "Get aWork event:" + status);
        // Login, uninstall and model changes rerun refreshUI; a resource change reloads only the
        // group list.
        switch (status) {
        case EVENT_LOGIN_CHANGED:
        case EVENT_UNINSTALL:
        case EVENT_EC_MODEL_CHANGED:
            refreshUI(mSvpnModel.getWorker());
            break;
        case EVENT_RES_CHANGED:
            refreshRcList();
            break;
        default:
            break;
        }
	}

    public void registerAWorkEventListener() {
        // Registration happens only in work mode, and unregisterAWorkEventListener uses the same
        // check, so the calls stay paired.
        if (WorkManager.getInstance().isEnabled()) {
            mAWorkManager.registerListener(this);
        }
    }

    public void unregisterAWorkEventListener() {
        if (WorkManager.getInstance().isEnabled()) {
            mAWorkManager.unregisterListener(this);
        }
    }

    @SuppressWarnings("unchecked")
	private void startShare() {
        // A pending offline upload path opens the share activity once. The path is cleared in
        // every case so a later initUI does not send it again.
        String path = SettingCache.getInstance().getOfflineUpload();
        if (path != null) {
            Intent intent = new Intent(mParentActivity, EsShareActivity.class);
            intent.putExtra("upload_path", path);
            intent.setAction(Intent.ACTION_SEND);
            mParentActivity.startActivity(intent);
        }
        SettingCache.getInstance().setOfflineUpload(null);
    }

    private final BroadcastReceiver mReceiver = new TransferReceiver(this);
    /**
     * 刷新文件管理列表数据
     */
	final void updateEsData() {
		// Rebuilds the folder list, then reuses the adapter if one exists; otherwise it creates
		// one bound to the list view.
		initRecource();
		if (mEsFileAdapter != null) {
			mEsFileAdapter.setList(mClassList);
		} else {
			mEsFileAdapter = new EsFileManagerAdapter(mParentActivity,
					mClassList);
			mEsListView.setAdapter(mEsFileAdapter);
		}
	}

    @SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
		// The highlight is redrawn only when the row changes. mLastPath is cleared so the chosen
		// folder opens at its default location.
		if (parent.getId() == R.id.file_mgr_listview) {

		    if(index != mEcSelectedIndex)
		    {
				((EsFileManagerAdapter)(mEsListView.getAdapter())).setSelectIndex(index);
				((BaseAdapter)mEsListView.getAdapter()).notifyDataSetChanged();
		    }
            mLastPath = null;
			showEsDetails(getEsBundle(index), index);

		} else if (parent.getId() == R.id.grp_listview) {
            //设置选中效果
            if (mGrpSelectedIndex == index) {
                return;
            }
			mGrpSelectedIndex = index;
			((BaseAdapter) mGrpListView.getAdapter()).notifyDataSetChanged();

			Bundle bundle = new Bundle();
			if (0 == index) {
				bundle.putBoolean("showFavorite", true);
			} else if (1 == index) {
				bundle.putBoolean("showHistory", true);
			} else {
				Map group = (Map) parent.getItemAtPosition(index);
				String grpId = (String) group.get("id");
				bundle.putString("grpId", grpId);
			}
			showDetails(bundle);
		} else if (parent.getId() == R.id.app_listview) {
			AppStoreAdapter adapter = (AppStoreAdapter) mAppListView
					.getAdapter();
			adapter.setSelectIndexId(index);
			mAppListSelectedIndex = index;
			// Row 1 is the all-apps entry: opening it hides the update flag and stops
			// switchToAppStore from attaching the update observer again.
			if (1 == index) {
				adapter.hideFlag();
				appStoreClicked = true;
			}
			adapter.notifyDataSetChanged();
			showAppStoreDetails(index);
		}
	}
	/*
     * （非 Javadoc）

     * @see android.app.Fragment#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode,
            int resultCode, Intent data) {
    	
    	// Besides the system result, this is called directly with RESULT_OK when the VPN consent
    	// was already granted.
    	if (requestCode == REQUEST_VPNSERVICE) {
            if (resultCode == Activity.RESULT_OK) {
                SvpnServiceManager.getInstance().startSvpnService(mParentActivity);
            } else { //没有同意vpn服务启动，直接返回
                Log.c(TAG, "cancel starting the vpn service!!");
                //移除对话框
                mParentActivity.removeDialog(4);
            }
        }
    }

    private void switchToResourceManager() {
        // The transfer receiver is unregistered while the file list is hidden. The details are
        // rebuilt from mGrpSelectedIndex the same way as in onItemClick.
        mGrpListView.setVisibility(View.VISIBLE);
        mEsListView.setVisibility(View.INVISIBLE);
        mAppListView.setVisibility(View.INVISIBLE);
        mAppTitile.setBackgroundResource(0);
        mEsTitle.setBackgroundResource(0);
        mRcTitle.setBackgroundResource(R.drawable.titlebar_background);
        RcSettings settings = RcSettings.getInstance();

        Bundle bundle = new Bundle();
        if (true == isRigister) {
            isRigister = false;
            mParentActivity.unregisterReceiver(mReceiver);
        }
        if (0 == mGrpSelectedIndex) {
	
            bundle.putBoolean("showFavorite", true);
        } else if (1 == mGrpSelectedIndex) {
            bundle.putBoolean("showHistory", true);
        } else {
            bundle.putString("grpId",
                    (String) ((Map) mGrpListView.getItemAtPosition(mGrpSelectedIndex)).get("id"));
        }
        showDetails(bundle);
    }

    final void switchToFileManager() {
        // Registers the transfer receiver again before showing files.
        mEsListView.setVisibility(View.VISIBLE);
        mGrpListView.setVisibility(View.INVISIBLE);
        mAppListView.setVisibility(View.INVISIBLE);
        mAppTitile.setBackgroundResource(0);
        mEsTitle.setBackgroundResource(R.drawable.titlebar_background);
        mRcTitle.setBackgroundResource(0);

        if (!isRigister) {
            isRigister = true;
            //注册广播接收者
            mParentActivity.registerReceiver(mReceiver, mFilter);
        }

        // A stored index past the end, for example when the transfer entry has gone, falls back to
        // local row 1 with no path. Otherwise the parent's current directory is reopened.
        if (mEcSelectedIndex >= mClassList.size()) {
            mEcSelectedIndex = 1;
            mLastPath = null;
        } else {
            mLastPath = mParentActivity.getDirctory();
        }

        mEsFileAdapter.setSelectIndex(mEcSelectedIndex);
        mEsFileAdapter.notifyDataSetChanged();

    	Bundle bundle = getEsBundle(mEcSelectedIndex);
    	showEsDetails(bundle, mEcSelectedIndex);//全局跳转
    }
    
    private void switchToAppStore() {
        mGrpListView.setVisibility(View.INVISIBLE);
        mEsListView.setVisibility(View.INVISIBLE);
        mAppListView.setVisibility(View.VISIBLE);
        mRcTitle.setBackgroundResource(0);
        mEsTitle.setBackgroundResource(0);

        // setBackgroundResource can replace the padding with the drawable's own, so the padding is
        // saved and restored around it.
        int paddingLeft = mAppTitile.getPaddingLeft();
        int paddingTop = mAppTitile.getPaddingTop();
        int paddingRight = mAppTitile.getPaddingRight();
        int paddingBottom = mAppTitile.getPaddingBottom();
        mAppTitile.setBackgroundResource(R.drawable.titlebar_background);
        mAppTitile.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        if (!appStoreClicked) {
            new AppListUpdateObserver(new AppListUpdateCallback(this), null).attach();
        }
        // Clicking the selected row runs onItemClick, which opens the matching app-store details.
        // The title observer is then detached for good.
        mAppStoreAdapter.setSelectIndexId(mAppListSelectedIndex);
        mAppListView.performItemClick(mAppListView.getChildAt(mAppListSelectedIndex),
                mAppListSelectedIndex, mAppListSelectedIndex);
        mTitleFlagManager.detach();
        appTitleClicked = true;
    }

    final void showPermissionTipDialog(String message) {
        // Reuses one dialog until hidePermissionTipDialog clears it.
        if (null == mDialog) {
            mDialog = new FullScreenDialog(getActivity(), message);
        }
        mDialog.show();
    }

    @SuppressLint("NewApi")
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        if (requestCode == MSG_REQUEST_PERMISSIONS) {
            boolean grantedPermissions = true;
            // Any denied result shows a toast and does not switch to the file list. An empty
            // result array, as from a cancelled request, counts as granted and shows nothing.
            // Other request codes go to the superclass.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions = false;
                    break;
                }
            }
            if (!grantedPermissions) {
                String message = getString(
                        R.string.permission_forbidden_msg,
                        getString(R.string.permission_storage));
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
