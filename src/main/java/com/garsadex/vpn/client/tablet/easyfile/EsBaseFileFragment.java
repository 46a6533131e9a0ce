/*
 * Runs a file browser screen: it lists ESFile entries through an EsFileAdapter in a
 * pull-to-refresh RefreshListView and tracks the current mode in mStatue (browse, search,
 * multi-select editor, copy/move target picker, upload target picker). onClick is the single
 * dispatcher for every button; copy, move and upload copy the selection into mTemSelect, set mCmd,
 * then switchInterface opens a target dialog. Pressing finish runs capacity or network checks,
 * checkSameFile looks for name clashes, and doOpeater performs the command. Listings arrive in
 * updateData, which routes them to the main adapter or the dialog adapter according to mStatue.
 * The sort choice is stored under the "sort_type" config key and passed to mFM, and a transfer
 * broadcast receiver is registered in onResume and unregistered in onPause.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.easyfile.BaseFM;
import com.garsadex.vpn.client.service.easyfile.DelegateListener;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.easyfile.data.EsFileAdapter;
import com.garsadex.vpn.client.tablet.easyfile.data.EsToolView;
import com.garsadex.vpn.client.tablet.easyfile.data.EsTransferBroadReciver;
import com.garsadex.vpn.client.tablet.easyfile.data.HandleBackListener;
import com.garsadex.vpn.client.tablet.easyfile.data.OnRersh;
import com.garsadex.vpn.client.tablet.easyfile.data.RefreshListView;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class EsBaseFileFragment extends Fragment implements View.OnClickListener,
		View.OnTouchListener, AdapterView.OnItemClickListener, DelegateListener,
		HandleBackListener, OnRersh {
	/**
	 * Sort type codes; each value is also the index of its check icon in mSortCheck (name 0, size
	 * 1, date 2, type 3).
	 */
	private static final int EFSortType_FileType = 3;
	private static final int EFSortType_FileName = 0;
	private static final int EFSortType_FileSize = 1;
	private static final int EFSortType_ModifyTime = 2;
	RcNavActivity mParentActivity = null;
	public Context mContext;
	public ListView mListView;
	protected ImageView mSearchSetting;
	protected ImageView mSortSetting;
	protected ImageView mBackView;
	protected Button mEditorSetting;
	protected TextView mTitleView;
	protected String mTitileId = "";
	public BaseFM mFM;
	protected ProgressDialog mProgressDialog = null;
	protected Dialog mRemoteDialog = null;
	protected LinearLayout mSortName = null;
	protected LinearLayout mSortSize = null;
	protected LinearLayout mSortTime = null;
	protected LinearLayout mSortClass = null;
	protected PopupWindow mSortPopupWindow = null;
	protected View mSortLayout = null;
	protected View mRootView = null;
	protected View mTitleBarParent = null;
	protected View mMenuParent = null;
	protected View mEditorParent = null;
	protected Button mFinishEditor = null;
	protected TextView mSelectTitle = null;
	protected ImageView mMenuDownLoad = null;
	protected ImageView mMenuUpLoad = null;
	protected ImageView mMenuNewDir = null;
	protected ImageView mMenuDelete = null;
	protected ImageView mMenuCopy = null;
	protected ImageView mMenuMove = null;
	protected ImageView mMenuRename = null;
	protected ImageView mSelectClean = null;
	protected View mSearchParent = null;
	protected Button mCancelSearch = null;
	protected EditText mSearchKey = null;
	protected ImageView mSearchClean = null;
	protected EsToolView mToolView;
	/**
	 * Current sort type, used as an index into mSortCheck by switchSelectImage.
	 */
	int mSortValue = 0;
	/**
	 * Current mode, one of the *_INTERFACE constants; written by switchInterface and read by
	 * updateData and by the finish and cancel branches of onClick.
	 */
	protected int mStatue = 0;
	public static final int COMMON_INTERFACE = 0;
	public static final int SEARCH_INTERFACE = 1;
	public static final int EDITOR_INTERFACE = 2;
	public static final int OPERATER_INTERFACE = 3;
	public static final int UPLOAD_INTERFACE = 4;
	public static final int OPERATER_REMOTE_INTERFACE = 5;

	/**
	 * Connection type and subtype from the last detectNetwork call that found an active
	 * connection.
	 */
	private int mNetType;
	private int mNetSubType;
	private static final String TAG = "EsBaseFileFragment";
	/**
	 * Check-icon ids in the sort popup, in the same order as the sort type codes, so index
	 * mSortValue picks the visible icon.
	 */
	private int[] mSortCheck = { R.id.sort_by_name_select_icon,
			R.id.sort_by_size_select_icon, R.id.sort_by_date_select_icon,
			R.id.sort_by_type_select_icon };

	/**
	 * mAdapter drives the main list; mOpeaterAdapter drives the list inside the target dialog and
	 * is recreated on every initOpearterView call.
	 */
	protected EsFileAdapter mAdapter = null;
	protected EsFileAdapter mOpeaterAdapter = null;
	
	protected TextView mOperaterTitle = null;
	protected View mOperaterDir = null;
	protected Button mOpeaterBack = null;
	protected Button mOpeaterNew = null;
	protected Button mOpeaterOk = null;
	protected Button mOpeaterCancel = null;
	protected TextView mOpeaterName = null;
	protected Dialog mOpeaterDialog = null;
	private View mOpeaterView = null;
	private ListView mOpeaterList = null;
	
	/**
	 * Pending command set by onClick: 1 copy, 2 move, 3 upload; doOpeater also handles 4
	 * (download), and checkSameFile treats 4 and 5 alike.
	 */
	public int mCmd = 0;
	/**
	 * Separate list holding the files chosen when a copy, move or upload starts; the target dialog
	 * and doOpeater act on this list rather than on the adapter's live selection.
	 */
	public ArrayList<ESFile> mTemSelect = new ArrayList<ESFile>();
	/**
	 * Listing captured when search mode is entered; showOpeaterDialog uses it as the target list
	 * while isSearchMode is set.
	 */
	protected ArrayList mTemPreSearchList = new ArrayList();
	protected ArrayList mTemSearchList = new ArrayList();
	/**
	 * Directory that was current when copy or move began; the cancel button restores mFM to it.
	 */
	protected String mSrcPath = null;
	protected String mDstPath = null;
	protected String mSrcSearchPath = null;
	protected String mDstSearchPath = null;
	/**
	 * Root directory of this browser; when the current directory equals it the back button is
	 * hidden.
	 */
	protected String mHomeDir = "";
	/**
	 * Destination directory for the target dialog; an empty string means the dialog is showing the
	 * cloud root list, where creating a directory is disabled.
	 */
	protected String mRemotePath = "";
	protected EsTransferBroadReciver mReciver = null;
	protected boolean isRootSearch = false;
	protected String mLastPath = null;
	
	protected boolean isSearchMode = false;

	/**
	 * Dismisses the popup before the equality test, so it closes even when the already-active sort
	 * is tapped; mFM is told only when the value actually changes.
	 */
	private void changeSortValue(int sortValue) {
		if ((this.mSortPopupWindow != null) && (this.mSortPopupWindow.isShowing())) {
			this.mSortPopupWindow.dismiss();
		}
		if (sortValue == this.mSortValue) {
			return;
		}
		this.mSortValue = sortValue;
		switchSelectImage();
		this.mFM.setCurrentSortType(this.mSortValue);
	}

	/**
	 * Posts the search work, held in EsBaseFileFragmentClosure25, to the UI thread.
	 */
	final void handleSearch() {
		EsUtil.runOnUiThread(new EsBaseFileFragmentClosure25(this));
	}

	/**
	 * Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS; the token comes from the touched view, so the
	 * view must be attached to a window.
	 */
	final void hideSoftInput(View view) {
		((InputMethodManager) mParentActivity.getSystemService("input_method"))
				.hideSoftInputFromWindow(view.getWindowToken(), 2);
	}

	/**
	 * Builds a fresh target-picker view for the command in mCmd. It sets the title and OK label,
	 * shows or hides the back button and enables or disables new-directory by permission, and
	 * creates a new dialog adapter. mCmd, mTemSelect and mRemotePath must already be set. For
	 * example, a copy of 3 files formats the OK label with the count 3.
	 */
	private void initOpearterView() {
		mOpeaterView = LayoutInflater.from(mParentActivity).inflate(R.layout.es_copy_layout, null);
		mOperaterTitle = (TextView) this.mOpeaterView.findViewById(R.id.copy_title);
		mOpeaterBack = (Button) this.mOpeaterView.findViewById(R.id.back_home);
		mOpeaterName = (TextView) this.mOpeaterView.findViewById(R.id.title_des);
		mOpeaterNew = (Button) this.mOpeaterView.findViewById(R.id.new_dir);

		mOpeaterCancel = (Button) this.mOpeaterView.findViewById(R.id.cancel);
		mOpeaterOk = (Button) this.mOpeaterView.findViewById(R.id.finish);
		mOpeaterList = (ListView) this.mOpeaterView.findViewById(R.id.path_listview);
		
		this.mOpeaterList.setOnItemClickListener(this);
		this.mOpeaterOk.setOnClickListener(this);
		mOpeaterCancel.setOnClickListener(this);
		mOpeaterBack.setOnClickListener(this);
		mOpeaterNew.setOnClickListener(this);
		this.mOpeaterName.setText(ESCommon.getInstance().displayPathFromAbsolutePath(
				mParentActivity,mFM.getCurrentAbsoluteDir(),
				R.string.es_personal_root_path_name, R.string.es_network_home, R.string.es_network_home_sharing));
		// Copy: the label is formatted with the number of files selected.
		if (this.mCmd == 1) {
			mOperaterTitle.setText(mParentActivity.getString(R.string.es_remote_title,mParentActivity.getString(R.string.es_copy_to)));
			this.mOpeaterOk.setText(mParentActivity.getString(
					R.string.es_remote_ok,mTemSelect.size()));
		} 
		else if (this.mCmd == 2) {
			this.mOperaterTitle.setText(mParentActivity.getString(
					R.string.es_remote_title,
					mParentActivity.getString(R.string.es_move)));
			this.mOpeaterOk.setText(mParentActivity.getString(R.string.es_remote_ok_move,mTemSelect.size()));
		}  
		else if (this.mCmd == 3) {
			// Upload starts at "/" with OK disabled.
			this.mOpeaterName.setText("/");
			this.mOperaterTitle.setText(mParentActivity.getString(
					R.string.es_remote_title,
					mParentActivity.getString(R.string.es_copy_export)));
			this.mOpeaterOk.setText(mParentActivity.getString(
					R.string.es_remote_ok_export,
					Integer.valueOf(this.mTemSelect.size())));
			this.mOpeaterOk.setEnabled(false);
		}

		// Local browsers hide back only at the home directory. Remote browsers hide back at the
		// cloud root (empty mRemotePath) and otherwise allow a new directory only if permission
		// code 1 holds for that path's storage.
		if (this instanceof EsLocalFileFragment) {
			if (this.mHomeDir.equals(this.mFM.getCurrentAbsoluteDir()))
				mOpeaterBack.setVisibility(View.INVISIBLE);
			else {
				this.mOpeaterBack.setVisibility(View.VISIBLE);
			}
		} else if (this.mRemotePath.equals("")) {
			this.mOpeaterBack.setVisibility(View.INVISIBLE);
			this.mOpeaterNew.setEnabled(false);
		} else {
			this.mOpeaterBack.setVisibility(View.VISIBLE);		
			this.mOpeaterNew.setEnabled(ESCommon.getInstance()
					.getPermissions(ESCommon.getInstance()
							.getStorageControlFromAbsolutePath(mRemotePath),1));
		}
		// Upload overrides the rules above: no back button and no new directory.
		if (this.mCmd == 3) {
			this.mOpeaterBack.setVisibility(View.INVISIBLE);
			this.mOpeaterNew.setEnabled(false);
		}
		// The picker adapter has no checkboxes and no arrows; it only offers directories to
		// navigate into.
		this.mOpeaterAdapter = new EsFileAdapter(this);
		this.mOpeaterAdapter.setShowSelect(false);
		this.mOpeaterAdapter.setShowArrow(false);
	}

	private void initSelectTitle() {
		// The listener supplied by EsBaseFileFragmentClosure10 is attached to the main adapter's
		// selection.
		this.mAdapter.setListener(new EsBaseFileFragmentClosure10(this));
	}

	private void initSortData() {
		// Falls back to sort by name (0) when nothing is stored, and passes the value to mFM
		// before any listing happens.
		this.mSortValue = EsUtil.getConfig(this.mParentActivity,"sort_type", EFSortType_FileName);
		mFM.setCurrentSortType(this.mSortValue);
	}

	/**
	 * flag tells whether the buttons that act on a selection may be enabled. Download also needs
	 * permission code 2 and a passing EsUtil.checkDownFile. Delete, move and rename need
	 * permission code 1. Copy needs only flag, and new directory depends on permission 1 alone.
	 * Permissions are read for the storage that holds mHomeDir.
	 */
	final void setMenuEnable(boolean flag) {
        int type = ESCommon.getInstance().getStorageControlFromAbsolutePath(mHomeDir);
        mMenuDownLoad.setEnabled((ESCommon.getInstance().getPermissions(type,2))
        		&&(flag) && (EsUtil.checkDownFile(mAdapter.getSelectPath())));
        mMenuUpLoad.setEnabled((flag)&&(EsUtil.checkUpLoadFile(mAdapter.getSelectPath(), "")));
        mMenuDelete.setEnabled((ESCommon.getInstance().getPermissions(type,1))&&(flag));
        mMenuNewDir.setEnabled(ESCommon.getInstance().getPermissions(type,1));
        mMenuCopy.setEnabled(flag);
        mMenuMove.setEnabled((ESCommon.getInstance().getPermissions(type,1))&&(flag));
        mMenuRename.setEnabled((ESCommon.getInstance().getPermissions(type,1))&&(flag));
	}

	/**
	 * The positive button carries the cancel label and the neutral button the confirm label; both
	 * receive the EditText. The dialog cannot be cancelled by back or an outside tap, so only
	 * these buttons close it.
	 */
	@SuppressLint({ "NewApi", "NewApi" })
	private void showNewDirDialog() {
		View view = LayoutInflater.from(mParentActivity).inflate(R.layout.es_rename_dialog_layout, null);
		EditText newName = ((EditText) view.findViewById(R.id.input));
		newName.addTextChangedListener(new TextListener(this, newName));
			
		Dialog dialog = new AlertDialog.Builder(mParentActivity)
				.setView(view)
				.setTitle(R.string.es_add_dir)
				.setPositiveButton(R.string.setting_cancel, new EsBaseFileFragmentClosure12(this, newName))
				.setNeutralButton(R.string.setting_identify, new EsBaseFileFragmentClosure11(this, newName)).create();

		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		showSoftInput(newName);
	}

	/**
	 * Opens the copy or move target picker. Without write permission (code 1) on the home storage
	 * it lists the cloud roots and clears mRemotePath so a destination has to be picked; otherwise
	 * it lists the current directory. mRemotePath is set before initOpearterView because that
	 * method reads it.
	 */
	private void showOpeaterDialog() {
		if ((this.mOpeaterDialog != null) && (this.mOpeaterDialog.isShowing()))
			this.mOpeaterDialog.dismiss();
		ArrayList localArrayList = new ArrayList();
		if(!ESCommon.getInstance().getPermissions(ESCommon.getInstance().getStorageControlFromAbsolutePath(mHomeDir),1)){
			localArrayList.addAll(ESCommon.getInstance().getRootCloud(mParentActivity, R.string.es_network_home, R.string.es_network_home_sharing));
			mRemotePath = "";
		}else{
			localArrayList.addAll(this.isSearchMode ? this.mTemPreSearchList
					: this.mAdapter.getListItems());
			mRemotePath = mFM.getCurrentAbsoluteDir();
		}
			

		// The view has to be inflated before the dialog is built around it; updateData runs last
		// because it attaches the adapter to the picker list created here.
		this.initOpearterView();		
		this.mOpeaterDialog = new AlertDialog.Builder(this.mParentActivity,R.style.copy_dialog).setView(this.mOpeaterView).create();
		this.mOpeaterDialog.show();
		this.mOpeaterDialog.setCancelable(false);
		this.mOpeaterDialog.setCanceledOnTouchOutside(false);
        Display display = this.mParentActivity.getWindowManager().getDefaultDisplay();  
        android.view.WindowManager.LayoutParams lp = this.mOpeaterDialog.getWindow().getAttributes();
        // Square window of 80% of the shorter screen side, applied after show(); for a 1280x800
        // display this gives 640x640.
        lp.height = lp.width = (int)(0.8 * (display.getHeight() > display.getWidth()? display.getWidth():display.getHeight()));
        this.mOpeaterDialog.getWindow().setAttributes(lp);
		updateData(localArrayList);
	}

	/**
	 * Renames the first entry of the adapter's selection, pre-filling its current name; it returns
	 * without a dialog if that entry is null.
	 */
	private void showReNameDialog() {
		View view = LayoutInflater.from(this.mParentActivity).inflate(
				R.layout.es_rename_dialog_layout, null);
		EditText newName = ((EditText) view.findViewById(R.id.input));
		ESFile selectPath = (ESFile) this.mAdapter.getSelectPath().get(0);
		if (selectPath == null)
			return;
		newName.setText(selectPath.getName());
		newName.addTextChangedListener(new TextListener(this, newName));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mParentActivity);
		Dialog dialog = builder
				.setView(view)
				.setTitle(R.string.dialog_rename)
				.setPositiveButton(R.string.setting_cancel,
						new EsBaseFileFragmentClosure14(this, newName))
				.setNeutralButton(R.string.setting_identify,
						new EsBaseFileFragmentClosure13(this, newName)).create();
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		showSoftInput(newName);
	}

	/**
	 * A single confirm button whose handler is EsBaseFileFragmentClosure23.
	 */
	private void showSdcardSizeLowAlert() {
		new AlertDialog.Builder(mParentActivity)
				.setTitle(mParentActivity.getString(R.string.es_sdcard_size_low))
				.setPositiveButton(R.string.setting_identify, new EsBaseFileFragmentClosure23(this))
				.create().show();
	}

	/**
	 * toggleSoftInput(0, 2) passes no show flags and HIDE_NOT_ALWAYS as the hide flag; focus is
	 * requested after the keyboard calls.
	 */
	private void showSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) mParentActivity
				.getSystemService("input_method");
		imm.showSoftInput(view, 0);
		imm.toggleSoftInput(0, 2);
		view.requestFocus();
	}

	/**
	 * Same sizing and locking as showOpeaterDialog, but the list comes from
	 * ESCommon.getUploadList; mRemotePath is not reset here.
	 */
	private void showUploadDialog() {
		if (this.mOpeaterDialog != null && this.mOpeaterDialog.isShowing()){
			this.mOpeaterDialog.dismiss();
		}
		this.initOpearterView();
		this.mOpeaterDialog = new AlertDialog.Builder(this.mParentActivity,R.style.copy_dialog).setView(this.mOpeaterView).create();
		this.mOpeaterDialog.show();
		
		this.mOpeaterDialog.setCancelable(false);
		this.mOpeaterDialog.setCanceledOnTouchOutside(false);
		
        Display display = this.mParentActivity.getWindowManager().getDefaultDisplay();  
        android.view.WindowManager.LayoutParams lp = this.mOpeaterDialog.getWindow().getAttributes();
        lp.height = lp.width = (int)(0.8 * (display.getHeight() > display.getWidth()? display.getWidth():display.getHeight()));
        this.mOpeaterDialog.getWindow().setAttributes(lp);
		updateData(ESCommon.getInstance().getUploadList(
				this.mParentActivity, R.string.es_network_home, R.string.es_network_home_sharing));
	}

	/**
	 * Saves the chosen type even if it did not change, then shows the loading dialog while
	 * EsBaseFileFragmentClosure9 reloads.
	 */
	private void sort(int type) {
		changeSortValue(type);
		EsUtil.putConfig(this.mParentActivity,"sort_type", type);
		showLoadProgress();
		new EsBaseFileFragmentClosure9(this).start();
	}


	/**
	 * Makes only the icon at index mSortValue visible. mSortLayout must already be inflated, which
	 * showSortPopWindow does before any sort option can be clicked.
	 */
	private void switchSelectImage() {
		for (int i = 0; i < this.mSortCheck.length; i++) {
			if (i == this.mSortValue) {
				this.mSortLayout.findViewById(this.mSortCheck[i])
						.setVisibility(View.VISIBLE);
				continue;
			}
			this.mSortLayout.findViewById(this.mSortCheck[i]).setVisibility(
					View.INVISIBLE);
		}
	}

	/**
	 * Compares each name in the target directory cache with each selected name, ignoring case; for
	 * example "Report.doc" clashes with "report.DOC". The first clash opens the overwrite dialog
	 * and returns true; with no clash it runs the command with true. The constants used here equal
	 * 3 and 2, so commands 1, 2 and 3 take this path. Commands 4 and 5 skip the check.
	 */
	public boolean checkSameFile() {
		if ((mCmd == OPERATER_INTERFACE) || (mCmd == EDITOR_INTERFACE)||(mCmd == 1)) {
			ArrayList localArrayList = mOpeaterAdapter.getCache();			
			for (int i = 0; i < localArrayList.size(); ++i) {				
				for (int j = 0; j < mTemSelect.size(); ++j) {										
						if (((ESFile)mTemSelect.get(j)).getName().equalsIgnoreCase(((ESFile)localArrayList.get(i)).getName())) {
						showCoverDialog();
						return true;
					}					
				}				
			}			
			// No clash was found, so the command runs at once.
			doOpeater(true);
			return false;
		}
		if ((mCmd == 4)||(mCmd == 5)) {
			doOpeater(false);
			return true;
		}
		doOpeater(true);
		return false;
	}

	protected void closeOpeaterDialog() {
		if ((this.mOpeaterDialog != null) && (this.mOpeaterDialog.isShowing()))
			this.mOpeaterDialog.dismiss();
	}

	/**
	 * Returns true when the transfer may go on. No connection shows a toast and returns true. Type
	 * 1 is ConnectivityManager.TYPE_WIFI and returns true. On mobile data it returns true only if
	 * "check_wifi" is stored as something other than 1; the default is 1, so the caller shows the
	 * data-usage dialog. Subtypes 1 and 2 (GPRS, EDGE) change only the log label.
	 */
	public boolean detectNetwork() {
		ConnectivityManager cm = (ConnectivityManager) this.mContext.getSystemService("connectivity");
		NetworkInfo info = cm.getActiveNetworkInfo();

		if ((info == null) || (!info.isConnected())) {
			Toast.makeText(this.mContext, R.string.network_fail, Toast.LENGTH_SHORT).show();
			return true;
		}

		this.mNetType = info.getType();
		this.mNetSubType = info.getSubtype();

		if (this.mNetType == 1) {
			Log.info(TAG, "Detected network type: Wifi.");
			return true;
		}
		String type = " (3G)";

		if ((this.mNetSubType == 1) || (this.mNetSubType == 2)) {
			type = " (2G)";
		}

		Log.info(TAG, "Detected network type: " + info.getSubtypeName() + type);

		return 1 != EsUtil.getConfig(this.mContext, "check_wifi", 1);
	}

	/**
	 * Delegate callbacks that do nothing in this class.
	 */
	public void didFailedWithOperationType(int type, int error) {
	}

	public void didSuccessWithOperationType(int type, Object data) {
	}

	/**
	 * Closes whichever loading dialog is open, plain or remote, since doOpeater shows one or the
	 * other.
	 */
	public void disLoadProgress() {
		if ((this.mProgressDialog != null) && (this.mProgressDialog.isShowing())) {
			this.mProgressDialog.dismiss();
		}
		if ((this.mRemoteDialog != null) && (this.mRemoteDialog.isShowing())) {
			this.mRemoteDialog.dismiss();
		}
	}

	public void dismissToolView() {
		if (this.mToolView != null)
			this.mToolView.dismissPopWindow();
	}

	/**
	 * Carries out mCmd with the overwrite choice. Copy (1) and move (2) show the plain loading
	 * dialog in a local browser and the remote dialog otherwise, then start
	 * EsBaseFileFragmentClosure21 or 22. Upload (3) and download (4) queue transfers through
	 * TransferFM. Any other value does nothing.
	 */
	protected void doOpeater(boolean isCoverExist) {
		if (this.mCmd == 1) {
			if (this instanceof EsLocalFileFragment)
				showLoadProgress();
			else {
				showRemoteProgress();
			}
			new EsBaseFileFragmentClosure21(this, isCoverExist).start();
			return;
		}if (this.mCmd == 2) {
			if (this instanceof EsLocalFileFragment)
				showLoadProgress();
			else {
				showRemoteProgress();
			}

			new EsBaseFileFragmentClosure22(this, isCoverExist).start();
			return;
		}
		if (this.mCmd == 3) {
			TransferFM trFM = TransferFM.getInstance().initContext(this.mContext);
			
			// ret is read against the selection size: 0 queues everything, less than the size
			// means some tasks failed, and the size or more means all failed. For example, 5 files
			// and ret 2 give the partial-failure toast.
			int ret =  trFM.uploadFile(this.mTemSelect, this.mRemotePath,0,isCoverExist,null);
																				
			closeOpeaterDialog();
			Toast toast;
			if (ret== 0) toast = Toast.makeText(this.mContext, R.string.transfer_add_to_task, Toast.LENGTH_SHORT);
			else{
				if(ret<mTemSelect.size())
				toast = Toast.makeText(this.mContext, R.string.es_create_upload_task_part_failed, Toast.LENGTH_SHORT);
				else
				toast = Toast.makeText(this.mContext, R.string.es_create_upload_task_failed, Toast.LENGTH_SHORT);
			}
				
			toast.show();
			// After an upload the screen returns to editor mode and the browser lists "/".
			switchInterface(EDITOR_INTERFACE);
			mFM.listDirectory("/", false);
		} else if (this.mCmd == 4) {
			
			// Download sums the selected sizes and compares the total with free local space; for
			// example 3 files of 100 MB (300 MB) against 250 MB free shows the low-space alert and
			// queues nothing.
			long sumSize = 0;
			
			for (int i = 0; i < this.mTemSelect.size(); ++i) {
				sumSize+= ((ESFile) this.mTemSelect.get(i)).getSize();
			}
		
			if(sumSize > EsUtil.getAvailaleSize(mContext)){
				showSdcardSizeLowAlert();
				return;
			}else{
			  TransferFM trFM = TransferFM.getInstance();
			  trFM.downloadFile(this.mTemSelect, 0,isCoverExist,null);
			  this.mAdapter.cleanAll();
			  Toast.makeText(this.mContext, R.string.transfer_add_to_task, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public int getStatue() {
		return this.mStatue;
	}

	/**
	 * Always returns true; nothing else is done here.
	 */
	public boolean handleBack() {
		return true;
	}

	/**
	 * mTitleView is assigned in onCreateView, so this must be called after the view exists.
	 */
	public void init(String titleId) {
		this.mTitileId = titleId;
		this.mTitleView.setText(titleId);
		initSortData();
	}

	/**
	 * Uses reflection to set the private mShowing flag on the dialog's superclass (Dialog for an
	 * AlertDialog). Setting it to false makes a following dismiss do nothing, which keeps the
	 * dialog open after a button press; setting it to true lets it close. Reflection failures are
	 * printed and ignored.
	 */
	protected void isDismiss(DialogInterface dialog,boolean dismiss){  
  	   try {  
  	        Field field = dialog.getClass().getSuperclass()  
  	        .getDeclaredField("mShowing" );//use superclass to get private member.  
  	        field.setAccessible(true);  
  	        field.set(dialog, dismiss);
  	   } catch(Exception e) {  
  	        e.printStackTrace();  
  	   }  
  	    
    }  
	
	public boolean isRootSearch() {
		return this.isRootSearch;
	}

	/**
	 * Central click handler for the title bar, search bar, editor menu, sort popup and target
	 * dialog. Most branches return; the editor and cancel branches break out to switch into editor
	 * mode at the end.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_done:
			// Toggles between clearing the selection and selecting everything; the icon shows the
			// action the next tap will take.
			if (this.mAdapter.getSelectItem().size() > 0) {
				this.mAdapter.cleanAll();
				mSelectClean.setImageResource(R.drawable.es_selectall_selector);
				return;
			}
			this.mAdapter.SelectAll();
			mSelectClean.setImageResource(R.drawable.es_cancel_selectall);
			return;
		case R.id.sort:
			this.showSortPopWindow();
			return;
		case R.id.search:
			this.switchInterface(SEARCH_INTERFACE);
			return;
		case R.id.back:
		case R.id.back_home:
			handleBack();
			return;
		case R.id.editor:
			// The button's label also serves as state. It reads the cancel text only after
			// updateData ran a root search, and then a tap leaves search and reloads through
			// EsBaseFileFragmentClosure4. Otherwise the tap enters editor mode with an empty
			// selection.
			Button editBtn = (Button) v;
			if (((String) editBtn.getText()).equals(this.mParentActivity
					.getString(R.string.setting_cancel))) {
				this.isSearchMode = false;
				this.isRootSearch = false;
				switchInterface(0);
				showLoadProgress();
				new EsBaseFileFragmentClosure4(this).start();
				editBtn.setText(R.string.es_edit);
				return;
			} else {
				this.mAdapter.cleanSelect();
				this.mSelectClean.setImageResource(R.drawable.es_selectall_selector);
				ArrayList localArrayList = this.mAdapter.getListItems();
				int i;
				// A single entry with zero time and zero size is the empty-list placeholder from
				// updateData, so it counts as 0 items and select-all is hidden; otherwise 12 items
				// give "0/12".
				if ((this.mAdapter.getCount() == 1)&& (((ESFile) localArrayList.get(0)).getModifyTime() == 0L)
						&& (((ESFile) localArrayList.get(0)).getSize() == 0L)) {
					this.mSelectClean.setVisibility(View.GONE);
					i = 0;
				} else {
					i = this.mAdapter.getCount();
					this.mSelectClean.setVisibility(View.VISIBLE);
				}
				
				this.mSelectTitle.setText("0/" + i);
				setMenuEnable(false);
				this.mMenuRename.setEnabled(false);
			}
			break;
		// Copy: sets command 1 and records the source directory so cancel can return to it.
		case R.id.copy:
			this.mTemSelect.clear();
			this.mTemSelect.addAll(this.mAdapter.getSelectPath());
			this.mCmd = 1;
			this.mSrcPath = this.mFM.getCurrentAbsoluteDir();
			switchInterface(OPERATER_INTERFACE);
			return;
		case R.id.editor_finish:
			switchInterface(COMMON_INTERFACE);
			return;
		case R.id.finish:
			// Upload: rejects an oversized selection first, then proceeds directly when
			// detectNetwork allows it, or asks first with the data-usage dialog keyed by
			// "check_wifi".
			if (this.mStatue == UPLOAD_INTERFACE){
			if (EsUtil.isFileSizeLarge(this.mTemSelect)){
				Toast.makeText(this.mParentActivity, R.string.es_file_large,Toast.LENGTH_SHORT).show();
				switchInterface(EDITOR_INTERFACE);
				return;
			}
			if (detectNetwork()) {
				checkSameFile();
			} else {
				String str = this.mParentActivity.getString(
						R.string.es_wifi_flow, new Object[] { EsUtil
								.convertUnit(
										this.mParentActivity,
										EsUtil.getFileSize(this.mTemSelect)) });
				showNetworkDialog("check_wifi", str);
			}
				return;
			}		
			// A local destination is the directory the picker has navigated mFM to; a remote one
			// is mRemotePath.
			boolean isLocal= this instanceof EsLocalFileFragment;
			this.mDstPath = isLocal ? this.mFM.getCurrentAbsoluteDir(): this.mRemotePath;
				
			// Only a local copy checks free space: too little aborts with a toast, and if storage
			// is unavailable the capacity dialog is shown instead of the clash check.
			if (isLocal && (mCmd == 1)) {
				if (!EsUtil.capacityEnough(this.mParentActivity, this.mTemSelect)) {
					Toast.makeText(this.mParentActivity,R.string.es_more_space, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!EsUtil.isAvailable(this.mParentActivity))
					showCapacityDialog();
				else
					checkSameFile();
			} else {
				checkSameFile();
			}
			return;
		// Closes the picker and, except for upload, moves mFM back to the source directory, then
		// falls through to editor mode.
		case R.id.cancel:
			closeOpeaterDialog();
			mAdapter.setShowNoneItem(false);
			if(this.mStatue !=UPLOAD_INTERFACE)mFM.setCurrentAbsolutePath(this.mSrcPath);
			break;
		case R.id.search_clean:
			this.mSearchKey.setText("");
			return;
		// Leaves search completely, resets both search flags and reloads through
		// EsBaseFileFragmentClosure5 behind the loading dialog.
		case R.id.cancel_search:
			hideSoftInput(v);
			this.mSearchKey.setText("");
			this.isSearchMode = false;
			this.isRootSearch = false;
			switchInterface(0);
			showLoadProgress();
			new EsBaseFileFragmentClosure5(this).start();
			return;
		case R.id.sort_by_date:
			this.sort(EFSortType_ModifyTime);
			return;
		case R.id.sort_by_size:
			this.sort(EFSortType_FileSize);
			return;
			
		case R.id.sort_by_type:
			this.sort(EFSortType_FileType);
			return;
			
		case R.id.sort_by_name:
			this.sort(EFSortType_FileName);
			return;
		// The menu button and the picker's new-directory button share one dialog.
		case R.id.dir:
		case R.id.new_dir:
			showNewDirDialog();
			return;
		// The paste id starts a move: command 2, same setup as copy.
		case R.id.paste:
			this.mTemSelect.clear();
			this.mTemSelect.addAll(this.mAdapter.getSelectPath());
			this.mCmd = 2;
			this.mSrcPath = this.mFM.getCurrentAbsoluteDir();
			switchInterface(OPERATER_INTERFACE);
			return;
		// Upload records no source path, so cancel does not move mFM.
		case R.id.upload:
			this.mTemSelect.clear();
			this.mTemSelect.addAll(this.mAdapter.getSelectPath());
			this.mCmd = 3;
			switchInterface(UPLOAD_INTERFACE);
			return;
			
		case R.id.delect:
			// Delete asks first; EsBaseFileFragmentClosure7 handles the cancel button and
			// EsBaseFileFragmentClosure6 the confirm button.
			final AlertDialog.Builder alert = new AlertDialog.Builder(this.mParentActivity);
			alert.setTitle(mParentActivity.getString(R.string.es_del_title));
            alert.setNegativeButton(R.string.setting_cancel,new EsBaseFileFragmentClosure7(this));
            alert.setPositiveButton(R.string.setting_identify, new EsBaseFileFragmentClosure6(this));

		    Dialog dialog = alert.create();
		    dialog.show();
			return;
		default:
			return;
		// Java matches cases by id, so this case after default is still reached.
		case R.id.rename:
			showReNameDialog();
			return;
		}
		switchInterface(EDITOR_INTERFACE);
	}

	/**
	 * The sort popup and tool popup were placed using screen coordinates measured when they
	 * opened, so both are closed before the layout changes.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if((mSortPopupWindow!=null)&&(mSortPopupWindow.isShowing())){
		mSortPopupWindow.dismiss();
	    }
		if(mToolView!=null){			
			dismissToolView();   			
		}		
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Inflates the base layout, adds a RefreshListView created in code, wires every button to this
	 * fragment and registers the fragment as the activity's back handler. The host activity must
	 * be a RcNavActivity; mParentActivity is assigned before its first use further down.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_base, container, false);
		mListView = new RefreshListView(getActivity());
		((RefreshListView) mListView).setOnRersh(this);
		((LinearLayout)view.findViewById(R.id.list_parent)).addView(mListView);
		mBackView = (ImageView) view.findViewById(R.id.back);
		mTitleView = (TextView) view.findViewById(R.id.title);
		mSortSetting = (ImageView) view.findViewById(R.id.sort);
		mSearchSetting = (ImageView) view.findViewById(R.id.search);
		mEditorSetting = (Button) view.findViewById(R.id.editor);
		mRootView = view.findViewById(R.id.root_view);
		mTitleBarParent = view.findViewById(R.id.title_bar);
		mSearchClean = (ImageView) view.findViewById(R.id.search_clean);
		mSearchKey = ((EditText) view.findViewById(R.id.search_key));
		mCancelSearch = (Button) view.findViewById(R.id.cancel_search);
		mSelectTitle = (TextView) view.findViewById(R.id.select_title);
		mSearchParent = view.findViewById(R.id.search_parent);
		mMenuParent = view.findViewById(R.id.menu_parent);
		mEditorParent = view.findViewById(R.id.editor_parent);
		mSelectClean = (ImageView) view.findViewById(R.id.select_done);
		mMenuDownLoad = (ImageView) view.findViewById(R.id.downlodtohere);
		mMenuUpLoad = (ImageView) view.findViewById(R.id.upload);
		mMenuNewDir = (ImageView) view.findViewById(R.id.dir);		
		mMenuDelete = (ImageView) view.findViewById(R.id.delect);
		mMenuRename = (ImageView) view.findViewById(R.id.rename);
		mMenuMove = (ImageView) view.findViewById(R.id.paste);
		mMenuCopy = (ImageView) view.findViewById(R.id.copy);
		this.mFinishEditor = ((Button) view.findViewById(R.id.editor_finish));
		mParentActivity=(RcNavActivity) getActivity();
		mContext = mParentActivity;
		this.mBackView.setOnClickListener(this);
		this.mFinishEditor.setOnClickListener(this);
		this.mSelectClean.setOnClickListener(this);
		this.mSortSetting.setOnClickListener(this);
		this.mSearchSetting.setOnClickListener(this);
		this.mEditorSetting.setOnClickListener(this);
		this.mSearchClean.setOnClickListener(this);
		this.mCancelSearch.setOnClickListener(this);
		this.mMenuDownLoad.setOnClickListener(this);
		this.mMenuUpLoad.setOnClickListener(this);
		this.mMenuNewDir.setOnClickListener(this);
		this.mMenuDelete.setOnClickListener(this);
		this.mMenuRename.setOnClickListener(this);
		this.mMenuMove.setOnClickListener(this);
		this.mMenuCopy.setOnClickListener(this);
		// Touching the list or the cancel-search button hides the keyboard through onTouch.
		this.mCancelSearch.setOnTouchListener(this);
		this.mListView.setOnTouchListener(this);
		this.mSearchKey.addTextChangedListener(new TextListener(this,
				this.mSearchKey));
		this.mAdapter = new EsFileAdapter(this);

		View focusView = this.mParentActivity.getCurrentFocus();
		if (focusView != null)
			hideSoftInput(focusView);
		// EsBaseFileFragmentClosure handles keys typed in the search field, and
		// EsBaseFileFragmentClosure2 handles touches on the whole root view.
		this.mSearchKey.setOnKeyListener(new EsBaseFileFragmentClosure(this));
		view.setOnTouchListener(new EsBaseFileFragmentClosure2(this));
		initSelectTitle();
		this.mToolView = new EsToolView(this.mParentActivity);
		this.mParentActivity.setHandleListener(this);
		return view;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Item clicks do nothing in this class.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	}

	/**
	 * Unregistering fails if the receiver was never registered; the exception is logged so pausing
	 * still completes.
	 */
	public void onPause() {
		try {
			this.mParentActivity.unregisterReceiver(this.mReciver);
		} catch (Exception e) {
			Log.error(TAG, "unregisterReceiver mReciver failed!", e);
		}
		super.onPause();
	}

	public void onResume() {
		// The receiver is a shared instance; its listener is replaced with this fragment's handler
		// on every resume, and it listens for the "com.garsadex.efs.transfer" action.
		this.mReciver = EsTransferBroadReciver.getInstance();
		this.mReciver.setListener(new EsBaseFileFragmentClosure3(this));
		IntentFilter filters = new IntentFilter("com.garsadex.efs.transfer");
		this.mParentActivity.registerReceiver(this.mReciver, filters);

		// The cast assumes the list wraps its adapter in a HeaderViewListAdapter; the rows are
		// refreshed to show changes made while paused.
		if (this.mListView != null && this.mListView.getAdapter() != null) {
			((BaseAdapter) (((HeaderViewListAdapter) this.mListView
					.getAdapter()).getWrappedAdapter()))
							.notifyDataSetChanged();
		}
		super.onResume();
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * Pull-to-refresh entry point: locks the navigation controls, then starts
	 * EsBaseFileFragmentClosure24.
	 */
	public void onStartUpdate() {
		setViewDisable();
		new EsBaseFileFragmentClosure24(this).start();
	}

	/**
	 * Hides the keyboard on any touch outside the search field; returns false so the touch still
	 * reaches the view.
	 */
	public boolean onTouch(View v, MotionEvent e) {
		int id = v.getId();
		if(id != R.id.search_key)
			hideSoftInput(v);
		return false;
	}

	/**
	 * Keeps only directories, changing the given list in place and returning it; for example
	 * [a.txt, dirA, b.png] becomes [dirA]. Null or empty input is returned unchanged.
	 */
	public ArrayList removeFile(ArrayList data) {
		if ((data != null) && (data.size() > 0)) {
			ArrayList rs = new ArrayList();

			for (int i = 0; i < data.size(); ++i) {
				if (((ESFile) data.get(i)).isDirectory()) {
					rs.add(data.get(i));
				}
			}
			data.clear();
			data.addAll(rs);
		}
		return data;
	}

	/**
	 * Strips targets that cannot receive the selection: directories without permission code 1, and
	 * directories that are themselves selected, so a folder is not offered as its own destination.
	 * The outer loop runs once per selected item; the break ends the inner pass after one
	 * unwritable directory is removed.
	 */
	public void removeSelectItem(ArrayList data) {
		if ((data != null) && (data.size() > 0)) {
			ArrayList temUpload = this.mAdapter.getSelectPath();
			for (int i = 0; i < temUpload.size(); ++i)
				for (int j = 0; j < data.size(); ++j) {
					if (((ESFile) data.get(j)).isDirectory()&&!(ESCommon.getInstance().getPermissions(ESCommon.getInstance().getStorageControlFromAbsolutePath(((ESFile) data.get(j)).getPath()),
							1))) {
						data.remove(j);
						break;
					}else if (((ESFile) temUpload.get(i)).isDirectory()
							&& (((ESFile) temUpload.get(i)).getPath().equals(((ESFile) data.get(j)).getPath()))) {
						data.remove(j);
					}
				}
		}
	}

	/**
	 * Sets only isRootSearch; isSearchMode is not touched.
	 */
	public void setSearchMode(boolean flag) {
		this.isRootSearch = flag;
	}

	public void setStatue(int type) {
		this.mStatue = type;
	}

	/**
	 * Locks navigation while a refresh runs; the picker's back button exists only after a target
	 * dialog has been built, hence the null check.
	 */
	protected void setViewDisable() {
		if (this.mOpeaterBack != null)
			this.mOpeaterBack.setEnabled(false);
		this.mSearchKey.setEnabled(false);
		this.mSortSetting.setEnabled(false);
		this.mSearchParent.setEnabled(false);
		this.mCancelSearch.setEnabled(false);
		this.mSearchSetting.setEnabled(false);
		this.mBackView.setEnabled(false);
		this.mEditorSetting.setEnabled(false);
	}

	/**
	 * Undoes setViewDisable and also clears the empty-list placeholder flag.
	 */
	protected void setViewEnable() {
		if (this.mOpeaterBack != null)
			this.mOpeaterBack.setEnabled(true);
		this.mSearchKey.setEnabled(true);
		this.mSortSetting.setEnabled(true);
		this.mSearchParent.setEnabled(true);
		this.mCancelSearch.setEnabled(true);
		this.mSearchSetting.setEnabled(true);
		this.mBackView.setEnabled(true);
		this.mEditorSetting.setEnabled(true);
		mAdapter.setShowNoneItem(false);
	}

	protected void showCapacityDialog() {
		// The cancel button is handled by EsBaseFileFragmentClosure20 and the confirm button by
		// EsBaseFileFragmentClosure19.
		new AlertDialog.Builder(this.mContext).setTitle(R.string.more_capacity).setNegativeButton(
				R.string.setting_cancel, new EsBaseFileFragmentClosure20(this))
				.setPositiveButton(R.string.setting_identify, new EsBaseFileFragmentClosure19(this)).create().show();
	}

	/**
	 * Shown by checkSameFile on a name clash; the cancel button goes to
	 * EsBaseFileFragmentClosure16 and overwrite to EsBaseFileFragmentClosure15. Back and outside
	 * taps are blocked so one of them must be chosen.
	 */
	public void showCoverDialog() {
		Dialog dialog = new AlertDialog.Builder(this.mContext).setTitle(R.string.duplicate_filename)
				.setPositiveButton(R.string.setting_cancel, new EsBaseFileFragmentClosure16(this))
				.setNeutralButton(R.string.es_overwrite, new EsBaseFileFragmentClosure15(this)).create();
		
		    dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
	}

	protected void showFailDialog(String str) {
		new AlertDialog.Builder(this.mParentActivity).setMessage(str).create().show();
	}

	/**
	 * Returns early if a loading dialog is already showing, so repeated calls never stack dialogs.
	 */
	protected void showLoadProgress() {
		if ((this.mProgressDialog != null) && (this.mProgressDialog.isShowing())) {
			return;
		}
		this.mProgressDialog = new ProgressDialog(this.mContext);
		this.mProgressDialog.setMessage(this.mContext.getString(R.string.proress_loading));
		this.mProgressDialog.setCancelable(false);
		this.mProgressDialog.setCanceledOnTouchOutside(false);
		this.mProgressDialog.show();
	}

	/**
	 * Both buttons receive the checkbox and the config key, so their handlers can read the
	 * checkbox state together with the key.
	 */
	public void showNetworkDialog(String key, String val) {
		View view = LayoutInflater.from(this.mContext).inflate(R.layout.es_dialog,null);
		CheckBox check = (CheckBox) view.findViewById(R.id.checkbox);
		((TextView) view.findViewById(R.id.message)).setText(val);
		new AlertDialog.Builder(this.mContext).setTitle(R.string.download_notice).setIcon(android.R.drawable.ic_dialog_info).setView(view).setCancelable(false)
				.setPositiveButton(R.string.setting_identify, new EsBaseFileFragmentClosure18(this, check, key))
				.setNegativeButton(R.string.setting_cancel, new EsBaseFileFragmentClosure17(this, check, key))
				.create().show();
	}

	/**
	 * The early return tests the plain loading dialog, not mRemoteDialog. The remote dialog has a
	 * cancel button handled by EsBaseFileFragmentClosure8.
	 */
	protected void showRemoteProgress() {
		if ((this.mProgressDialog != null) && (this.mProgressDialog.isShowing())) {
			return;
		}
		View view = LayoutInflater.from(this.mParentActivity).inflate(R.layout.es_remote_dialog_layout, null);
		this.mRemoteDialog = new AlertDialog.Builder(this.mParentActivity)
				.setView(view).create();
		((TextView) view.findViewById(R.id.dialog_msg)).setText(R.string.proress_loading);
		((TextView) view.findViewById(R.id.dialog_msg)).setVisibility(View.VISIBLE);
		view.findViewById(R.id.btn_cancel).setOnClickListener(
				new EsBaseFileFragmentClosure8(this));
		this.mRemoteDialog.setCancelable(false);
		this.mRemoteDialog.setCanceledOnTouchOutside(false);
		this.mRemoteDialog.show();
	}

	/**
	 * Builds the sort popup each time it opens and anchors it under the sort icon. Unit 1 is
	 * COMPLEX_UNIT_DIP, so the size is 271x260 dp; gravity 51 is TOP|LEFT. At density 2 the width
	 * is 542 px, and with a 48 px icon the offset is 542*0.46-24 = 225, so the popup's left edge
	 * sits 225 px left of the icon, half an icon height below its top.
	 */
	protected void showSortPopWindow() {
		if ((this.mSortPopupWindow != null) && (this.mSortPopupWindow.isShowing()))
			return;
		this.mSortLayout = LayoutInflater.from(this.mParentActivity).inflate(R.layout.sort_by_more_menu, null);
		this.mSortName = ((LinearLayout) this.mSortLayout.findViewById(R.id.sort_by_name));
		this.mSortSize = ((LinearLayout) this.mSortLayout.findViewById(R.id.sort_by_size));
		this.mSortTime = ((LinearLayout) this.mSortLayout.findViewById(R.id.sort_by_date));
		this.mSortClass = ((LinearLayout) this.mSortLayout.findViewById(R.id.sort_by_type));
		this.mSortName.setOnClickListener(this);
		this.mSortSize.setOnClickListener(this);
		this.mSortTime.setOnClickListener(this);
		this.mSortClass.setOnClickListener(this);
		int width = (int) TypedValue.applyDimension(1,271.0f, this.mParentActivity.getResources().getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(1,260.0f, this.mParentActivity.getResources().getDisplayMetrics());

		this.mSortPopupWindow = new PopupWindow(this.mSortLayout, width,height, true);
		this.mSortPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		this.mSortPopupWindow.setOutsideTouchable(true);
		this.mSortPopupWindow.setFocusable(true);
		int[] location = new int[2];
		this.mSortSetting.getLocationOnScreen(location);
		int offset = (int) (width * 0.46F - this.mSortSetting.getWidth() / 2);

		this.mSortPopupWindow.showAtLocation(this.mSortLayout, 51, location[0]- offset, location[1] + this.mSortSetting.getHeight()/ 2);
		switchSelectImage();
	}

	/**
	 * Opens the per-item tool popup anchored to the list and the tapped row view.
	 */
	public void showToolView(View view, ESFile file) {
		this.mToolView.showToolPopWindow(this.mListView, view, this.mFM, file);
	}
	
	/**
	 * Sets mStatue first, so updateData called from the dialog methods already sees the new mode.
	 * Each case also turns pull-to-refresh on or off.
	 */
	protected void switchInterface(int itemType) {
		this.mStatue = itemType;
		switch (itemType) {
		case COMMON_INTERFACE:
			((RefreshListView) this.mListView).setRefreshEnable(true);
			this.mSelectClean.setVisibility(View.VISIBLE);
			this.mTitleBarParent.setVisibility(View.VISIBLE);
			this.mSearchParent.setVisibility(View.GONE);
			this.mEditorParent.setVisibility(View.GONE);
			this.mMenuParent.setVisibility(View.GONE);

			// Back is hidden only at the home directory and outside search; useCache puts back the
			// listing that was cached before.
			if (this.mFM.getCurrentAbsoluteDir().equals(this.mHomeDir)
					&& (!isSearchMode)) {
				this.mBackView.setVisibility(View.INVISIBLE);
			} else {
				this.mBackView.setVisibility(View.VISIBLE);
			}

			this.mAdapter.setShowSelect(false);
			this.mAdapter.setShowArrow(true);
			this.mSearchKey.setText("");
			this.mAdapter.useCache();
			this.mAdapter.notifyDataSetChanged();
			this.mListView.setEnabled(true);
			break;
		case SEARCH_INTERFACE:
			((RefreshListView) this.mListView).setRefreshEnable(false);
			this.mTitleBarParent.setVisibility(View.GONE);
			this.mSearchParent.setVisibility(View.VISIBLE);
            this.mAdapter.setShowSelect(false);
			this.mAdapter.setShowArrow(false);
			this.mAdapter.notifyDataSetChanged();
			this.mListView.setEnabled(false);
			showSoftInput(this.mSearchKey);
			// Entering search records the start directory and a copy of the current listing, which
			// showOpeaterDialog uses while isSearchMode is set.
			this.isRootSearch = true;
			this.mDstSearchPath = "";
			this.mSrcSearchPath = this.mFM.getCurrentAbsoluteDir();
			this.mTemPreSearchList.clear();
			this.mTemPreSearchList.addAll(this.mAdapter.getListItems());
			this.mTitleView.setText(getString(R.string.es_search));
			break;
		
		case EDITOR_INTERFACE:
			((RefreshListView) this.mListView).setRefreshEnable(false);
			this.mTitleBarParent.setVisibility(View.GONE);
			this.mMenuParent.setVisibility(View.VISIBLE);
			this.mEditorParent.setVisibility(View.VISIBLE);
			this.mAdapter.setShowSelect(true);
			this.mAdapter.setShowArrow(false);
			this.mAdapter.notifyDataSetChanged();

			break;

		case OPERATER_INTERFACE:
			((RefreshListView) this.mListView).setRefreshEnable(false);	
			showOpeaterDialog();
			break;
		case UPLOAD_INTERFACE:
			((RefreshListView) this.mListView).setRefreshEnable(false);
			showUploadDialog();
			break;
		default:
			((RefreshListView) this.mListView).setRefreshEnable(true);
			break;
		}
	}

	/**
	 * Receives every listing. An empty or null list becomes a single blank ESFile, and a lone
	 * entry with zero time and size switches the "none" item on. The data then goes to the picker
	 * adapter in the operation or upload modes, or to the main list otherwise.
	 */
	protected void updateData(ArrayList data) {
		if ((data == null) || (data.size() == 0)) {
			data = new ArrayList();
			data.add(new ESFile());
		}
		if ((data.size() == 1) && (((ESFile) data.get(0)).getModifyTime() == 0L)&& (((ESFile) data.get(0)).getSize() == 0L)) {
			this.mAdapter.setShowNoneItem(true);
		} else {
			this.mAdapter.setShowNoneItem(false);
		}

		if (this.mStatue == OPERATER_INTERFACE) {
			// The cache gets the list before it is filtered in place, so checkSameFile can compare
			// names against it; then selected and unwritable directories, and all files, are
			// removed.
			this.mOpeaterAdapter.setCache(data);
			this.mOpeaterAdapter.setListItems(data);
			this.removeSelectItem(data);
			this.removeFile(data);

			this.mOpeaterList.setAdapter(this.mOpeaterAdapter);
		} else if (this.mStatue == UPLOAD_INTERFACE) {
			this.mOpeaterAdapter.setCache(data);
			this.mOpeaterAdapter.setListItems(data);
			this.removeFile(data);

			this.mOpeaterList.setAdapter(this.mOpeaterAdapter);
		} else {
			this.mAdapter.setListItems(data);
			((ListView) this.mListView).setAdapter(this.mAdapter);
			// A new listing in editor mode starts with nothing selected.
			if (this.mStatue == EDITOR_INTERFACE)
				this.mAdapter.cleanAll();
		}

		// When search results arrive the normal title bar returns; during a root search the editor
		// button shows the cancel text, which onClick treats as the command to leave search.
		if (this.mStatue == SEARCH_INTERFACE) {
			this.mAdapter.setShowArrow(true);
			if(this.isRootSearch){
				this.mEditorSetting.setText(this.mParentActivity.getString(R.string.setting_cancel));
			}else{
				this.mEditorSetting.setText(this.mParentActivity.getString(R.string.es_edit));
			}
			this.mSearchParent.setVisibility(View.GONE);
			this.mBackView.setVisibility(View.VISIBLE);
			this.mTitleBarParent.setVisibility(View.VISIBLE);
			
		}
	}
}
