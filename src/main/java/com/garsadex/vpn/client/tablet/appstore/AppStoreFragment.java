/*
 * Hosts the app store screen with two panes: a paged grid of installed apps, and a pull-to-refresh
 * list of all store apps whose action button installs, updates, launches or cancels. AppManager2
 * supplies the list that the adapter shows. AppDownloader reports progress and completion by
 * download id, and mDownloadList maps that id back to the list item. AppManager reports installs
 * and removals, after which the matching item and the installed grid are refreshed. Each
 * AppDownloadInfo moves through numeric install states and keeps its previous state in its
 * download-state field, so a cancel, failure or uninstall can restore it.
 */
package com.garsadex.vpn.client.tablet.appstore;

import com.garsadex.vpn.client.tablet.R;
import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.appstore.AppChangeListener;
import com.garsadex.vpn.client.service.appstore.AppDownloadInfo;
import com.garsadex.vpn.client.service.appstore.AppDownloader;
import com.garsadex.vpn.client.service.appstore.AppEntry;
import com.garsadex.vpn.client.service.appstore.AppListListener;
import com.garsadex.vpn.client.service.appstore.AppManager;
import com.garsadex.vpn.client.service.appstore.AppManager2;
import com.garsadex.vpn.client.service.appstore.DownloadListener;
import com.garsadex.vpn.client.service.appstore.AppListFetcher;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.eventbus.EventMessage;
import com.garsadex.vpn.client.tablet.eventbus.EventReceiver;
import com.garsadex.vpn.client.tablet.eventbus.GarsadexEventBus;
import com.garsadex.vpn.client.tablet.utils.PermissionUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements every callback interface itself, so this one object receives layout, list-update,
 * app-change, download, action-button and grid-click events.
 */
