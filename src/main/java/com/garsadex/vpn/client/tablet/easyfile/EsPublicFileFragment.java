/*
 * Browses one cloud storage tree through a CloudFM and reacts to its results in the two callbacks
 * at the end of the class. init reads a storage id and an optional last directory from the
 * arguments, then lists that directory on a background thread. Taps, the back key and the download
 * menu change shared base-class state (mStatue, search paths, mTemSearchList, mRemotePath) before
 * starting listings. The callbacks read that state to decide what list and title to show. mFM must
 * exist before init runs, and onResume registers the fragment with TransferFM.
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
import com.garsadex.vpn.client.tablet.resource.RdpProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class EsPublicFileFragment extends EsBaseFileFragment{
	
	private final String TAG="EsPersonalFile";
	
	/**
	 * Storage this fragment browses; Bundle.getInt gives 0 when "storage_id" is missing from the
	 * arguments.
	 */
	private int mStorageId=0;
	
	public EsPublicFileFragment() {
	}
	
	/**
	 * init later reads "storage_id" and "visitDirctory" from these arguments, so a fragment built
	 * here needs args to be non-null.
	 */
	public static EsBaseFileFragment newInstance(Bundle args){
		EsPublicFileFragment fragment=new EsPublicFileFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v= super.onCreateView(inflater, container, savedInstanceState);
		mListView.setOnItemClickListener(this);	
		// mFM is assigned before init() runs, because init calls mFM.init and lists through it.
		this.mFM=new CloudFM(mParentActivity,this);
		mBackView.setVisibility(View.INVISIBLE);
		init();
		return v;
	}
	
	@Override
	public boolean handleBack(){
		if(mStatue==3){
			if(!mRemotePath.equals("")){
				// Drops the last path segment, e.g. "/__cloud/7/docs" becomes "/__cloud/7";
				// reaching "/__cloud" shows the root cloud list instead of listing it.
				int length=mRemotePath.lastIndexOf("/");
				mRemotePath=mRemotePath.substring(0,length);
				if(mRemotePath.equals("/__cloud")){
					updateData(ESCommon.getInstance()
							.getRootCloud(mParentActivity,2131493060,2131493061));					
					mOpeaterOk.setEnabled(false);
					mRemotePath="";
					mOpeaterName.setText("/");
					mOpeaterNew.setEnabled(false);
					mOpeaterBack.setVisibility(View.INVISIBLE);
				}else{
					showLoadProgress();
					new Thread(){
						public void run() {			
							// A separate CloudFM reporting to this fragment lists the picker path,
							// so this call does not use mFM.
							CloudFM fm=new CloudFM(mParentActivity,EsPublicFileFragment.this);
							fm.init();
							fm.listDirectory(mRemotePath, false);
						};
					}.start();	
					mOpeaterOk.setEnabled(EsUtil.checkUpLoadFile(mTemSelect,mRemotePath));
				}
			}
		}else if(isSearchMode&&!(mStatue>=3)){
			// Back from the first directory entered from root search results: restores the saved
			// results and resets mFM to the directory the search started from.
			if(mFM.getCurrentAbsoluteDir().equals(mDstSearchPath)){
				((RefreshListView)mListView).setRefreshEnable(false);
				mTitleView.setText(getString(2131493407));
				ArrayList<ESFile> tempList=new ArrayList<ESFile>();
				tempList.addAll(mTemSearchList);
				updateData(tempList);
				isRootSearch=true;
				mDstSearchPath="";
				mFM.setCurrentAbsolutePath(mSrcSearchPath);
				mEditorSetting.setText(mParentActivity.getString(2131492929));
			}else if(mDstSearchPath.equals("")){
				isSearchMode=false;
				isRootSearch=false;
				mTemSearchList.clear();
				mTitleView.setText(ESCommon.getInstance()
						.displayContentName(
								mContext,
								mSrcSearchPath,
								2131493059,
								2131493060,
								2131493061));
				switchInterface(0);
				if(mHomeDir.equals(mSrcSearchPath)){
					mBackView.setVisibility(View.INVISIBLE);
				}
				mSearchKey.setText("");
				showLoadProgress();
				new Thread() {
					public void run() {
						mFM.listDirectory(mSrcSearchPath, false);
					}
				}.start();
			}else{
				showLoadProgress();
				new Thread() {
					public void run() {
						mFM.listDirectory("..", false);
					}
				}.start();
			}
		}
		else if(mStatue==2){
			switchInterface(0);
		}else if(mFM.getCurrentAbsoluteDir()!=null){
			// For "/__cloud/7/a", split gives ["", "__cloud", "7", "a"], length 4, so going up
			// reaches the home level and the back view is hidden.
			if(mFM.getCurrentAbsoluteDir().split("/").length==4){
				mBackView.setVisibility(View.INVISIBLE);
			}
			if(!mFM.getCurrentAbsoluteDir().equals(mHomeDir)){
				showLoadProgress();
				new Thread() {
					public void run() {						
						mFM.listDirectory("..", false);
					}
				}.start();
			}else{
				return true;
			}
		}else{
			return true;
		}
		return false;
	}
	
	public void init(){
		mStorageId=getArguments().getInt("storage_id");
		// Home is "/__cloud/" plus the id, e.g. id 7 gives "/__cloud/7"; it is also the start
		// directory when no "visitDirctory" was passed.
		mHomeDir="/__cloud"+File.separator+mStorageId;
		mLastPath=getArguments().getString("visitDirctory");
		if(mLastPath==null){
			mLastPath="/__cloud"+File.separator+mStorageId;
		}
		
		super.init("");
		mMenuDownLoad.setVisibility(View.VISIBLE);
		mMenuUpLoad.setVisibility(View.GONE);
		mMenuDownLoad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCmd=4;
				mTemSelect.clear();
				// mTemSelect and mSrcPath keep the selection and its source directory for the
				// later dialogs and checkSameFile.
				mTemSelect.addAll(mAdapter.getSelectPath());
				mSrcPath=mFM.getCurrentAbsoluteDir();
				if(EsUtil.isFileSizeLarge(mTemSelect)){
					Toast.makeText(mParentActivity, 2131493506, Toast.LENGTH_SHORT).show();
				}else if(!EsUtil.capacityEnough(mParentActivity,mAdapter.getSelectPath())){
					Toast.makeText(mParentActivity, 2131492931, Toast.LENGTH_SHORT).show();
				}else if((EsUtil.getFileSize(mTemSelect)>=2097152L)&&!detectNetwork()){
					String content=getString(
							2131492962,
							EsUtil.convertUnit(mParentActivity,
									EsUtil.getFileSize(mTemSelect)));
					showNetworkDialog("check_2M", content);
				}else if(!EsUtil.isAvailable(mParentActivity)){
					showCapacityDialog();
				}else{
					checkSameFile();
				}
			}
		});
		mFM.init();
		showLoadProgress();
		new Thread() {
			public void run() {			
				// mFM.init runs above on the UI thread, so the listing in this thread starts on an
				// initialised manager.
				mFM.listDirectory(mLastPath, false);
			}
		}.start();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Clicks during touch or move mode of the refresh list are ignored.
		if(((RefreshListView)mListView).isTouchMode()){
			return ;
		}
		if(((RefreshListView)mListView).isMoveMode()){
			return;
		}
		if(mStatue<2&&isSearchMode){
			// Main-list positions are offset by one (position-1), while the picker list in state 3
			// uses position as is.
			ESFile file=mAdapter.getListItems().get(position-1);
			if (file.isDirectory()) {
				// Entering a directory from the root results saves those results and that
				// directory, which handleBack uses to return to them.
				if(isRootSearch){
					mTemSearchList.clear();
					mTemSearchList.addAll(mAdapter.getListItems());
					mDstSearchPath=file.getPath();
					isRootSearch=false;
				}
				mEditorSetting.setText(mParentActivity.getString(2131493057));
				showLoadProgress();
				new Thread() {
					public void run() {
						mFM.listDirectory(file.getPath(), true);
					}
				}.start();
			}else{
				mFM.openFile(file);
			}
			return ;
		}
		if(mStatue==2){
			mAdapter.setSelectItem(position-1);
		}else if(mStatue==3){
			final ESFile file=mOpeaterAdapter.getListItems().get(position);
			if(file.isDirectory()){
				mOpeaterBack.setVisibility(View.VISIBLE);
				mRemotePath=file.getPath();
				// OK is enabled by EsUtil.checkUpLoadFile, and New by the storage's permission
				// check with value 1.
				mOpeaterOk.setEnabled(EsUtil.checkUpLoadFile(mTemSelect,mRemotePath));
				mOpeaterNew.setEnabled(ESCommon.getInstance().getPermissions(
						ESCommon.getInstance().getStorageControlFromAbsolutePath(mRemotePath), 1));
				showLoadProgress();
				new Thread(){
					public void run() {			
						CloudFM fm=new CloudFM(mParentActivity, EsPublicFileFragment.this);
						fm.init();
						fm.listDirectory(file.getPath(), true);
					};
				}.start();	
			}
		}else{			
			final ESFile file=mAdapter.getListItems().get(position-1);
			if (file.isDirectory()) {
				mBackView.setVisibility(View.VISIBLE);
				showLoadProgress();
				new Thread() {
					public void run() {						
						mFM.listDirectory(file.getPath(), true);
					}
				}.start();
			}else{
				mFM.openFile(file);
			}
		}
	}
	
		
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		//save this page
		mParentActivity.setDirctory(mFM.getCurrentAbsoluteDir());
		super.onPause();
	}
	
	@Override
	public void onResume() {
		TransferFM.getInstance().setListener(this);
		super.onResume();
	}

	@Override
	public void didFailedWithOperationType(int type,int errorCode) {
		Log.info(TAG, "did fail msg type=" + type + "error=" + errorCode);
		// Callbacks can arrive after the fragment is detached; they are dropped then because
		// resources and the activity are needed below.
		if(this.getActivity()==null){
			return;
		}
		switch (type) {
		case 20:
			// When a progress dialog or the tool view is showing, a failure of type 20 with code
			// 21 relists "/" with value 5, the same value handled by success case 5.
			if(errorCode == 21 && ((mProgressDialog != null && mProgressDialog.isShowing()) ||(mToolView.isShowing()))){
				new Thread(){
					public void run() {
						mFM.listDirectory("/", true,5);
					};
				}.start();
				Toast.makeText(mParentActivity, 2131493007, Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case 0:
			((RefreshListView)mListView).endRefresh(isSearchMode?false:true);
			setViewEnable();
			break;
		case 4:
			// For types 4 and 6, code 3 shows its own message and returns, skipping the generic
			// handling at the end.
			if(errorCode==3){
				disLoadProgress();
				Toast.makeText(mParentActivity, 2131493069, Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case 6:
			if(errorCode==3){
				disLoadProgress();
				Toast.makeText(mParentActivity, 2131493002, Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		}
		disLoadProgress();
		mToolView.dismissToolViewProgress();
		handleErrMsg(errorCode);
	}
	
	private void handleErrMsg(int errorCode){
		int length=0;
		// Codes below 100 index the first string array, and codes of 100 or more index the second
		// after subtracting 100. Out-of-range or non-positive indexes fall back to 23 or 28, e.g.
		// 105 gives index 5, while 100 gives 0 and falls back to 28.
		if(errorCode<100){
			length=getResources().getStringArray(2130771968).length;
			if(errorCode>=length||errorCode<=0){
				errorCode=23;
			}
			Toast.makeText(mParentActivity, getResources().getStringArray(2130771968)[errorCode], Toast.LENGTH_SHORT).show();
		}else if(errorCode>=100){
			errorCode=errorCode-100;
			length=getResources().getStringArray(2130771969).length;
			if(errorCode>=length||errorCode<=0){
				errorCode=28;
			}
			Toast.makeText(mParentActivity, getResources().getStringArray(2130771969)[errorCode], Toast.LENGTH_SHORT).show();

		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void didSuccessWithOperationType(int type, Object result) {
		Log.info(TAG, "did sucess msg type=" + type);
		if(this.getActivity()==null){
			return;
		}
		switch(type){
		case 0:
			disLoadProgress();
			((RefreshListView)mListView).endRefresh(isSearchMode?false:true);
			setViewEnable();
			ArrayList<ESFile> tempList=new ArrayList<ESFile>();
			// During a root search the saved results are shown instead of the listing result, so
			// the result list is not used.
			if(isSearchMode&&isRootSearch){
				mTitleView.setText(2131493407);
				tempList.addAll(mTemSearchList);
			}else{
				mTitleView.setText(ESCommon.getInstance()
						.displayContentName(
								mContext,
								mFM.getCurrentAbsoluteDir(),
								2131493059,
								2131493060,
								2131493061));
				tempList=(ArrayList<ESFile>) result;				
			}
			updateData(tempList);
			// In state 3 the picker's path label follows mRemotePath.
			if(mStatue==3){
				mOpeaterName.setText(ESCommon
						.getInstance()
						.displayPathFromAbsolutePath(
								mParentActivity,
								mRemotePath,2131493059,
								2131493060,
								2131493061));
			}else if(mStatue==1||mStatue==0){
				mTitleView.setText(ESCommon.getInstance().displayContentName(mContext, mFM.getCurrentAbsoluteDir(),
						2131493059,2131493060,2131493061));
			}
			break;
		case 1:
		case 4:
			disLoadProgress();
			updateData((ArrayList<ESFile>) result);
			break;
		case 3:
			disLoadProgress();
			RdpResource rdpResource = new RdpResource();
			rdpResource.setListener(new RdpProgressCallback(mParentActivity));
			// The result map is handed to RdpResource.open with a progress callback bound to the
			// parent activity.
			rdpResource.open(mParentActivity,(Map<String, String>)result);
			break;
		case 2:
			disLoadProgress();
			mListView.setEnabled(true);
			// The list becomes both the current selection and the saved search list, so handleBack
			// can restore it later.
			ArrayList<ESFile> file=(ArrayList<ESFile>)result;
			updateData(file);
			mTemSelect.clear();
			mTemSelect.addAll(file);
			mTemSearchList.clear();
			mTemSearchList.addAll(file);
			break;
		case 6:
			disLoadProgress();
			switchInterface(2);
			updateData((ArrayList<ESFile>) result);
			break;
		case 7:
		case 8:
			disLoadProgress();
			closeOpeaterDialog();
			switchInterface(2);
			updateData((ArrayList<ESFile>) result);
			break;
		case 5:
			disLoadProgress();
			mToolView.dismissToolViewProgress();
			updateData((ArrayList<ESFile>) result);
			break;
		case 9:
		case 10:
		case 11:
			//do nothing
			return;
		case 18:
			// The source directory is relisted with 7 or 8, values handled by success cases 7 and
			// 8, only while the remote dialog is showing; the message is shown either way.
			if((mRemoteDialog != null && mRemoteDialog.isShowing())){
				new Thread() {
					public void run() {			
						mFM.listDirectory(mSrcPath, true,7);
					}
				}.start();
			}
			Toast.makeText(mParentActivity, 2131493000, Toast.LENGTH_SHORT).show();
			break;
		case 19:
			if((mRemoteDialog != null && mRemoteDialog.isShowing())){
				new Thread() {
					public void run() {			
						mFM.listDirectory(mSrcPath, true,8);
					}
				}.start();
			}
			Toast.makeText(mParentActivity, 2131493181, Toast.LENGTH_SHORT).show();
			break;
		case 20:
			if(((mProgressDialog != null && mProgressDialog.isShowing()) ||(mToolView.isShowing()))){
				// In a root search, each returned entry equal to a saved result is taken out of
				// mTemSearchList, e.g. saved [a, b, c] with result [b] leaves [a, c], which is
				// then shown.
				if(isSearchMode&&isRootSearch){
					ArrayList<ESFile> resultList=(ArrayList<ESFile>) result;
					ArrayList<ESFile> tList=new ArrayList<ESFile>(); 	
					tList.addAll(mTemSearchList);
					int count=tList.size();
					for(ESFile es:resultList){
						for(int i=0;i<count;i++){
							if(tList.get(i).equals(es)){
								// remove by element, indices of mTemSearchList shift after each removal
								mTemSearchList.remove(tList.get(i));
							}
						}
					}					
					disLoadProgress();
					mToolView.dismissToolViewProgress();
					tList.clear();
					tList.addAll(mTemSearchList);	
					updateData(tList);	
					return;
				}
				new Thread(){
					public void run() {
						mFM.listDirectory("/", true, 5);
					};
				}.start();
				Toast.makeText(mParentActivity, 2131493009, Toast.LENGTH_SHORT).show();
			}else{
				disLoadProgress();
				mToolView.dismissToolViewProgress();
			}
			break;
		}
	}
}
