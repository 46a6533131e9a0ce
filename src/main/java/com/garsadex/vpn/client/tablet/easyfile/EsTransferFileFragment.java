/*
 * Shows file transfers in a ListView through EsFileTransferAdapter and keeps the rows in step with
 * TransferFM and SettingCache. onCreateView builds the views, the two file managers and a
 * TransferHandler; onResume then registers this fragment as TransferFM listener and handler and
 * registers the transfer broadcast receiver, whose UpdateListener calls updateItem, and onPause
 * unregisters it. Handler messages reach handleStartTask and handleUpdateProgress, item taps
 * pause, resume or open files, and the clear button and popups remove finished entries.
 * onCreateView must run before the other callbacks, since it creates mAdapter, mToolView and
 * mParentActivity.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.DelegateListener;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsTransferTask;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.LocalFM;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.resource.RdpResource;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.easyfile.data.EsFileTransferAdapter;
import com.garsadex.vpn.client.tablet.easyfile.data.EsToolView;
import com.garsadex.vpn.client.tablet.easyfile.data.EsTransferBroadReciver;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.RdpProgressCallback;

import java.util.ArrayList;
import java.util.Map;

public class EsTransferFileFragment extends Fragment implements AdapterView.OnItemClickListener, DelegateListener {

	/**
	 * Minimum gap in milliseconds between two item taps that onItemClick accepts.
	 */
	private static final long MAX_CLICK_TIME = 300;

	private final String TAG = "EsTransferFile";

	private EsTransferBroadReciver mReciver;
	private ListView mListView = null;
	/**
	 * Package-private so the dialog listeners and TransferHandler can read and change the list.
	 */
	EsFileTransferAdapter mAdapter = null;

	private CloudFM mClouldFM = null;
	private LocalFM mLocalFM = null;

	private EsToolView mToolView;
	private Button mCleanBtn = null;
	RcNavActivity mParentActivity = null;
	/**
	 * Finished item whose tool popup showToolView opened last; type 20 callbacks remove it from
	 * cache and list when its user data reads "delete", then clear it.
	 */
	private ESFile mDeleFile = null;
	/**
	 * updateItem strips this prefix from a download destination to rebuild the shown path.
	 */
	private String mLocalPath = ESCommon.getInstance().getUserLocalHomeDir();

	private Handler mHandler = null;

	/**
	 * Time of the last accepted tap, compared against MAX_CLICK_TIME.
	 */
	private long mClickTime = 0;

	public EsTransferFileFragment() {

	}

	/**
	 * Codes of 100 and above index es_opmsg_delete at err minus 100, lower codes index
	 * es_opmsg_init directly; index 0 or an index past the array end falls back to a fixed entry.
	 * Example: err 105 shows delete entry 5, err 100 gives index 0 and so the fallback 28.
	 */
	private void handleErrMsg(int err){

		String mToastText = null;

		if (err >= 100) {
			int id = err - 100;
			if (id >= getResources().getStringArray(R.array.es_opmsg_delete).length
					|| id <= 0) {
				id = 28;
			}
			mToastText = getResources().getStringArray(R.array.es_opmsg_delete)[id];
		} else {
			if (err >= getResources().getStringArray(R.array.es_opmsg_init).length
					|| err <= 0) {
				err = 23;
			}
			mToastText = getResources().getStringArray(R.array.es_opmsg_init)[err];
		}
		Toast.makeText(mParentActivity, mToastText, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Finds the list item equal to a clone of the started file and copies completed size, task
	 * type, status and modify time from its SettingCache entry, then re-sorts; with no match or no
	 * cache entry the whole list is reloaded.
	 */
	final void handleStartTask( ESFile esFile){

		ESFile tmpFile = esFile.clone();
		ArrayList<ESFile> items = mAdapter.getListItems();
		int i = 0;
		for (i = 0; i < items.size(); i++){

			ESFile item = items.get(i);
			if (tmpFile.equals(item)){

				ESFile tempFile = SettingCache.getInstance()
						.getTransferInfo(item);

				if (null != tempFile){
					item.getEsTransferTask().setCompltedSize(
							tempFile.getEsTransferTask().getCompltedSize());
					item.getEsTransferTask().setTaskType(
							tempFile.getEsTransferTask().getTaskType());
					item.getEsTransferTask().setStatus(
							tempFile.getEsTransferTask().getStatus());
					item.setModifyTime(tempFile.getModifyTime());

					updateData();

					return;
				}
			}
		}

		// 没有找到，全部更新一下
		mAdapter.updateData();
	}

	/**
	 * Progress is copied only when both the list item and the incoming copy have status 1, so an
	 * item onItemClick has just set to 2 is not overwritten by a late progress message; each
	 * matching row is then redrawn alone through refreshItem.
	 */
	final void handleUpdateProgress( ESFile esFile){
		
		ESFile tmpFile = esFile.clone();


		ArrayList<ESFile> items = mAdapter.getListItems();
		int i = 0;
		for (i = 0; i < items.size(); i++){

			ESFile item = items.get(i);

			if (tmpFile.equals(item)){
				if (tmpFile == null || tmpFile.getEsTransferTask() == null){
					Log.warn(TAG, "handleUpdateProgress not find json file, file name:" + tmpFile.getName());
					return;
				}
				EsTransferTask transferTask = item.getEsTransferTask();
				if (transferTask.getStatus() == 1
						&& tmpFile.getEsTransferTask().getStatus() == 1) {
					transferTask.setCompltedSize(tmpFile.getEsTransferTask().getCompltedSize());
					transferTask.setTaskType(tmpFile.getEsTransferTask().getTaskType());

					transferTask.setErrorNo(tmpFile.getEsTransferTask().getErrorNo());

					transferTask.setStatus(tmpFile.getEsTransferTask().getStatus());
					item.setModifyTime(tmpFile.getModifyTime());

					refreshItem(tmpFile, i);
				}
			}
		}
	}
	
	/**
	 * Runs for each transfer broadcast: builds a lookup key from the source and destination
	 * extras, reads its SettingCache entry and finds the list item with the same paths, then
	 * updates it when both exist, removes the list item when the cache has none, or adds the
	 * cached entry when the list has none.
	 */
	final void updateItem( Intent data){

		if (null == data) {
			return;
		}
		String srcPath = data.getStringExtra("file_path");
		String dstPath = data.getStringExtra("file_dst_path");

		// Both extras are required; a broadcast missing either one is ignored.
		if (srcPath == null || dstPath == null) {
			return;
		}

		ESFile file = new ESFile();
		file.setPath(srcPath);
		file.getEsTransferTask().setDstAbsolutePath(dstPath);

		ArrayList<ESFile> items = mAdapter.getListItems();
		ESFile updateItem = null;
		ESFile updateItem2 = null;

		updateItem2 = SettingCache.getInstance().getTransferInfo(file);

		int status = -1;
		if (null != updateItem2) {
			status = updateItem2.getEsTransferTask().getStatus();
		}

		boolean task3RetoreFlag = false;
		if (status == 3) {
			task3RetoreFlag = true;
		}

		Log.info("test", "test1 esfile src:" + srcPath + " dst:" + dstPath + " status:" + status);

		int i = 0;
		for (i = 0; i < items.size(); i++) {
			ESFile item = items.get(i);
			String currentPath = item.getPath();
			String currentDst = item.getAbsolutePath();

			// Status-3 items have source and destination swapped by the restore step below, so
			// their stored destination is compared as the source.
			if (item.getEsTransferTask().getStatus() == 3) {
				currentPath = item.getEsTransferTask().getDstAbsolutePath();
			}
			// 以下条件保证时指定文件已经执行过刷新
			
			if (currentPath.equals(srcPath)
					&& currentDst.equals(dstPath) ) {
				updateItem = items.get(i);
				break;
			}
		}

		// 更新已存在元素，并判断状态是否有变化
		if (null != updateItem && null != updateItem2) {
			EsTransferTask transTask1 = updateItem.getEsTransferTask();
			EsTransferTask transTask2 = updateItem2.getEsTransferTask();

			int oldStatus = transTask1.getStatus();
			Log.info("test", "test1 esfile status:" + oldStatus + " status2:" + status);
			transTask1.setTaskType(transTask2.getTaskType());
			transTask1.setCompltedSize(transTask2.getCompltedSize());
			transTask1.setErrorNo(transTask2.getErrorNo());
			transTask1.setStatus(status);
			updateItem.setModifyTime(updateItem2.getModifyTime());


			// Swaps the paths back: the stored destination takes srcPath and the shown path
			// becomes dstPath, without the local home prefix for downloads. Example: with
			// mLocalPath "/sd/home" and dstPath "/sd/home/a.txt" the shown path becomes "/a.txt".
			if (task3RetoreFlag) { // 恢复已完成列表

				String path = srcPath;
				if (dstPath.startsWith(mLocalPath)) { // 下载
					path = dstPath.substring(mLocalPath.length());
				} else {
					path = dstPath;
				}

				transTask1.setDstAbsolutePath(srcPath);

				updateItem.setPath(path);
			}

			// The list is re-sorted and redrawn only when the status changed; other copied values
			// show at the next redraw.
			if (oldStatus != status) {
				updateData();
			}
		} else if (null != updateItem) {
			mAdapter.removeItem(updateItem);
		} else if (null != updateItem2) {
			EsUtil.changeSrcToDsp(updateItem2);
			mAdapter.addItem(updateItem2);
			updateData();
		}
	}

	public static EsTransferFileFragment newInstance(Bundle bundle) {

		EsTransferFileFragment fragment = new EsTransferFileFragment();

		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Only visible rows have child views, and a child's index is the list index minus the first
	 * visible position; index 12 with first visible 10 gives child 2, while rows off screen are
	 * skipped.
	 */
	private void refreshItem(ESFile esFile, int index) {

		if (mListView.getFirstVisiblePosition() <= index
				&& index <= mListView.getLastVisiblePosition()) {
			View view = mListView.getChildAt(index
					- mListView.getFirstVisiblePosition());
			mAdapter.refreshItem(view, esFile);
		}
	}

	/**
	 * The negative button only closes the dialog; the positive one runs ConfirmDeleteListener.
	 */
	final void showConfirmDelete(){
		
		new AlertDialog.Builder(mParentActivity)
			.setTitle(mParentActivity.getString(R.string.es_delete_tip))
			.setNegativeButton(2131492929, new CancelListener(this))
			.setPositiveButton(2131493191, new ConfirmDeleteListener(this))
			.create()
			.show();
		
	}

	/**
	 * Sorted before notifying so row order follows the new statuses.
	 */
	private void updateData() {

		mAdapter.sortItems();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Ignored once detached; for type 20 the marked mDeleFile is still removed as on success but
	 * no toast is shown, other types hide the progress view and toast the code through
	 * handleErrMsg.
	 */
	@Override
	public void didFailedWithOperationType(int arg0, int err) {
		if (getActivity() == null) {
			return;
		}
		Log.info(TAG, "did fail msg type=" + arg0 + "error=" + err);

		if (arg0 == 20) {

			if (mDeleFile != null) {

				if (null != mDeleFile.getUserData()
						&& mDeleFile.getUserData().toString().equals("delete")) {
					SettingCache
							.getInstance()
							.removeTransferInfo(
									EsUtil.changeDstToSrc(mDeleFile),
									mParentActivity);
					mAdapter.removeItem(mDeleFile);
				}

				mDeleFile = null;
			}
			mToolView.dismissToolViewProgress();

			return;
		}
		mToolView.dismissToolViewProgress();
		handleErrMsg(err);

	}

	/**
	 * Type 20 removes the marked file and toasts success; type 3 launches obj when it is an
	 * Intent, toasting when startActivity throws, otherwise opens obj as a map with RdpResource.
	 */
	@Override
	public void didSuccessWithOperationType(int arg0, Object obj) {

		Log.info(TAG, "did sucess msg type=" + arg0);
		if (getActivity() == null) {
			return;
		}
		if (arg0 == 20) {

			if (mDeleFile != null) {
				if (null != mDeleFile.getUserData()
						&& mDeleFile.getUserData().toString().equals("delete")) {
					SettingCache
							.getInstance()
							.removeTransferInfo(
									EsUtil.changeDstToSrc(mDeleFile),
									mParentActivity);
					mAdapter.removeItem(mDeleFile);
				}

				mDeleFile = null;
			}
			mToolView.dismissToolViewProgress();

			Toast.makeText(mParentActivity, R.string.es_tip_suc,
					Toast.LENGTH_SHORT).show();
		} else if (arg0 == 3) {
			if ( obj instanceof Intent) {
				Intent intent = (Intent) obj;
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(mParentActivity,
							R.string.es_tip_app_notfound, Toast.LENGTH_SHORT)
							.show();

				}
			} else {
				RdpResource rc = new RdpResource();
				rc.setListener(new RdpProgressCallback(mParentActivity));
				rc.open(mParentActivity, (Map) obj);
			}
		}
	}

	public void dismissToolView() {

		mToolView.dismissPopWindow();
	}

	/**
	 * Popups are dismissed on a configuration change, since the views they were anchored to
	 * change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		if (mToolView != null) {
			dismissToolView();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * File managers are initialised before the list and adapter are set up.
	 */
	@Override
	public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
		View view = arg0.inflate(R.layout.es_trasfer_frag, arg1, false);

		mParentActivity = (RcNavActivity) getActivity();

		mToolView = new EsToolView(mParentActivity);
		mClouldFM = new CloudFM(mParentActivity, this);
		mLocalFM = new LocalFM(mParentActivity, this);
		mHandler = new TransferHandler(this);

		mLocalFM.init();
		mClouldFM.init();

		mListView = (ListView) view.findViewById(R.id.listView);
		mCleanBtn = (Button) view.findViewById(R.id.transf_del);
		mCleanBtn.setVisibility(View.VISIBLE);
		mAdapter = new EsFileTransferAdapter(this);

		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
		mCleanBtn.setOnClickListener(new ClearClickListener(this));


		return view;
	}

	// 点击暂停、恢复或打开传输文件
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// Taps closer than MAX_CLICK_TIME to the last accepted one are dropped; taps at 1000 and
		// 1200 ms keep only the first.
		if (System.currentTimeMillis() - mClickTime < MAX_CLICK_TIME){
			Log.warn("efs", "click to fast###################");
			return;
		}
		mClickTime = System.currentTimeMillis();
		ESFile file = (ESFile) mAdapter.getListItems().get(arg2);
		if (file == null) {
			Log.info(TAG, "return-->item is null");
			return;
		}
		// Status 0 or 1 pauses the task unless it is finished and sets status 2 locally; status 2
		// resumes it and sets 0; any other status only opens a task-type-2 file by path prefix,
		// cloud files only outside offline login.
		if (file.getEsTransferTask().getStatus() == 1
				|| file.getEsTransferTask().getStatus() == 0) {

			if (file.getEsTransferTask().getCompltedSize() == file.getSize() // 传输完成
					|| file.getEsTransferTask().getTaskType() == 2) {
				Log.info(TAG, "file has completed, file:" + file.getName());
				return;
			}
			file.getEsTransferTask().setStatus(2);
			TransferFM.getInstance().initContext(mParentActivity)
					.pauseTask(file, null);

		} else if (file.getEsTransferTask().getStatus() == 2) {

			TransferFM.getInstance().initContext(mParentActivity)
					.resumeTask(file, null);
			file.getEsTransferTask().setStatus(0);
		} else {
			if (file.getEsTransferTask().getTaskType() == 2) {
				if (file.getPath().startsWith("/__local")) {
					mLocalFM.openFile(file);
				} else if (file.getPath().startsWith("/__cloud")
						&& !SettingCache.getInstance().isOfflineLogin()) {
					mClouldFM.openFile(file);
				}
			}
			return;
		}
		// Only the tapped row is redrawn to show the new status.
		refreshItem(file, arg2);

	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume; each resume registers again, so both must stay
		// balanced.
		mParentActivity.unregisterReceiver(mReciver);
		super.onPause();
	}

	@Override
	public void onResume() {

		// Set again on each resume so TransferFM callbacks and handler messages reach this
		// instance.
		TransferFM.getInstance().setListener(this);
		TransferFM.getInstance().setHandler(mHandler);
		
		mReciver = EsTransferBroadReciver.getInstance();
		mReciver.setListener(new UpdateListener(this));
		
		IntentFilter filter = new IntentFilter(
				"com.garsadex.efs.transfer");
		mParentActivity.registerReceiver(mReciver, filter);

		// Full reload, since broadcasts sent while paused were not received.
		mAdapter.updateData();
		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Task type 1 opens the transfer popup with the local manager and type 0 with the cloud one;
	 * type 2 items become mDeleFile and get the tool popup chosen by path prefix, an unknown
	 * prefix showing a failure toast.
	 */
	public void showToolView(View view, ESFile data) {

		if (data.getEsTransferTask().getTaskType() == 1) {
			mToolView.showToolTransferPopWindow(mListView, view, mLocalFM, data);
		} else if (data.getEsTransferTask().getTaskType() == 0){
			mToolView.showToolTransferPopWindow(mListView, view, mClouldFM, data);
		} else if (data.getEsTransferTask().getTaskType() == 2) {
			mDeleFile = data;
			if (data.getPath().startsWith("/__local")) {
				mToolView.showToolPopWindow(mListView, view, mLocalFM, data);
			} else if (data.getPath().startsWith("/__cloud")) {
				mToolView.showToolPopWindow(mListView, view, mClouldFM, data);
			} else {
				Toast.makeText(mParentActivity, R.string.es_tip_op_fail,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}
}