public class AppStoreFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener,
        AppListListener, AppChangeListener, DownloadListener,
        AppsListAdapter.OnActionButtonClickListener, InstalledPageAdapter.OnItemClickListener {
    private static final String TAG = "AppStore.AppStoreFragment";

    public static final int SHOW_INSTALLED_APPS = 0;
    public static final int SHOW_ALL_APPS = 1;

    private View mAppStore = null;
    private InstalledPageAdapter mPageAdapter = null;
    private ViewPager mPager = null;
    private CirclePageIndicator mIndicator = null;

    // all apps list and adapter
    private ListView allAppListView = null;
    private RefreshableView refreshableView = null;
    /**
     * Same list object the adapter displays, obtained from AppManager2.getApps() in onCreateView;
     * the state changes below mutate its items in place.
     */
    private List<AppDownloadInfo> mAppsList = null;
    AppsListAdapter mListAdapter = null;

    // app downloader
    AppDownloader mDownloader = null;
    /**
     * Maps a download id returned by startDownload to the item being downloaded. Entries are added
     * when a download starts and removed on cancel or completion, so callbacks for ids not in the
     * map are ignored.
     */
    final LongSparseArray<AppDownloadInfo> mDownloadList = new LongSparseArray<AppDownloadInfo>();

    private AppManager mAppManager = null;
    AppManager2 mAppListManager = null;

    /**
     * Pane that onCreateView shows; set by newInstance and by the two show methods.
     */
    private int mShowing = SHOW_INSTALLED_APPS;

    /**
     * Shared instance handed out by newInstance and released by destroyInstance, so the fragment
     * and its inflated view outlive individual attachments.
     */
    private static AppStoreFragment mInstance = null;

    /**
     * On logout, stops all downloads and pending icon loads; this method does not change any
     * item's state.
     */
    private void handleLogoutEvent() {
        stopDownLoadTasks();
        if(null != mListAdapter) {
            mListAdapter.cancel();
        }
    }

    private void initView() {
        mPager = (ViewPager) mAppStore.findViewById(R.id.installed_pager);
        // The listener stays registered until onGlobalLayout gets a positive item count, which
        // happens once the pager has been measured.
        mPager.getViewTreeObserver().addOnGlobalLayoutListener(this);

        mPageAdapter = new InstalledPageAdapter(getFragmentManager(), null);
        mPageAdapter.setOnItemClickListener(this);
        mPager.setAdapter(mPageAdapter);

        // Posting defers the first fill until initView returns, by which point mIndicator, which
        // refreshInstalledTab also notifies, has been assigned below.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refreshInstalledTab();
            }
        });

        mIndicator = (CirclePageIndicator) mAppStore.findViewById(R.id.indicator_installed);
        mIndicator.setViewPager(mPager);

        allAppListView = (ListView) mAppStore.findViewById(R.id.AppStore_ListView);
        mListAdapter = new AppsListAdapter(getActivity(), mAppsList);
        mListAdapter.setListView(allAppListView);
        mListAdapter.setOnActionButtonClickListener(this);
        allAppListView.setAdapter(mListAdapter);

        refreshableView = (RefreshableView) mAppStore.findViewById(R.id.refreshable_view);
        refreshableView.setListView(allAppListView);//设置ListView
        allAppListView.setOnTouchListener(refreshableView);//给ListView设置触摸事件

        // Pulling down asks AppManager2 to reload; the refresh header is closed again in
        // onAppListUpdate.
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                mAppListManager.refresh();
            }
        }, 0);    //为这个自定义RefreshableView设置监听器
    }

    @SuppressLint("NewApi")
    private boolean isNeedPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                return true;
            }
        } else {
            List<String> deniedPermissions = new ArrayList<>();
            deniedPermissions.add(permission.WRITE_EXTERNAL_STORAGE);
            List<String> deniedPermissionList = PermissionUtil.getNotGrantedPermissions(deniedPermissions, getActivity());
            if (!deniedPermissionList.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the shared instance only on first use. The type, SHOW_INSTALLED_APPS or
     * SHOW_ALL_APPS, replaces the pane choice even on a reused instance and takes effect at the
     * next onCreateView.
     */
    public static AppStoreFragment newInstance(int type) {
        if (null == mInstance) {
            mInstance = new AppStoreFragment();
        }
        mInstance.mShowing = type;
        return mInstance;
    }

    /**
     * Releases what the shared instance holds: the package-change receiver, every running download
     * and the AppManager2 singleton. It then drops the instance, so the next newInstance builds a
     * new fragment and view.
     */
    public static void destroyInstance() {
        if (null == mInstance) {
            return;
        }

        if (null != mInstance.mAppManager) {
            mInstance.mAppManager.unregisterReceiver();
        }
        if (null != mInstance.mDownloader) {
            mInstance.mDownloader.cancelAll();
        }
        AppManager2.clearInstance();
        mInstance = null;
    }

    /**
     * Rebuilds the installed grid from AppManager's current list, and notifies the indicator so
     * its dots match the adapter's pages.
     */
    final void refreshInstalledTab() {
        mPageAdapter.clearData();
        mPageAdapter.addItems(mAppManager.getEasyAppList());
        mPageAdapter.notifyDataSetChanged();
        mIndicator.notifyDataSetChanged();
    }

    private void stopDownLoadTasks() {
        if (null != mDownloader) {
            mDownloader.cancelAll();
        }
    }

    /**
     * Only the logout topic is acted on; any other topic is only logged.
     */
    @EventReceiver
    public void handleEventBus(final EventMessage msg) {
        final String topic = msg.getEventTopic();
        Log.info(TAG, "handleEventBus topic: " + topic);

        if (topic.equals("topic_logut")) {
            handleLogoutEvent();
        }
    }

    @Override
    public void onAppListUpdate(AppManager2 manager) {
        // The pull-to-refresh header is closed only when the all-apps pane is showing and the view
        // has loaded once; the list is redrawn in every case.
        if(mShowing == SHOW_ALL_APPS && refreshableView != null && refreshableView.loadOnce) {
            refreshableView.finishRefreshing();
        }
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAppRemoved(String packageName) {
        Log.debug(TAG, "removed: " + packageName);
        // Only an item in state 1 (launch caption) with a matching name is reset, and it goes back
        // to the state saved when its download started. For example, an app downloaded from state
        // 2 shows update again after removal. Incoming names carry a "package:" prefix, which is
        // added here before comparing.
        for (AppDownloadInfo all: mAppsList) {
            if ((all.getInstallState() == 1)
                && (packageName.equals("package:" + all.getPackageName()))) {
                all.setInstallState(all.getDownloadState());
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
        refreshInstalledTab();
    }

    @Override
    public void onClick(int pos) {
        final AppDownloadInfo item = (AppDownloadInfo) mListAdapter.getItem(pos);

        switch (item.getInstallState()) {
            case 1:
                if (mAppManager.launchApp(item.getPackageName())) {
                    break;
                }
                // launching failed, go back to the previous state
                item.setInstallState(item.getDownloadState());
                // -1 marks that no previous state is saved.
                item.setDownloadState(-1);
                mListAdapter.notifyDataSetChanged();
                break;

            case 0:
            case 2:
            case 6:

                // Without storage access no download starts; a broadcast asks the host to obtain
                // the permission and the click is dropped.
                if (isNeedPermission()) {
                    Log.info(TAG, "need Permission ");
                    Intent intent = new Intent();
                    intent.setAction("com.garsadex.action.NEEDPERMISSION");
                    intent.putExtra("permission_message", getString(R.string.st_permit));
                    getActivity().sendBroadcast(intent);
                    break;
                }

                // The dialog built here is shown only when logNetworkType below says confirmation
                // is needed.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String downloadTitle = SFApplication.getAppContext().getResources().getString(R.string.download_title);
                String downloadMessage = SFApplication.getAppContext().getResources().getString(R.string.download_message);
                builder.setTitle(downloadTitle);
                builder.setMessage(downloadMessage);
                builder.setCancelable(false);
                //没有网络提示
                if (!AppListFetcher.isNetworkAvailable()) {
                    Toast toast = Toast.makeText(getActivity(), R.string.no_downlod_network, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // With no network, the item is not changed and the toast is the only feedback.
                    return;
                }
                // ask for confirmation before downloading
                else if (!AppListFetcher.logNetworkType()) {
                    builder.setPositiveButton(R.string.title_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same steps as the direct download below, run only if the user
                            // confirms; the cancel button leaves the item untouched.
                            long downloadId = mDownloader.startDownload(item.getPackageUrl());
                            Log.debug(TAG, "downloadId: " + downloadId);
                            item.setSize(downloadId);
                            item.setDownloadState(item.getInstallState());
                            item.setInstallState(3);
                            item.setProgress(0.00f);
                            mDownloadList.put(downloadId, item);
                            mListAdapter.notifyDataSetChanged();
                        }
                    });

                    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    builder.show();
                    return;
                }

                // Direct path, taken when logNetworkType returns true. The size field holds the
                // download id until completion or cancel, the prior state is saved as the download
                // state, and the item enters state 3. For example, an item in state 0 ends with
                // downloadState 0, installState 3 and progress 0.
                long downloadId = mDownloader.startDownload(item.getPackageUrl());
                Log.debug(TAG, "downloadId: " + downloadId);
                item.setSize(downloadId);
                item.setDownloadState(item.getInstallState());
                item.setInstallState(3);
                item.setProgress(0.00f);
                mDownloadList.put(downloadId, item);

                mListAdapter.notifyDataSetChanged();
                break;

            case 3:
                Log.debug(TAG, "cancel download " + item.getSize());
                // The download id was stored in the size field at start. Removing the map entry
                // first means any late progress or completion callback for this id is ignored.
                mDownloadList.remove(item.getSize());
                mDownloader.cancelDownload(item.getSize());
                item.setSize((long) (-1));

                // Restore the state saved when the download began, then clear the saved one.
                item.setInstallState(item.getDownloadState());
                item.setDownloadState(-1);
                mListAdapter.notifyDataSetChanged();
                break;

            case 4:
                // In state 4 the checksum field holds the value onDownloadComplete received, and
                // installApk is given it again as the file to install.
                String fileName = item.getChecksum();
                Log.debug(TAG, "installing.." + fileName);
                mAppManager.installApk(fileName);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GarsadexEventBus.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated and the managers are created only once; a reused instance returns
        // the same view, keeping list and download state.
        if (mAppStore == null) {
            mAppStore = inflater.inflate(R.layout.fragment_appstore, container, false);
            mDownloader = new AppDownloader();
            mDownloader.setListener(this);
            mAppManager = new AppManager(getActivity());
            mAppManager.setListener(this);
            // Paired with unregisterReceiver in destroyInstance, not in onDestroy.
            mAppManager.registerReceiver();

            mAppListManager = AppManager2.getInstance();
            mAppsList = mAppListManager.getApps();

            // initView needs mAppManager and mAppsList to be set first.
            initView();
            mAppListManager.refresh();
        }

        if (SHOW_ALL_APPS == mShowing) {
            showAllAppsTab();
        } else {
            showInstalledTab();
        }

        return mAppStore;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GarsadexEventBus.getInstance().unRegister(this);
    }

    @Override
    public void onDownloadComplete(long downloadId, String checksum) {
        Log.debug(TAG, "download complete: " + downloadId);
        // A null item means the id is not tracked, for example a cancelled download, and it is
        // ignored. A non-empty checksum means success: the item enters state 4 and installation
        // starts at once. An empty checksum restores the saved state.
        AppDownloadInfo item = mDownloadList.get(downloadId);
        if (null != item) {
            if (!TextUtils.isEmpty(checksum)) {
                item.setInstallState(4);
                Log.debug(TAG, "installing.." + checksum);
                item.setChecksum(checksum);
                mAppManager.installApk(checksum);
            } else {
                Log.debug(TAG, "download failed: " + downloadId);
                item.setInstallState(item.getDownloadState());
            }
            // Dropped in both cases so the id can no longer be matched.
            mDownloadList.remove(downloadId);
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Until the pager is measured the count is not positive, so the listener stays for the
        // next layout pass. The first positive count sets the page capacity and removes the
        // listener.
        int width = mPager.getMeasuredWidth();
        int height = mPager.getMeasuredHeight();
        int maxItems = InstalledFragment.getMaxItemCount(getActivity(), width, height);

        Log.debug(TAG, "Max item per page: " + maxItems);
        if (maxItems > 0) {
            mPageAdapter.setPageCapacity(maxItems);
            mPageAdapter.notifyDataSetChanged();

            mIndicator.notifyDataSetChanged();

            mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    public void onInstallComplete(String packageName) {
        Log.debug(TAG, "installed:" + packageName);
        // An item becomes state 1 only if the installed version equals its listed version, so
        // installing a different version leaves its button unchanged. Names carry the "package:"
        // prefix here too.
        for (int pos = 0; pos < mListAdapter.getCount(); pos++) {
            AppDownloadInfo all = (AppDownloadInfo) mListAdapter.getItem(pos);
            String appName = all.getPackageName();

            if (packageName.equals("package:" + appName)
                    && all.getVersion().equals(mAppManager.getInstalledVersion(appName))) {
                all.setInstallState(1);
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
        refreshInstalledTab();
    }

    @Override
    public void onItemClick(AppEntry item) {
        mAppManager.launchApp(item.packageName);
    }

    @Override
    public void onProgressUpdate(long downloadId, long downloadedSize, long totalSize) {
        Log.debug(TAG, downloadId + ": " + downloadedSize + "/" + totalSize);
        // Progress is stored as a fraction; for example, 512 of 2048 bytes gives 0.25, shown as
        // 25% by the adapter, which redraws only that row instead of the whole list.
        AppDownloadInfo item = mDownloadList.get(downloadId);
        if (null != item) {
            item.setProgress((float) downloadedSize / totalSize);
            mListAdapter.updateProgress(item);
        }
    }

    /**
     * Does nothing before the view exists. Showing this pane registers the fragment as
     * AppManager2's listener, so list updates reach onAppListUpdate.
     */
    public void showAllAppsTab() {
        Log.debug(TAG, "showAllAppsTab()");
        if (mAppStore == null)
            return;
        mAppStore.findViewById(R.id.AppStore_InstalledLayout).setVisibility(View.GONE);
        mAppStore.findViewById(R.id.AppStore_AllappLayout).setVisibility(View.VISIBLE);

        //list列表动态请求
        if (null != mAppListManager) {
            mAppListManager.setListener(this);
        }

        mShowing = SHOW_ALL_APPS;
        Log.debug(TAG, "show AllAppsTab");
    }

    /**
     * Hides the all-apps list; this method does not clear the AppManager2 listener that
     * showAllAppsTab set.
     */
    public void showInstalledTab() {
        Log.debug(TAG, "showInstalledTab()");
        if (mAppStore == null)
            return;
        mAppStore.findViewById(R.id.AppStore_AllappLayout).setVisibility(View.GONE);
        mAppStore.findViewById(R.id.AppStore_InstalledLayout).setVisibility(View.VISIBLE);

        mShowing = SHOW_INSTALLED_APPS;
        Log.debug(TAG, "show InstalledTab");

    }
}
