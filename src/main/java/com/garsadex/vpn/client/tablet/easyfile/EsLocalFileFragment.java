/*
 * Shows the local file tree in a refreshable list and keeps the view in step with a LocalFM that
 * reports results back through didSuccessWithOperationType and didFailedWithOperationType, keyed
 * by integer message types. onCreateView builds mFM with this fragment as listener and then calls
 * init, which lists the starting directory. Item clicks and back presses branch on mStatue and on
 * the isSearchMode/isRootSearch flags to list folders, open files, pick a cloud destination (a
 * fresh CloudFM per listing) or walk through search results. Several listings run on new
 * background threads, and their results arrive later through the same callbacks.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import com.garsadex.vpn.client.tablet.R;
import android.content.Intent;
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
import com.garsadex.vpn.client.service.easyfile.LocalFM;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.easyfile.data.RefreshListView;

import java.util.ArrayList;

public class EsLocalFileFragment extends EsBaseFileFragment
{
	private final String TAG = "EsLocalFile";
	
	public EsLocalFileFragment()
	{
	}

	/**  
	 * 函数简要说明：处理错误代码
	 * @param errorCode
	 */
	private void handleErrMsg(int errorCode)
	{
		// Codes of 100 or more index setting_error_msg after subtracting 100, and smaller codes
		// index operate_error_msg; an index that is zero, negative or past the array end falls
		// back to entry 28 or 23. Example: 105 shows setting entry 5, while 100 becomes 0 and
		// shows entry 28.
		if (errorCode >= 100)
		{
			errorCode -= 100;
			if (errorCode >= getResources().getStringArray(R.array.setting_error_msg).length || errorCode <= 0)
			{
				errorCode = 28;
			}
			Toast.makeText(mParentActivity, getResources().getStringArray(R.array.setting_error_msg)[errorCode], Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (errorCode >= getResources().getStringArray(R.array.operate_error_msg).length || errorCode <= 0)
			{
				errorCode = 23;
			}
			Toast.makeText(mParentActivity, getResources().getStringArray(R.array.operate_error_msg)[errorCode], Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * init later reads the "visitDirctory" key from this bundle as the start path.
	 */
	public static EsBaseFileFragment newInstance(Bundle args)
	{

		EsLocalFileFragment fragment = new EsLocalFileFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void didFailedWithOperationType(int msgType, int error)
	{
		Log.info(TAG, "did fail msg type=" + msgType + "error=" + error);
		
		// Callbacks can arrive after the fragment has lost its activity, and getResources/Toast
		// would then fail, so nothing is done.
		if (getActivity() == null)
		{
			return;
		}
		
		// Branches that return skip the shared cleanup at the end; every other case dismisses
		// progress and shows the mapped error text.
		switch (msgType)
		{
		case 0:
		{
			((RefreshListView) mListView).endRefresh(!isSearchMode);
			setViewEnable();
			break;
		}
		case 6:
		{
			// 目标路径不存在，弹出一个Toast
			if (error == 3)
			{
				disLoadProgress();
				Toast.makeText(mParentActivity, R.string.es_selected_dest_path_is_not_exist, Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		}
		case 20:
			if (error == 21)
			{
				// Precedence makes this (dialog exists and is showing) OR tool view showing. In
				// that case the root is relisted off the UI thread and the generic error toast is
				// skipped.
				if (mProgressDialog != null && mProgressDialog.isShowing() || mToolView.isShowing())
				{
					new Thread()
					{
						@Override
						public void run()
						{
							mFM.listDirectory("/", true, 5);
						}
					}.start();
					Toast.makeText(mParentActivity, R.string.es_old_lvpn_client_system_error, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			break;
		default:
			break;
		}
		disLoadProgress();
		mToolView.dismissToolViewProgress();
		handleErrMsg(error);
	}

	@Override
	public void didSuccessWithOperationType(int msgType, Object obj)
	{
		Log.info(TAG, "did sucess msg type=" + msgType);
		if (getActivity() == null)
		{
			return;
		}
		switch (msgType)
		{
		case 0:
		{
			disLoadProgress();
			((RefreshListView) mListView).endRefresh(!isSearchMode);
			setViewEnable();
			ArrayList<ESFile> list = new ArrayList<ESFile>();

			// After a root search the cached results are redisplayed and obj is ignored.
			if (isSearchMode && isRootSearch) // 在根目录下搜索，并且进入根搜索结果,恢复根搜索结果
			{
				mTitleView.setText(R.string.es_search_result);
				list.addAll(mTemSearchList);
			}
			else
			{
				mTitleView.setText(ESCommon.getInstance().displayContentName(mContext, mFM.getCurrentAbsoluteDir(), R.string.es_local_file, R.string.es_cloud_file, R.string.es_apps_file));
				list = (ArrayList<ESFile>) obj;
			}

			updateData(list);

			//根据不同状态，显示对应的 当前文件路径
			if (mStatue == 4)
			{
				mOpeaterName.setText(ESCommon.getInstance().displayPathFromAbsolutePath(mParentActivity, mRemotePath, R.string.es_local_file, R.string.es_cloud_file, R.string.es_apps_file));
			}
			else if (mStatue == 3)
			{
				mOpeaterName.setText(ESCommon.getInstance().displayPathFromAbsolutePath(mParentActivity, mFM.getCurrentAbsoluteDir(), R.string.es_local_file, R.string.es_cloud_file, R.string.es_apps_file));
			}
			else if (mStatue == 0 || mStatue == 1)
			{
				mTitleView.setText(ESCommon.getInstance().displayContentName(mContext, mFM.getCurrentAbsoluteDir(), R.string.es_local_file, R.string.es_cloud_file, R.string.es_apps_file));
			}
			break;
		}
		case 1:
		{
			disLoadProgress();
			updateData((ArrayList<ESFile>) obj);
			break;
		}
		case 4:
		{

			disLoadProgress();
			updateData((ArrayList<ESFile>) obj);
			break;
		}
		case 2:
		{
			disLoadProgress();
			mListView.setEnabled(true);
			// Search results are kept in mTemSelect and in mTemSearchList, which later back
			// presses and delete results restore from.
			ArrayList<ESFile> list = (ArrayList<ESFile>) obj;
			updateData(list);
			mTemSelect.clear();
			mTemSelect.addAll(list);
			// 搜索操作
			mTemSearchList.clear();
			mTemSearchList.addAll(list);

			break;
		}
		case 5:
		{
			disLoadProgress();
			mToolView.dismissToolViewProgress();
			updateData((ArrayList<ESFile>) obj);
			break;
		}
		case 20:
		{
			// Same precedence as in the failure handler: the dialog test and the tool view test
			// are alternatives.
			if (mProgressDialog != null && mProgressDialog.isShowing() || mToolView.isShowing())
			{
				if (isSearchMode && isRootSearch)
				{
					// Deleted entries are removed from the cached search results by scanning a
					// copy, so indexes and len stay fixed while mTemSearchList shrinks. Example:
					// cache [a,b,c] with deleted [b] leaves [a,c], which is then shown.
					ArrayList<ESFile> deleteList = (ArrayList<ESFile>) obj;
					ArrayList<ESFile> temList = new ArrayList<ESFile>();
					temList.addAll(mTemSearchList);
					int len = temList.size();
					for (ESFile file : deleteList)
					{
						for (int i = 0; i < len; i++)
						{
							if (temList.get(i).equals(file))
							{
								mTemSearchList.remove(temList.get(i));
							}
						}
					}
					disLoadProgress();
					mToolView.dismissToolViewProgress();
					temList.clear();
					temList.addAll(mTemSearchList);
					updateData(temList);
				}
				else
				{
					// Outside a root search the root is relisted in the background, and the list
					// updates when that listing reports back.
					new Thread()
					{
						@Override
						public void run()
						{
							mFM.listDirectory("/", true, 5);
						}
					}.start();
					Toast.makeText(mParentActivity, R.string.es_cloud_delete_file_content_success, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				disLoadProgress();
				mToolView.dismissToolViewProgress();
			}
			break;
		}
		case 3:
		{
			disLoadProgress();
			Intent intent;
			// obj should be an Intent; a failed cast or an activity that cannot start both show
			// the cannot-open toast.
			try
			{
				intent = (Intent) obj;
				startActivity(intent);
			}
			catch (Exception e)
			{
				Toast.makeText(mParentActivity, R.string.es_cannot_open_file, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case 7:
		case 8:
		{
			disLoadProgress();
			closeOpeaterDialog();
			switchInterface(2);
			updateData((ArrayList<ESFile>) obj);
			break;
		}
		case 6:
		{
			disLoadProgress();
			switchInterface(2);
			updateData((ArrayList<ESFile>) obj);
			break;
		}
		case 9:
		case 10:
		case 11:
		{
			break;
		}
		case 18:
		{
			// The listing of mSrcPath is refreshed only while the progress dialog is up, but the
			// success toast is shown either way.
			if (mProgressDialog != null && mProgressDialog.isShowing())
			{
				new Thread()
				{
					@Override
					public void run()
					{
						mFM.listDirectory(mSrcPath, true, 7);
					}
				}.start();
			}
			Toast.makeText(mParentActivity, R.string.es_app_create_sharelink_success, Toast.LENGTH_SHORT).show();
			break;
		}
		case 19:
		{
			if (mProgressDialog != null && mProgressDialog.isShowing())
			{
				new Thread()
				{
					@Override
					public void run()
					{
						mFM.listDirectory(mSrcPath, true, 8);
					}
				}.start();
			}
			Toast.makeText(mParentActivity, R.string.es_app_cancel_sharelink_success, Toast.LENGTH_SHORT).show();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean handleBack()
	{
		// Returns true only when the current directory is home or null, meaning no navigation
		// happened; every other path returns false.
		if (mStatue == 4)
		{
			if (!mRemotePath.equals(""))
			{
				// Drops the last path segment, e.g. "/__cloud/a/b" becomes "/__cloud/a"; reaching
				// "/__cloud" shows the fixed upload root list and resets mRemotePath to "".
				int slashIndex = mRemotePath.lastIndexOf("/");
				mRemotePath = mRemotePath.substring(0, slashIndex);

				if (mRemotePath.equals("/__cloud")) // 已经到云文件根目录
				{
					updateData(ESCommon.getInstance().getUploadList(mParentActivity, R.string.es_cloud_file, R.string.es_apps_file));
					mOpeaterOk.setEnabled(false);
					mRemotePath = "";
					mOpeaterName.setText("/");
					mOpeaterBack.setVisibility(View.INVISIBLE);
					mOpeaterNew.setEnabled(false);
				}
				else
				{
					showLoadProgress();
					new Thread()
					{
						@Override
						public void run()
						{
							CloudFM fm = new CloudFM(mParentActivity, EsLocalFileFragment.this);
							fm.init();
							fm.listDirectory(mRemotePath, false);
						}
					}.start();
					// Enabled from the new path straight away, before the background listing
					// finishes.
					mOpeaterOk.setEnabled(EsUtil.checkUpLoadFile(mTemSelect, mRemotePath));
				}
			}
		}
		else if (isSearchMode && mStatue < 3)
		{
			// Inside a folder opened from root search results: restore the cached results, reset
			// the current path to the search source, and clear mDstSearchPath so the next back
			// leaves search.
			if (mFM.getCurrentAbsoluteDir().equals(mDstSearchPath)) // 目前在搜索结果目录
			{
				((RefreshListView) mListView).setRefreshEnable(false);
				mTitleView.setText(getString(R.string.es_search_result));
				ArrayList<ESFile> list = new ArrayList<ESFile>();
				list.addAll(mTemSearchList);
				updateData(list);
				isRootSearch = true;
				mFM.setCurrentAbsolutePath(mSrcSearchPath);
				mEditorSetting.setText(mParentActivity.getString(R.string.es_edit));
				mDstSearchPath = "";
			}
			else
			{
				// An empty mDstSearchPath means the result list itself is showing, so search mode
				// ends and the source directory is relisted; otherwise the listing moves up one
				// level.
				if (mDstSearchPath.equals("")) // 根目录
				{
					isSearchMode = false;
					isRootSearch = false;
					mTemSearchList.clear();
					mTitleView.setText(ESCommon.getInstance().displayContentName(mContext, mSrcSearchPath, R.string.es_local_file, R.string.es_cloud_file, R.string.es_apps_file));
					switchInterface(0);

					if (mHomeDir.equals(mSrcSearchPath))
					{
						mBackView.setVisibility(View.INVISIBLE);
					}
					mSearchKey.setText("");

					showLoadProgress();
					mFM.listDirectory(mSrcSearchPath, false);
				}
				else
				{
					showLoadProgress();
					mFM.listDirectory("..", false);
				}
			}
		}
		else if (mStatue == 2)
		{
			switchInterface(0);
		}
		else if (mStatue == 3)
		{
			// A path splitting into three parts, e.g. "/__local/x" gives "", "__local", "x", is
			// one level below home, so going up lands at home and the back button is hidden ahead
			// of time.
			if (mFM.getCurrentAbsoluteDir().split("/").length == 3)
			{
				mOpeaterBack.setVisibility(View.INVISIBLE);
			}
			if (!mFM.getCurrentAbsoluteDir().equals(mHomeDir))
			{
				showLoadProgress();
				new Thread()
				{
					@Override
					public void run()
					{
						mFM.listDirectory("..", false);
					}
				}.start();
			}
		}
		else
		{
			if (mFM.getCurrentAbsoluteDir() != null)
			{
				if (mFM.getCurrentAbsoluteDir().split("/").length == 3)
				{
					mBackView.setVisibility(View.INVISIBLE);
				}
				
				if (!mFM.getCurrentAbsoluteDir().equals(mHomeDir))
				{
					showLoadProgress();
					new Thread()
					{
						@Override
						public void run()
						{
							mFM.listDirectory("..", false);
						}
					}.start();
				}
				else
				{
					return true;
				}
			}
			else
			{
				return true;
			}
		}
		return false;
	}

	public void init()
	{
		// mFM must already exist here; onCreateView creates it before calling init.
		super.init("");

		// 拿到要显示的路径
		mLastPath = getArguments().getString("visitDirctory");
		// No start directory in the arguments falls back to "/".
		if (mLastPath == null)
		{
			mLastPath = "/";
		}
		mHomeDir = "/__local";
		mFM.init();
		mFM.listDirectory(mLastPath, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mListView.setOnItemClickListener(this);
		// Created before init, which calls mFM.init and listDirectory.
		mFM = new LocalFM(mParentActivity, this);
		mBackView.setVisibility(View.INVISIBLE);
		init();
		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ESFile file;
		Log.info("psp", "onItemClick arg2:" + position + " arg3:" + id);

		// Clicks that are part of a touch scroll or a move are ignored.
		if (((RefreshListView) mListView).isTouchMode()) { // 点击滑动，不做处理

			return;
		}

		if (((RefreshListView) mListView).isMoveMode()) // 移动状态下，不作处理
		{
			return;
		}

		if (mStatue < 2 && isSearchMode)
		{
			// Main list items sit at position minus one, while the operator lists below index by
			// position directly.
			file = (ESFile) mAdapter.getListItems().get(position - 1);
			if (file.isDirectory())
			{
				// On the first folder entered from root results, the results are cached and the
				// folder path is remembered so handleBack can return to them.
				if (isRootSearch)
				{
					isRootSearch = false;
					mTemSearchList.clear();
					mTemSearchList.addAll(mAdapter.getListItems());
					mDstSearchPath = file.getPath();
				}
				mEditorSetting.setText(mParentActivity.getString(R.string.es_cancel));
				showLoadProgress();
				mFM.listDirectory(file.getPath(), true);
				return;
			}
		}
		else
		{
			if (mStatue == 2)
			{
				// 多选
				mAdapter.setSelectItem(position - 1);
				return;
			}
			else if (mStatue == 4)
			{
				final ESFile clicked = (ESFile) mOpeaterAdapter.getListItems().get(position);

				// Permission 4 on the clicked entry's storage gates the click; permission 1 on the
				// new path later controls the new-folder button.
				int storage_id = ESCommon.getInstance().getStorageControlFromAbsolutePath(clicked.getPath());
				if (!ESCommon.getInstance().getPermissions(storage_id, 4))
				{
					return;
				}

				if (clicked.isDirectory())
				{
					mOpeaterBack.setVisibility(View.VISIBLE);
					mOpeaterNew.setVisibility(View.VISIBLE);
					mRemotePath = clicked.getPath();
					mOpeaterOk.setEnabled(EsUtil.checkUpLoadFile(mTemSelect, mRemotePath));
					// 设置是否可以新建文件夹
					storage_id = ESCommon.getInstance().getStorageControlFromAbsolutePath(mRemotePath);
					mOpeaterNew.setEnabled(ESCommon.getInstance().getPermissions(storage_id, 1));
					showLoadProgress();
					new Thread()
					{
						@Override
						public void run()
						{
							CloudFM fm = new CloudFM(mParentActivity, EsLocalFileFragment.this);
							fm.init();
							fm.listDirectory(clicked.getPath(), false);
						}
					}.start();
				}
				return;
			}
			else if (mStatue == 3)
			{
				// In mStatue 3 only directories react; files are ignored rather than opened.
				final ESFile clicked = (ESFile) mOpeaterAdapter.getListItems().get(position);
				if (clicked.isDirectory())
				{
					mOpeaterBack.setVisibility(View.VISIBLE);
				}
				else
				{
					return;
				}
				showLoadProgress();
				new Thread()
				{
					@Override
					public void run()
					{
						mFM.listDirectory(clicked.getPath(), true);
					}
				}.start();
				return;
			}
			file = (ESFile) mAdapter.getListItems().get(position - 1);

			if (file.isDirectory())
			{
				final ESFile item = file;
				mBackView.setVisibility(View.VISIBLE);
				showLoadProgress();
				new Thread()
				{
					@Override
					public void run()
					{
						mFM.listDirectory(item.getPath(), true);
					}
				}.start();
				return;
			}

		}
		// Reached for files in the main list and for non-directory search results.
		mFM.openFile(file);
	}

	@Override
	public void onPause()
	{
		// The current directory and, only for a root search, the trimmed search text and source
		// path are saved in the parent activity; otherwise the search string is set to null.
		mParentActivity.setDirctory(mFM.getCurrentAbsoluteDir());
		String searchStr = null;
		if (isSearchMode && isRootSearch)
		{
			//搜索模式且根目录下搜索
			searchStr = EsUtil.removeBlankString(mSearchKey.getText().toString());
			mParentActivity.setSearchSrcPath(mSrcSearchPath);
		}
		mParentActivity.setSearchStr(searchStr);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// Re-registered on each resume so transfer callbacks reach this fragment.
		TransferFM.getInstance().setListener(this);
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

}
