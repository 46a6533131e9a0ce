/*
 * Shows one cloud storage's file tree in a tablet fragment. It browses folders, opens files,
 * searches, picks a remote destination folder and starts downloads. Listings and other CloudFM
 * calls run on short-lived background threads. The fragment passes itself to each CloudFM it
 * builds and reacts to outcomes in didSuccessWithOperationType and didFailedWithOperationType,
 * which both switch on an integer type code. Inherited state (mStatue, isSearchMode, isRootSearch
 * and the search path fields) decides how back presses and item clicks are routed, so every
 * handler must keep it in step.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.resource.RdpResource;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.easyfile.data.RefreshListView;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.RdpProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class EsPersonalFileFragment extends EsBaseFileFragment {
	private final String TAG = "EsPersonalFile";
	/**
	 * Read from the storage_id argument in init; it forms the home path /__cloud/<id>.
	 */
	private int mStorageId = 0;

	/**
	 * The bundle should carry storage_id and may carry visitDirctory; init reads both.
	 */
	public static EsBaseFileFragment newInstance(Bundle bundle) {
		final EsPersonalFileFragment frg = new EsPersonalFileFragment();
		frg.setArguments(bundle);
		return frg;
	}

	@Override
	public void didFailedWithOperationType(int type, int msg) {
		Log.info(TAG, "did fail msg type=" + type + "error=" + msg);
		// Results can arrive after the fragment is detached; without an activity the toasts and
		// views below can't be used, so the callback is dropped.
		if (getActivity() == null) {
			return;
		}
		// Each case that does not return, including 0, and 20 when its condition fails, ends in
		// the shared cleanup and handleErrMsg after the switch.
		switch (type) {
		case 1:
		case 2:
		case 3:
			break;
		case 4:
			if (msg == 3) {
				disLoadProgress();
				Toast.makeText(mParentActivity, 2131493069, Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case 6:
			if (msg == 3) {
				disLoadProgress();
				Toast.makeText(mParentActivity, 2131493002, Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case 0:
			((RefreshListView) mListView).endRefresh(!isSearchMode);
			setViewEnable();
			break;
		case 20:
			// While a progress dialog or the tool view is up, the root is relisted with code 5,
			// whose success case dismisses the tool view progress, and the generic error toast is
			// skipped.
			if (msg == 21 && ((mProgressDialog != null && mProgressDialog.isShowing()) || mToolView.isShowing())) {
				new Thread() {
					public void run() {
						mFM.listDirectory("/", true, 5);
					};
				}.start();
				Toast.makeText(mParentActivity, 2131493007, Toast.LENGTH_SHORT).show();
				return;
			}

		}
		disLoadProgress();
		mToolView.dismissToolViewProgress();
		handleErrMsg(msg);
	}

	@Override
	public boolean handleBack() {
		if (mStatue == 3) {// 如果在上传状态下 返回步骤：进入父目录 如果是根目录
							// 则转芭蕾原文件列表
			if (!mRemotePath.equals("")) {
				// Example: "/__cloud/3/docs" trims to "/__cloud/3"; trimming "/__cloud/3" gives
				// "/__cloud", which resets the chooser to the roots.
				int index = mRemotePath.lastIndexOf("/");
				mRemotePath = mRemotePath.substring(0, index);
				if (mRemotePath.equals("/__cloud")) {
					updateData(ESCommon.getInstance().getRootCloud(mParentActivity, 2131493060, 2131493061));
					mOpeaterOk.setEnabled(false);
					mRemotePath = "";
					mOpeaterName.setText("/");
					mOpeaterNew.setEnabled(false);
					mOpeaterBack.setVisibility(View.INVISIBLE);
				} else {
					showLoadProgress();
					new Thread() {
						public void run() {
							// A separate CloudFM lists the parent so mFM's current directory stays
							// unchanged.
							CloudFM fm = new CloudFM(mParentActivity, EsPersonalFileFragment.this);
							fm.init();
							fm.listDirectory(mRemotePath, false);
						};
					}.start();
					mOpeaterOk.setEnabled(EsUtil.checkUpLoadFile(mTemSelect, mRemotePath));
				}

			}
		} else if (isSearchMode && mStatue < 3) {// search前还原，
			// Back from a folder opened out of root search results restores the saved result list
			// instead of relisting.
			if (mFM.getCurrentAbsoluteDir().equals(mDstSearchPath)) {
				((RefreshListView) mListView).setRefreshEnable(false);
				mTitleView.setText(getString(2131493407));
				ArrayList<ESFile> searchList = new ArrayList<ESFile>();
				searchList.addAll(mTemSearchList);
				updateData(searchList);
				isRootSearch = true;
				mDstSearchPath = "";
				mFM.setCurrentAbsolutePath(mSrcSearchPath);
				mEditorSetting.setText(mParentActivity.getString(2131492929));
			} else if (mDstSearchPath.equals("")) {
				isSearchMode = false;
				isRootSearch = false;
				mTemSearchList.clear();
				mTitleView.setText(ESCommon.getInstance().displayContentName(mContext, mSrcSearchPath, 2131493059, 2131493060, 2131493061));
				switchInterface(0);
				if (mHomeDir.equals(mSrcSearchPath)) {
					mBackView.setVisibility(View.INVISIBLE);
				}
				mSearchKey.setText("");
				showLoadProgress();
				new Thread() {
					public void run() {
						mFM.listDirectory(mSrcSearchPath, false);
					};
				}.start();
			} else {
				// Deeper inside a folder opened from results, back steps up one level.
				showLoadProgress();
				new Thread() {
					public void run() {
						mFM.listDirectory("..", false);
					};
				}.start();
			}
		} else {
			// The return value is true when already at home or no directory is known, and false
			// after a parent listing is started.
			if (mStatue != 2) {
				if (mFM.getCurrentAbsoluteDir() != null) {
					// Example: "/__cloud/3/docs".split("/") gives "", "__cloud", "3", "docs", four
					// parts, so going up reaches home and the back view is hidden.
					if (mFM.getCurrentAbsoluteDir().split("/").length == 4) {
						mBackView.setVisibility(View.INVISIBLE);
					}
					if (!mFM.getCurrentAbsoluteDir().equals(mHomeDir)) {
						showLoadProgress();
						new Thread() {
							public void run() {
								mFM.listDirectory("..", false);
							}
						}.start();
						return false;
					}
				}
				return true;
			} else {
				// In state 2, back only switches to interface 0.
				switchInterface(0);
			}
		}
		return false;
	}

	/**
	 * Codes of 100 or more index the second string array after subtracting 100; 105 picks entry 5.
	 * Zero, negative or too-large results fall back to entry 28, or to entry 23 in the first
	 * array.
	 */
	private void handleErrMsg(int code) {
		if (code >= 100) {
			code = code - 100;
			if (code >= getResources().getStringArray(2130771969).length || code <= 0) {
				code = 28;
			}
			Toast.makeText(mParentActivity, getResources().getStringArray(2130771969)[code], Toast.LENGTH_SHORT).show();
		} else {
			if (code >= getResources().getStringArray(2130771968).length || code <= 0) {
				code = 23;
			}
			Toast.makeText(mParentActivity, getResources().getStringArray(2130771968)[code], Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void didSuccessWithOperationType(int type, Object object) {
		Log.info(TAG, "did sucess msg type=" + type);
		if (getActivity() == null) {
			return;
		}
		switch (type) {
		case 1:
		case 4:
			disLoadProgress();
			updateData((ArrayList<ESFile>) object);
			break;
		case 2:
			disLoadProgress();
			mListView.setEnabled(true);
			// Type 2 results also replace the selection and the saved search list.
			ArrayList<ESFile> mList = (ArrayList<ESFile>) object;
			updateData(mList);
			mTemSelect.clear();
			mTemSelect.addAll(mList);
			mTemSearchList.clear();//清空前一次的搜索记录
			mTemSearchList.addAll(mList);
			break;
		case 0:
			disLoadProgress();
			((RefreshListView) mListView).endRefresh(!isSearchMode);
			setViewEnable();
			ArrayList<ESFile> list = new ArrayList<ESFile>();
			// During a root search a refresh shows the saved results instead of the listing.
			if (isSearchMode && isRootSearch) {
				mTitleView.setText(2131493407);
				list.addAll(mTemSearchList);
			} else {
				mTitleView.setText(ESCommon.getInstance().displayContentName(mContext, mFM.getCurrentAbsoluteDir(), 2131493059, 2131493060, 2131493061));
				list = (ArrayList<ESFile>) object;
			}
			updateData(list);
			// In state 3 the operator title shows mRemotePath; states 0 and 1 take their title
			// from mFM's directory.
			if (mStatue == 3) {
				mOpeaterName.setText(ESCommon.getInstance().displayPathFromAbsolutePath(mParentActivity, mRemotePath, 2131493059, 2131493060, 2131493061));
			} else if (mStatue == 0 || mStatue == 1) {
				mTitleView.setText(ESCommon.getInstance().displayContentName(mContext, mFM.getCurrentAbsoluteDir(), 2131493059, 2131493060, 2131493061));
			}
			break;
		case 5:
			disLoadProgress();
			mToolView.dismissToolViewProgress();
			updateData((ArrayList<ESFile>) object);
			break;
		case 6:
			disLoadProgress();
			switchInterface(2);
			updateData((ArrayList<ESFile>) object);
			break;
		case 7:
		case 8:
			disLoadProgress();
			closeOpeaterDialog();
			switchInterface(2);
			updateData((ArrayList<ESFile>) object);
			break;
		case 9:
		case 10:
		case 11:
			// Types 9 to 11 return without hiding the load progress.
			return;
		case 3:
			disLoadProgress();
			// The result is a string map that RdpResource opens, reporting progress through an
			// RdpProgressCallback on the parent activity.
			RdpResource res = new RdpResource();
			res.setListener(new RdpProgressCallback(mParentActivity));
			res.open(mParentActivity, (Map<String, String>) object);
			break;
		case 20:
			if ((mProgressDialog != null && mProgressDialog.isShowing()) || mToolView.isShowing()) {
				if (isSearchMode && isRootSearch) { // 在根目录下搜索，需要删除mTemSearchList后在显示
					// Each returned file equal to a saved result is removed from mTemSearchList.
					// The loop walks the oldList copy so that removals don't disturb it.
					ArrayList<ESFile> l = (ArrayList<ESFile>) object;
					ArrayList<ESFile> oldList = new ArrayList<ESFile>();
					oldList.addAll(mTemSearchList);
					int size = oldList.size();
					for (ESFile file : l) {
						for (int i = 0; i < size; i++) {
							if (oldList.get(i).equals(file)) {
								mTemSearchList.remove(oldList.get(i));
							}
						}
					}
					disLoadProgress();
					mToolView.dismissToolViewProgress();
					oldList.clear();
					oldList.addAll(mTemSearchList);
					updateData(oldList);
				} else {
					// Outside a root search the root is relisted with code 5, and the method
					// returns before the break.
					new Thread() {
						public void run() {
							mFM.listDirectory("/", true, 5);
						};
					}.start();
					Toast.makeText(mParentActivity, 2131493009, Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				disLoadProgress();
				mToolView.dismissToolViewProgress();

			}
			break;
		case 18:
			// Types 18 and 19 relist mSrcPath with codes 7 and 8 only while the remote dialog is
			// open; success for those codes closes it. The toast shows either way.
			if (mRemoteDialog != null && mRemoteDialog.isShowing()) {
				new Thread() {
					public void run() {
						mFM.listDirectory(mSrcPath, true, 7);
					};
				}.start();
			}
			Toast.makeText(mParentActivity, 2131493000, Toast.LENGTH_SHORT).show();
			break;
		case 19:
			if (mRemoteDialog != null && mRemoteDialog.isShowing()) {
				new Thread() {
					public void run() {
						mFM.listDirectory(mSrcPath, true, 8);
					};
				}.start();
			}
			Toast.makeText(mParentActivity, 2131493181, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}

	}

	public void init() {
		// Bundle.getInt yields 0 when storage_id is absent.
		mStorageId = getArguments().getInt("storage_id");
		mHomeDir = "/__cloud" + File.separator + mStorageId;
		mLastPath = getArguments().getString("visitDirctory");
		// Without visitDirctory, the first listing starts at home.
		if (mLastPath == null) {
			mLastPath = "/__cloud" + File.separator + mStorageId;
		}
		super.init("");
		mMenuDownLoad.setVisibility(View.VISIBLE);
		mMenuUpLoad.setVisibility(View.GONE);
		mMenuDownLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// mSrcPath records the source directory, which the type 18 and 19 results relist.
				mCmd = 4;
				mTemSelect.clear();
				mTemSelect.addAll(mAdapter.getSelectPath());
				mSrcPath = mFM.getCurrentAbsoluteDir();
				// Checks run in order: oversized selection, then free capacity, then a network
				// prompt for 2097152 bytes (2 × 1024 × 1024) or more when detectNetwork is false,
				// then availability. checkSameFile runs only when all of them pass.
				if (EsUtil.isFileSizeLarge(mTemSelect)) {
					Toast.makeText(mParentActivity, 2131493506, Toast.LENGTH_SHORT).show();
					switchInterface(2);
				} else {
					if (!EsUtil.capacityEnough(mParentActivity, mAdapter.getSelectPath())) {
						Toast.makeText(mParentActivity, 2131492931, Toast.LENGTH_SHORT).show();
					} else if (EsUtil.getFileSize(mTemSelect) >= 2097152L && !detectNetwork()) {
						String message = getString(2131492962, EsUtil.convertUnit(mParentActivity, (EsUtil.getFileSize(mTemSelect))));
						showNetworkDialog("check_2M", message);
					} else if (!EsUtil.isAvailable(mParentActivity)) {
						showCapacityDialog();
					} else {
						checkSameFile();
					}
				}
			}
		});
		// mFM is created in onCreateView before init is called; init called earlier would use a
		// null mFM.
		mFM.init();
		showLoadProgress();
		new Thread() {
			public void run() {
				mFM.listDirectory(mLastPath, false);
			};
		}.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mListView.setOnItemClickListener(this);
		// mFM must exist before init below, which calls mFM.init and lists the first directory.
		mFM = new CloudFM(mParentActivity, this);
		mBackView.setVisibility(View.INVISIBLE);
		init();
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Clicks are ignored while the pull-to-refresh list is dragging or moving.
		if (((RefreshListView) mListView).isTouchMode()) { // 下拉状态
			Log.info("psp", "onItemClick touch mode.");
			return;
		}
		if (((RefreshListView) mListView).isMoveMode()) {
			Log.info("psp", "onItemClick move mode.");
			return;
		}
		// mAdapter positions are one ahead of the item index, hence position - 1; the state 3
		// operator list uses position as it is.
		if (mStatue < 2 && isSearchMode) {// 在搜索文件中---在搜索模式下点击文件的索引时减一
			final ESFile f = mAdapter.getListItems().get(position - 1);
			if (f.isDirectory()) {
				// Only the first folder opened from root results saves the results and that
				// folder's path, so handleBack can restore them.
				if (isRootSearch) {
					mTemSearchList.clear();
					mTemSearchList.addAll(mAdapter.getListItems());
					mDstSearchPath = f.getPath();
					isRootSearch = false;
				}
				mEditorSetting.setText(mParentActivity.getString(2131493057));
				showLoadProgress();
				new Thread() {
					public void run() {
						mFM.listDirectory(f.getPath(), true);
					};
				}.start();
			} else {
				mFM.openFile(f);
			}
		} else if (mStatue == 2) {// 多选操作
			mAdapter.setSelectItem(position - 1);
		} else if (mStatue == 3) {
			// A folder click moves the destination, sets OK from the selection and New from the
			// storage's permission, and lists the folder with a separate CloudFM. File clicks do
			// nothing here.
			final ESFile f = mOpeaterAdapter.getListItems().get(position);
			if (f.isDirectory()) {
				mOpeaterBack.setVisibility(View.VISIBLE);
				mRemotePath = f.getPath();
				mOpeaterOk.setEnabled(EsUtil.checkUpLoadFile(mTemSelect, mRemotePath));
				mOpeaterNew.setEnabled(ESCommon.getInstance().getPermissions(ESCommon.getInstance().getStorageControlFromAbsolutePath(mRemotePath), 1));
				showLoadProgress();
				new Thread() {
					public void run() {
						CloudFM fm = new CloudFM(mParentActivity, EsPersonalFileFragment.this);
						fm.init();
						fm.listDirectory(f.getPath(), true);
					};
				}.start();
			}
		} else { // 默认状态下
			final ESFile f = mAdapter.getListItems().get(position - 1);
			if (f.isDirectory()) {
				mBackView.setVisibility(View.VISIBLE);
				showLoadProgress();
				new Thread() {
					public void run() {
						mFM.listDirectory(f.getPath(), true);
					};
				}.start();
			} else {
				mFM.openFile(f);
			}
		}
	}

	@Override
	public void onPause() {
		// Stores the current directory on the parent activity whenever the fragment pauses.
		mParentActivity.setDirctory(mFM.getCurrentAbsoluteDir());
		super.onPause();
	}

	@Override
	public void onResume() {
		// Registers with the TransferFM singleton on each resume.
		TransferFM.getInstance().setListener(this);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
