/*
 * Shows the remote resources of one source (favorites, history or a group, chosen by the fragment
 * arguments) either as a scrolling list or as pages of icon grids, and launches a resource when it
 * is tapped. initConfig copies the chosen source from RcSettings into mRcData, which is passed to
 * both the list adapter and the per-page icon adapters; refreshRcList reloads it when the work
 * manager reports a resource change while the fragment is resumed. Lifecycle order matters:
 * onCreateView binds the views and reads the saved display mode, onStart loads data and builds the
 * chosen view, and onResume registers for change events and refreshes. Tapping an item picks a
 * ResourceBase handler from the record's type and service, runs VPN, desktop-credential and
 * storage-permission checks, and then opens it. A context menu on the list adds or removes
 * favorites.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.rdp.RdpSessionListener;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.resource.IconLoader;
import com.garsadex.vpn.client.service.resource.ImageLoadListener;
import com.garsadex.vpn.client.service.resource.RdpResource;
import com.garsadex.vpn.client.service.resource.ResourceBase;
import com.garsadex.vpn.client.service.resource.WebResource;
import com.garsadex.vpn.client.service.resource.WebResourceHandler;
import com.garsadex.vpn.client.service.setting.ConnectionSettings;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.AWorkManager;
import com.garsadex.vpn.client.service.work.WorkEvent;
import com.garsadex.vpn.client.service.work.WorkManager;
import com.garsadex.vpn.client.service.work.WorkStateListener;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.setting.IConfigCallback;
import com.garsadex.vpn.client.tablet.setting.RdpRcConfDialog;
import com.garsadex.vpn.client.tablet.setting.RdpRcConfListFragment;
import com.garsadex.vpn.client.tablet.utils.PermissionUtil;
import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RcListFragment extends Fragment implements OnTouchListener, OnItemClickListener, ImageLoadListener,
        WorkStateListener, IConfigCallback {

    static final String TAG = RcListFragment.class.getSimpleName();

    /**
     * Argument keys read by initConfig, refreshRcList, initUI and showEntryHistory; the favorite
     * flag is tested before the history flag, and the group id is used only when neither is set.
     */
    public static final String ARG_SHOW_FAVORITE = "showFavorite";
    public static final String ARG_SHOW_HISTORY = "showHistory";
    public static final String ARG_GRPID = "grpId";

    /**
     * Context menu item ids; onCreateContextMenu adds exactly one of them depending on whether the
     * record is already a favorite.
     */
    private static final int MENU_ADD_FAVORITE = Menu.FIRST;
    private static final int MENU_REMOVE_FAVORITE = MENU_ADD_FAVORITE + 1;

    RcNavActivity mParentActivity = null;
    private ListView mRcListView;
    /**
     * Holds the records shown by this fragment; initConfig and refreshRcList clear and refill this
     * same list object rather than replacing it.
     */
    private ArrayList mRcData = null;

    private RcListDataAdapter mRcListDataAdapter = null;
    /**
     * One icon adapter per grid page, in page order, so index i here is the page index passed to
     * update in refreshRcList.
     */
    ArrayList mAdapterList = new ArrayList();
    /**
     * Id of the resource whose PPTP or L2TP dialog was opened from onItemClick, stored just before
     * that dialog is shown.
     */
    String mCurrentRcId = "-1";
    /**
     * When true, the next RdpRcConfDialog opened by onConfigButtonClick gets a focusUserName
     * argument, after which the flag is reset to false.
     */
    private boolean mFocusUserName = false;
    /**
     * Highest page index initIcon builds, so the icon view has at most five pages (indices 0 to
     * 4).
     */
    private static final int PAGE_SIZE = 4;
    private RdpSessionListener mRdpCallback;

    LinearLayout mIconLayout = null;
    ScrollLayout mScrollLayout = null;
    private PageControlView mPageControlView = null;
    private ImageView mIconModeView = null;
    private Button mFinishView = null;
    private Button mEditorView = null;
    /**
     * Columns per icon page (mAppCount) and rows per page (mRankCount); initIcon sets them from
     * the screen orientation.
     */
    int mAppCount = 4;
    int mRankCount = 3;
    private int mPgeNo = 0;
    private GridView mAppPage;
    /**
     * True when the icon grid is shown instead of the list; persisted as "settings.iconMode" by
     * switchShowMode and read back in onCreateView.
     */
    public boolean mSettingMode;
    private GestureDetector mGesture;
    /**
     * Codes accepted by setShow; ICON_MODE is resolved to one of the other two from showIconFavor.
     */
    private final int EDITOR_MODE = 1;
    private final int FININSH_MODE = 2;
    private final int ICON_MODE = 4;
    /**
     * True while icon editing is active; item clicks and the list context menu are ignored in this
     * state.
     */
    public boolean showIconFavor = false;

    /**
     * Cached handlers returned by getVisitor, created on first use and then reused; pptpVisitor
     * serves type 2 records and non-desktop type 1 records alike.
     */
    private ResourceBase pptpVisitor;
    private ResourceBase rdpVisitor;

    private ResourceBase webVisitor;
    IconLoader mImageLoader;
    /**
     * Set by initIcon to a tenth of the longer screen side, e.g. 1280 x 800 gives 128.
     */
    int mScale = 1;
    int itenWidth;
    int itemHight;
    private View rootLayout;
    IconLoader imageLoader;

    /**
     * Dialogs created once by createPPTPDialog and createL2TPDialog and reused on later calls.
     */
    private DialogFragment pptpDialog;
    private DialogFragment l2tpDialog;

    public static RcListFragment newInstance(Bundle args) {

        RcListFragment fragment = new RcListFragment();

        fragment.setArguments(args);

        return fragment;
    }

    public RcListFragment() {
    }

    /**
     * 使用pptp、l2tp服务时创建pptp、l2tp弹出框
     */

    private DialogFragment createPPTPDialog() {
        // Returns the existing dialog if there is one, so repeated taps show the same instance
        // instead of building a new one.
        if (pptpDialog != null) {
            return pptpDialog;
        }
        pptpDialog = new RcListFragmentClosure4(this);
        return pptpDialog;
    }

    /**
     * 使用L2tp服务时创建pptp、l2tp弹出框
     */
    private DialogFragment createL2TPDialog() {
        // Same reuse as createPPTPDialog, kept in a separate field for the L2TP case.
        if (l2tpDialog != null) {
            return l2tpDialog;
        }
        l2tpDialog = new RcListFragmentClosure5(this);
        return l2tpDialog;
    }

    /**
     * 获取访问资源
     *
     * @param rcMap 资源
     * @return ResourceBase 资源访问类
     */
    final ResourceBase getVisitor(Map rcMap) {
        // The record's "type" must be a numeric string and its "svc" entry must be present, since
        // both are dereferenced before any check.
        Object rcType = rcMap.get("type");
        int iRcType = Integer.parseInt((String) rcType);

        Object service = rcMap.get("svc");
        String svcType = service.toString().toLowerCase();

        // Type 2 maps to WebResource, type 1 to RdpResource for remote desktop services or
        // WebResource otherwise, type 0 to WebResourceHandler; any other type is logged and null
        // is returned.
        if (2 == iRcType) {

            pptpVisitor = (pptpVisitor == null) ? new WebResource() : pptpVisitor;

            return pptpVisitor;

        } else if (1 == iRcType) {

            if (RcSettings.getInstance().isRemoteDesktop(svcType)) {

                // The RDP handler is given its progress listener only when first created; the
                // listener itself is also created once and kept in mRdpCallback.
                if (rdpVisitor == null) {

                    rdpVisitor = new RdpResource();

                    if (mRdpCallback == null) {

                        mRdpCallback = new RdpProgressCallback(getActivity());
                    }

                    ((RdpResource) rdpVisitor).setListener(mRdpCallback);
                }
                rdpVisitor = (rdpVisitor == null) ? new RdpResource() : rdpVisitor;
                return rdpVisitor;

            } else {

                pptpVisitor = (pptpVisitor == null) ? new WebResource() : pptpVisitor;
                return pptpVisitor;
            }
        } else if (0 == iRcType) {

            webVisitor = (webVisitor == null) ? new WebResourceHandler() : webVisitor;
            return webVisitor;
        } else {
            Log.error(TAG, "Unknow resource type, rcType is " + iRcType);
        }

        return null;
    }

    /**
     * Used for type 2 records when the L3 VPN service is available; only web services are opened
     * here, by building a URL and handing it to ResourceBase.openUrl, and other services are left
     * unopened.
     */
    private void handleL3vpnRc(Map rc) {

        // The cast holds because onItemClick calls this only for type 2 records, which getVisitor
        // maps to WebResource.
        final WebResource visitor = (WebResource) getVisitor(rc);

        final boolean isWebService = visitor.isWebService(rc);

        if (isWebService) {

            ResourceBase.hasMultipleTargets(rc);

            String dest = visitor.buildUrl(rc);

            ResourceBase.openUrl(mParentActivity, dest);
        }
    }

    // 用于初始化资源列表数据
    final void initConfig() {
        // Picks the source list by argument flags, e.g. showFavorite true loads RcSettings
        // favorites even if a group id is also present.
        Bundle arguments = getArguments();
        ArrayList dataList = new ArrayList();

        List<Map> history;

        if (arguments.getBoolean(ARG_SHOW_FAVORITE)) {

            history = RcSettings.getInstance().getFavorites();

        } else if (arguments.getBoolean(ARG_SHOW_HISTORY)) {

            history = RcSettings.getInstance().getHistory();
        } else {

            String grpId = arguments.getString(ARG_GRPID);

            history = RcSettings.getInstance().getRcList(grpId);
        }

        dataList.addAll(history);

        // mRcData is created lazily here; onStart calls this before onResume, so refreshRcList
        // always finds it non-null.
        if (mRcData == null) {
            mRcData = new ArrayList();
        }

        mRcData.clear();

        mRcData.addAll(dataList);
    }

    final void initIcon() {

        Log.noOp();

        // Old pages and page indicators are removed first so each call rebuilds the grid from the
        // current data and orientation.
        mScrollLayout.removeAllViews();

        mPageControlView.removeAllViews();

        if (mRcData == null) {
            return;
        }

        // Orientation is judged by comparing display width and height: wider than tall gives 4
        // columns by 3 rows, otherwise 3 columns by 4 rows, 12 icons per page either way.
        WindowManager localWindowManager = (WindowManager) mParentActivity
                .getSystemService(Context.WINDOW_SERVICE);
        int showScreenWidth = localWindowManager.getDefaultDisplay().getWidth();
        int showScreenHeight = localWindowManager.getDefaultDisplay().getHeight();
        if (showScreenWidth > showScreenHeight) {
            /** 横屏 */
            mScale = (int) (showScreenWidth * 0.1);
            mAppCount = 4;
            mRankCount = 3;
        } else {
            mAppCount = 3;
            mRankCount = 4;
            mScale = (int) (showScreenHeight * 0.1);
        }
        /**
         * 计算页数
         */
        mPgeNo = (int) Math.ceil(mRcData.size() / (mAppCount * mRankCount));
        if (mRcData.size() % (mAppCount * mRankCount) == 0) {
            mPgeNo--;
        }
        if (mPgeNo > PAGE_SIZE) {
            mPgeNo = PAGE_SIZE;
        }
        mAdapterList.clear();

        // Builds pages 0 to mPgeNo inclusive; each GridView is tagged with its page index, which
        // imageLoaded uses to find the page again.
        for (int i = 0; i <= mPgeNo; i++) {
            mAppPage = new GridView(mParentActivity);
            mAppPage.setTag(i);
            LayoutParams param = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            mAppPage.setLayoutParams(param);
            mAppPage.setVerticalSpacing(30);
            if (showScreenHeight > showScreenWidth) {
                mAppPage.setVerticalSpacing(40);
            }
            mAppPage.setHorizontalSpacing(30);
            mAppPage.setNumColumns(mAppCount);
            // Each page forwards touches to onTouch for the swipe gesture and clicks to
            // onItemClick.
            mAppPage.setOnTouchListener(this);
            mAppPage.setOnItemClickListener(this);
            // The adapter gets the full data list plus its page index i; refreshRcList later calls
            // update with the same index.
            RcListFragment$RcIconAdapter adapter = new RcListFragment$RcIconAdapter(this, mParentActivity, mRcData, i,
                    mAppPage);
            mAdapterList.add(adapter);
            mAppPage.setAdapter(adapter);

            mAppPage.invalidate();

            mScrollLayout.addView(mAppPage);
        }

        // After a rebuild with fewer pages than before, the current screen may point past the last
        // page, so the view jumps back to page 0.
        if (mScrollLayout.getCurScreen() > mScrollLayout.getChildCount() - 1) {
            mScrollLayout.snapToScreen(0);
        }

        mPageControlView.bindScrollViewGroup(mScrollLayout);
        mPageControlView.setVisibility(View.VISIBLE);
    }

    /**
     * Applies mSettingMode to the visible layout without saving it, unlike switchShowMode; the
     * list path reloads data through updateList, the icon path rebuilds pages.
     */
    private void initMode() {

        if (mSettingMode) {

            mRcListView.setVisibility(ListView.GONE);

            mIconLayout.setVisibility(LinearLayout.VISIBLE);

            mIconModeView.setImageResource(R.drawable.icon_icon_options_button);

            initIcon();

        } else {

            mRcListView.setVisibility(ListView.VISIBLE);

            mIconLayout.setVisibility(LinearLayout.GONE);

            mIconModeView.setImageResource(R.drawable.icon_list_options_button);

            updateList();
        }

        // Runs last so the empty placeholder can hide whichever view was just made visible.
        showEntryHistory();
    }

    @SuppressLint("NewApi")
    private boolean isNeedPermission() {
        // On API 30 and later the check is for all-files access; before that it is for
        // WRITE_EXTERNAL_STORAGE, and true means it is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return !Environment.isExternalStorageManager();
        } else {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!PermissionUtil.getNotGrantedPermissions(permissions, getActivity()).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 点击远程桌面应用，初始化远程桌面配置
     *
     * @param rcId 远程桌面id
     */
    final void onConfigButtonClick(String rcId) {

        // Unreachable hosts are pruned first so the saved host count used below only covers hosts
        // still kept.
        SettingCache settings = SettingCache.getInstance();

        RcSettings rcSettings = RcSettings.getInstance();

        settings.pruneUnreachableHosts(rcId);

        Map rcRecord =  rcSettings.getRc(rcId);

        if (rcRecord == null) {
            return;
        }

        JSONObject allHosts = settings.getDesktopMap(rcId);

        if (allHosts == null) {
            allHosts = new JSONObject();
        }

        boolean multipleTargets = ResourceBase.hasMultipleTargets(rcRecord);

        boolean isList;

        // Multiple targets with saved hosts opens the host list; no saved hosts opens an insert
        // dialog; a single target with saved hosts opens an update dialog for the first usable
        // host. Data is passed through static fields on the target classes, so they are assigned
        // before the fragment is created.
        if (multipleTargets && allHosts.length() > 0) {

            isList = true;

            RdpRcConfListFragment.rcRecord = rcRecord;

        } else if ((multipleTargets && allHosts.length() == 0) ||
                (!multipleTargets && allHosts.length() == 0)) {

            isList = false;

            RdpRcConfDialog.rcRecord = rcRecord;
            RdpRcConfDialog.operation = RdpRcConfDialog.RemoteRcOperation.remoteRcOperationInsert;
            RdpRcConfDialog.dataSource = null;

        } else if (!multipleTargets && allHosts.length() > 0) {

            JSONObject defaultHost = null;

            // Takes the first entry that parses; an entry whose copy throws JSONException is
            // skipped and the next key is tried.
            Iterator keys = allHosts.keys();

            while (keys.hasNext()) {

                try {
                    String key = (String) keys.next();

                    JSONObject map2 = allHosts.optJSONObject(key);

                    // Works on a copy rebuilt from the entry's text, so setting "id" and the
                    // decrypted "pass" leaves the cached host map as it was.
                    JSONObject card = new JSONObject(map2.toString());
                    String passwd = card.optString("pass");
                    String decy = AppUtils.decryptWithDefaultKey(passwd);
                    card.put("id", key);
                    card.put("pass", decy);
                    defaultHost = card;
                    break;
                } catch (JSONException e) {

                    continue;
                }
            }

            // No usable host was found, so no dialog is shown.
            if (defaultHost == null) {
                return;
            }

            isList = false;

            RdpRcConfDialog.rcRecord = rcRecord;
            RdpRcConfDialog.operation = RdpRcConfDialog.RemoteRcOperation.remoteRcOperationUpdate;
            RdpRcConfDialog.dataSource = defaultHost;

        } else {

            isList = false;
        }

        if (isList) {

            // The list fragment takes the place of this fragment in the same container and is
            // added to the back stack, so Back returns to the resource list.
            Fragment mainFragment = getFragmentManager().findFragmentById(R.id.rc_list_fragment);

            Fragment fragment = new RdpRcConfListFragment();

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            ft.addToBackStack(null);

            ft.replace(R.id.rc_list_fragment, fragment);

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            ft.commit();

            return;
        }

		/* RdpRcConfDialog */

        RdpRcConfDialog fragment = new RdpRcConfDialog();

        // The dialog reports back through IConfigCallback, e.g. configError below.
        fragment.configCallback = this;

        if (mFocusUserName) {
            Bundle args = new Bundle(1);
            args.putBoolean("focusUserName", true);
            fragment.setArguments(args);
            mFocusUserName = false;
        }

        fragment.show(getFragmentManager(), "remote_dialog");
    }

    // 刷新资源列表信息
    private void refreshRcList() {
        // Called from onResume and on EVENT_RES_CHANGED; it does nothing unless the work manager
        // is in component model.
        Log.info(TAG, "Refresh resource list.");

        if (!WorkManager.getInstance().isComponentModel()) {
            Log.info(TAG, "Not component model.");
            return;
        }

        Bundle arguments = getArguments();

        RcSettings rcSettings = RcSettings.getInstance();

        ArrayList dataList = new ArrayList();

        List<Map> history;

        // For favorites and history the stored records are refreshed through AWorkManager before
        // being read again; a group list is only re-read.
        if (arguments.getBoolean(ARG_SHOW_FAVORITE)) {
            AWorkManager.getInstance(getActivity()).refreshResources(rcSettings.getFavorites());
            history = rcSettings.getFavorites();
        } else if (arguments.getBoolean(ARG_SHOW_HISTORY)) {
            AWorkManager.getInstance(getActivity()).refreshResources(rcSettings.getHistory());
            history = rcSettings.getHistory();
        } else {
            String grpId = getArguments().getString(ARG_GRPID);

            history = rcSettings.getRcList(grpId);
        }

        dataList.addAll(history);

        mRcData.clear();

        mRcData.addAll(dataList);


        // Each page adapter receives the reloaded list and its page index; the page count is not
        // recalculated here, only by initIcon.
        if(mAppPage != null && mAdapterList.size() > 0){
            for (int i = 0; i < mAdapterList.size(); i++) {
                ((RcListFragment$RcIconAdapter) mAdapterList.get(i)).update(mRcData, i);
            }
        }
        // With no records the page indicator is hidden and the page count reset to 0.
        if (mRcData.isEmpty()) {
            mPageControlView.setVisibility(View.INVISIBLE);
            mPgeNo = 0;
        }

        if (mRcListDataAdapter != null) {
            mRcListDataAdapter.update(mRcData);
        }
    }

    /**
     * EDITOR_MODE hides the edit and mode-switch controls and shows Finish; FININSH_MODE does the
     * reverse; ICON_MODE picks one of those from showIconFavor, and any other value changes
     * nothing.
     */
    final void setShow(int mods) {
        switch (mods) {
            case EDITOR_MODE:
                mEditorView.setVisibility(View.GONE);
                mIconModeView.setVisibility(View.GONE);
                mFinishView.setVisibility(View.VISIBLE);
                break;
            case FININSH_MODE:
                mFinishView.setVisibility(View.GONE);
                mEditorView.setVisibility(View.VISIBLE);
                mIconModeView.setVisibility(View.VISIBLE);
                break;
            case ICON_MODE:
                setShow(showIconFavor ? EDITOR_MODE : FININSH_MODE);
                break;
        }
    }

    /**
     * 用于显示所有资源为空情况，显示相应提示界面
     */
    final void showEntryHistory() {
        // Only the favorites and history views get an empty placeholder; a group view returns
        // without changes.
        Bundle bundle = getArguments();
        if (bundle.getBoolean(ARG_SHOW_FAVORITE)) {
            if (!RcSettings.getInstance().getFavorites().isEmpty()) {
                return;
            }

            getView().findViewById(R.id.history).setVisibility(View.VISIBLE);
            ((ImageView) getView().findViewById(R.id.info_image))
                    .setImageResource(R.drawable.info_ic_history);

        } else if (bundle.getBoolean(ARG_SHOW_HISTORY)) {
            if (!RcSettings.getInstance().getHistory().isEmpty()) {
                return;
            }

            getView().findViewById(R.id.history).setVisibility(View.VISIBLE);
            ((ImageView) getView().findViewById(R.id.info_image))
                    .setImageResource(R.drawable.info_ic_noresource);
        } else {
            return;
        }

        // With the placeholder shown, the list and both icon containers are hidden regardless of
        // the current mode.
        getView().findViewById(R.id.list).setVisibility(View.GONE);
        mIconLayout.setVisibility(LinearLayout.GONE);
        mScrollLayout.setVisibility(ScrollLayout.GONE);
    }

    private void showUserConfigDialog(String rcId) {
        DialogFragment dlgFrg = new UserConfigDialogFragment(this, rcId);
        dlgFrg.show(getFragmentManager(), "userConfig");
    }

    /**
     * Flips between list and icon display and saves the new mode through SettingCache right away,
     * so onCreateView restores it next time.
     */
    final void switchShowMode() {

        if (mSettingMode) {

            mSettingMode = false;

            SettingCache cache = SettingCache.getInstance();

            cache.putSetting("settings.iconMode", mSettingMode);

            cache.saveSettings();

            mRcListView.setVisibility(ListView.VISIBLE);

            mIconLayout.setVisibility(LinearLayout.GONE);

            mIconModeView.setImageResource(R.drawable.icon_list_options_button);

            updateList();

        } else {

            mSettingMode = true;

            SettingCache cache = SettingCache.getInstance();

            cache.putSetting("settings.iconMode", mSettingMode);

            cache.saveSettings();

            mRcListView.setVisibility(ListView.GONE);

            mIconLayout.setVisibility(LinearLayout.VISIBLE);

            mIconModeView.setImageResource(R.drawable.icon_icon_options_button);

            initIcon();
        }

        showEntryHistory();
    }

    /**
     * Reloads mRcData and attaches a fresh list adapter each time rather than updating the old
     * one.
     */
    final void updateList() {
        initConfig();

        mRcListDataAdapter = new RcListDataAdapter(this, mParentActivity, mRcData);

        mRcListView.setAdapter(mRcListDataAdapter);
    }

    /**
     * Reopens the configuration dialog without assigning its static rcRecord, operation or
     * dataSource, so it shows with the values last set by onConfigButtonClick.
     */
    @Override
    public void configError(int rc) {

        RdpRcConfDialog fragment = new RdpRcConfDialog();

        fragment.configCallback = this;

        fragment.show(getFragmentManager(), "remote_dialog");
    }

    /**
     * Finds the icon view for a loaded drawable by tag. In list mode the tag is "rc" plus viewPos;
     * in icon mode viewPos packs page and index as page * 100 + index, e.g. 205 gives page 2,
     * index 5 and tag "2rc5".
     */
    @Override
    public void imageLoaded(Drawable drawable, int viewPos) {
        ImageView icon = null;

        if (mRcListView.getVisibility() == View.VISIBLE) {

            icon = (ImageView) mRcListView.findViewWithTag("rc" + viewPos);

        } else if (mIconLayout.getVisibility() == View.VISIBLE) {

            int pageNo = viewPos / 100;
            int index = viewPos - pageNo * 100;
            GridView p = (GridView) mScrollLayout.findViewWithTag(pageNo);

            // The page lookup only confirms the page exists; the icon itself is then searched for
            // across the whole scroll layout.
            if (p != null) {
                icon = (ImageView) mScrollLayout.findViewWithTag(pageNo + "rc" + index);
            }
        }

        // If the view is no longer on screen or has been recycled, no view matches the tag and the
        // drawable is dropped.
        if (icon != null) {
            icon.setImageDrawable(drawable);
        }
    }

    protected void initUI() {
        // The list adapter and its click listener are attached only when data is present at this
        // point.
        if (mRcData.size() > 0) {
            updateList();

            mRcListView.setOnItemClickListener(this);
        }

        TextView topicView = (TextView) getView().findViewById(R.id.topic);

        Bundle arguments = getArguments();

        CharSequence topicText;

        if (arguments.getBoolean(ARG_SHOW_FAVORITE)) {

            topicText = getText(R.string.rclist_favorite);

            showEntryHistory();

        } else if (arguments.getBoolean(ARG_SHOW_HISTORY)) {

            topicText = getText(R.string.rclist_history);

        } else {

            // A group view is titled with the group's "name", or left blank when the group id is
            // not found.
            String grpId = arguments.getString(ARG_GRPID);

            Map group = RcSettings.getInstance().getGroup(grpId);

            if (group != null) {
                topicText = (String) group.get("name");
            } else {
                topicText = "";
            }
        }

        topicView.setText(topicText);

        mIconModeView.setOnClickListener(new RcListFragmentClosure(this));

        mFinishView.setOnClickListener(new RcListFragmentClosure2(this));

        mEditorView.setOnClickListener(new RcListFragmentClosure3(this));

        // The context menu is registered on the list only, so the icon grid has no favorite menu.
        registerForContextMenu(mRcListView);
    }

    @Override
    public void onAWorkStateChanged(WorkEvent event) {
        // Only resource-change events trigger a refresh; other events are ignored.
        switch (event) {
            case EVENT_RES_CHANGED:
                refreshRcList();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the icon pages for the new orientation's column and row counts, even while the
        // list is shown.
        initIcon();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        RcSettings settings = RcSettings.getInstance();

        int action;

        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

        // The record is taken from the list view, which matches the view the menu was registered
        // on.
        Map rcRecord = (Map) mRcListView.getItemAtPosition(info.position);

        if (item.getItemId() == MENU_ADD_FAVORITE) {

            // Favorites are capped at 64; at the cap a warning toast is shown and nothing is
            // added.
            if (settings.getFavorites().size() < 64) { // 资源个数未超过上限
                settings.addFavorite(rcRecord);

                action = R.string.favorite_add_res;

            } else {

                String warning = getString(R.string.favorite_limit, 64);

                Toast.makeText(getActivity(), warning, Toast.LENGTH_SHORT).show();

                return true;
            }

        } else if (item.getItemId() == MENU_REMOVE_FAVORITE) {

            settings.removeFavorite(rcRecord);

            action = R.string.favorite_remove_res;

        } else {
            return super.onContextItemSelected(item);
        }

        Toast.makeText(getActivity(), action, Toast.LENGTH_SHORT).show();

        Bundle arguments = getArguments();

        // Only the favorites view reloads its data here, so a removed favorite disappears at once,
        // and the placeholder appears when the last one is removed.
        if (arguments.getBoolean(ARG_SHOW_FAVORITE)) {

            mRcData.clear();

            mRcData.addAll(settings.getFavorites());

            ((BaseAdapter) mRcListView.getAdapter()).notifyDataSetChanged();

            if (mRcData.isEmpty()) {
                getView().findViewById(R.id.history).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.list).setVisibility(View.GONE);
            }
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // No menu entries are added while icon editing is active.
        if (showIconFavor) {
            return;
        }

        RcSettings settings = RcSettings.getInstance();

        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

        ListView listView = (ListView) v;

        Map rcRecord = (Map) listView.getItemAtPosition(info.position);

        menu.setHeaderTitle((String) rcRecord.get("name"));

        int action, itemIndex;

        // One item toggles favorite status: remove when the record is already a favorite, add
        // otherwise.
        if (settings.isFavorite(rcRecord)) {
            action = R.string.favorite_remove;
            itemIndex = MENU_REMOVE_FAVORITE;
        } else {
            action = R.string.favorite_add;
            itemIndex = MENU_ADD_FAVORITE;
        }
        menu.add(Menu.NONE, itemIndex, Menu.NONE, action);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.rc_list, container, false);

        mRcListView = (ListView) layout.findViewById(R.id.list);

        mParentActivity = (RcNavActivity) getActivity();

        mIconLayout = (LinearLayout) layout.findViewById(R.id.icon);

        mScrollLayout = (ScrollLayout) layout.findViewById(R.id.scrollLayout);

        mPageControlView = (PageControlView) layout.findViewById(R.id.pageControl);

        mIconModeView = (ImageView) layout.findViewById(R.id.switch_icon);

        mFinishView = (Button) layout.findViewById(R.id.finish);

        mEditorView = (Button) layout.findViewById(R.id.editor);

        mIconLayout.setOnTouchListener(this);

        // Icon mode is the default when no setting has been saved yet.
        mSettingMode = SettingCache.getInstance().getBoolean("settings.iconMode", true);

        mGesture = new GestureDetector(mParentActivity, new RcListFragment$GestureListener(this));

        rootLayout = layout.findViewById(R.id.layout);

        return layout;
    }

    @Override
    public void onDestroy() {

        // Drops the loader's listener so it no longer calls back into this fragment after
        // destruction.
        if (imageLoader != null) {
            imageLoader.clearListener();
            imageLoader = null;
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Clicks are ignored during icon editing; the same handler serves the list and every icon
        // page.
        if (showIconFavor) {
            return;
        }
        Map RcObj = (Map) parent.getItemAtPosition(position);

        ResourceBase visitor = getVisitor(RcObj);

        int iRcType = Integer.parseInt((String) RcObj.get("type"));

        String service = RcObj.get("svc").toString().toLowerCase();

        final String rcId = (String) RcObj.get("id");

        // The record is added to history before any check, so it is recorded even when a dialog
        // stops the launch below.
        RcSettings.getInstance().addHistory(RcObj);

        if (2 == iRcType) {

            // On API 14 and later with the VPN service environment available, type 2 records take
            // the L3 VPN path and skip the PPTP/L2TP checks.
            if ((Build.VERSION.SDK_INT >= 14) && SvpnServiceManager.getInstance().checkVpnServiceEnv()) {
                handleL3vpnRc(RcObj);
                return;
            }

            Boolean bPptpEnabled = (Boolean) (SettingCache.getInstance().getGlobalOrDefault
                    ("pptp_enable", false));
            Boolean bL2tpEnabled = (Boolean) (SettingCache.getInstance().getGlobalOrDefault
                    ("l2tp_enable", false));
            SystemConfiguration sc = SystemConfiguration.getInstance();
            // With no configured VPN type, the PPTP flag decides, as for typeOne; typeTwo uses the
            // L2TP flag. When the protocol is disabled, its dialog is shown and the launch stops;
            // otherwise a non-web service also shows activity dialog 3 and then continues to open.
            String vpnType = (String) sc.getValue(3, "Other.vpntype");
            if (vpnType == null) {
                if (!bPptpEnabled) {
                    mCurrentRcId = rcId;
                    createPPTPDialog().show(getFragmentManager(), "pptp");
                    return;
                }
                WebResource webResource = (WebResource) visitor;
                boolean isWebService = webResource.isWebService(RcObj);
                if (!isWebService) {
                    mParentActivity.showDialog(3);
                }

            } else if (vpnType.equals(SystemConfiguration.typeOne)) {
                if (!bPptpEnabled) {
                    mCurrentRcId = rcId;
                    createPPTPDialog().show(getFragmentManager(), "pptp");
                    return;

                } else {
                    WebResource webResource = (WebResource) visitor;
                    boolean isWebService = webResource.isWebService(RcObj);
                    if (!isWebService) {
                        mParentActivity.showDialog(3);
                    }

                }
            } else if (vpnType.equals(SystemConfiguration.typeTwo)) {
                if (!bL2tpEnabled) {
                    mCurrentRcId = rcId;
                    createL2TPDialog().show(getFragmentManager(), "l2tp");
                    return;
                } else {
                    WebResource webResource = (WebResource) visitor;
                    boolean isWebService = webResource.isWebService(RcObj);
                    if (!isWebService) {
                        mParentActivity.showDialog(3);
                    }
                }
            }

        } else if (1 == iRcType) {

            // Desktop records need credentials before opening: multiple targets need a default
            // host, otherwise configuration opens; a single target needs a non-null token, and an
            // empty token is accepted only when a session for that account already exists.
            if (service.equals("Terminal Service".toLowerCase())) {
                SettingCache settings = SettingCache.getInstance();
                settings.pruneUnreachableHosts(rcId);

                if (ResourceBase.hasMultipleTargets(RcObj)) {
                    JSONObject usedHost = settings.getDefaultHostInfo(rcId);
                    if (usedHost == null) {
                        onConfigButtonClick(rcId);
                        return;
                    }
                } else {
                    ConnectionSettings tokenInfo = settings.getDesktopConfig(rcId);
                    String token = tokenInfo.getToken();
                    if (token == null || (token.length() == 0 && !RdpSessionManager
                            .getInstance().hasRcIpSession(tokenInfo.getAccount()))) {
                        showUserConfigDialog(rcId);
                        return;
                    }
                }

            }

            // Opening a remote desktop also needs storage access; if it is missing, a broadcast
            // asks for it and the launch stops.
            if (visitor instanceof RdpResource) {

                if (isNeedPermission()) {

                    Intent intent = new Intent();
                    intent.setAction("com.garsadex.action.NEEDPERMISSION");
                    intent.putExtra("permission_message", getString(R.string.storage_set_permission_message));
                    getActivity().sendBroadcast(intent);
                    return;
                }
            }
        }


        // Reached for every record not stopped above; getVisitor returns null for unknown types.
        visitor.open(mParentActivity, RcObj);


    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering on pause and registering on resume means resource-change events only
        // refresh the list while the fragment is in the foreground.
        AWorkManager.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        AWorkManager.getInstance(getActivity()).addListener(this);

        refreshRcList();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Order matters: data is loaded first, then initUI attaches list and button handlers, then
        // initMode shows the saved mode.
        initConfig();

        initUI();

        initMode();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // The gesture detector sees every touch for paging, and returning false lets the grid and
        // layout still handle the same event, so item clicks keep working.
        mGesture.onTouchEvent(event);
        return false;
    }

}
