/*
 * Abstract base for the file managers. It holds the state they share: the last listing, the sort
 * type, the current directory and the listener. init() works out a local home directory and sets
 * both the home and current directories to a per-user folder inside it. Sorting happens in place
 * with FileSortComparator, and results go to the UI thread as ListSuccessRunnable or
 * ListRefreshRunnable. Subclasses supply the listing, search, copy, move, delete, rename and open
 * operations.
 */
package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;
import android.os.Environment;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public abstract class BaseFM {
	
	/**
	 * Name of the folder created directly under the stored storage path; the per-user folder is
	 * created inside it.
	 */
	private static final String EASY_DIR = "easyfile";
	//排序类型
	private static final int EFSortType_FileName = 0;       //文件名称排序
	private static final int EFSortType_FileSize = 1;        //文件大小排序
	private static final int EFSortType_ModifyTime = 2;      //修改时间排序
	private static final int EFSortType_FileType = 3;        //文件类型排序

    /**
     * Entries of the most recent listing, as ESFile objects; subclasses replace it, and
     * sortDirectory sorts it in place.
     */
    protected ArrayList list = new ArrayList();

    protected DelegateListener mListener = null; // 传进来的回调句柄

    protected Context mContext = null; // 上下文句柄
    
    /**
     * Starts at 0, the file-name sort type; any value outside 0 to 3 makes
     * sortDirectoryWithSortType return lists unchanged.
     */
    protected int mCurrentSortType;
    
    protected String mCurrentAbsoluteDir;
    
    /**
     * Holds the easyfile folder only briefly inside getHomeDir; after init it equals
     * mCurrentAbsoluteDir, the per-user folder.
     */
    protected String mUserLocalHomeDir;
    
    public String getCurrentAbsoluteDir(){
    	return mCurrentAbsoluteDir;
    }
    
    public String getUserLocalHomeDir(){
    	return mUserLocalHomeDir;
    }
    
    /**
     * Resolves the storage root once, persists it under "storage_path", then makes sure the folder
     * easyfile/<user name> exists beneath it.
     */
    private void getHomeDir(){
        String home = EsUtil.getStrConfig("storage_path", "");
        String state = Environment.getExternalStorageState();
        File homeDir;
        // On first run only, the external storage root is stored if media is mounted, otherwise
        // the app's private files directory; later runs reuse the stored root whatever the storage
        // state.
        if(home.equals("")){
            if(state.equals(Environment.MEDIA_MOUNTED)) {
                homeDir = Environment.getExternalStorageDirectory();
            } else {
                homeDir = mContext.getFilesDir();
            }
            EsUtil.putStrConfig(mContext, "storage_path", homeDir.getPath()) ;
        }
        // The path is read back from the config rather than taken from homeDir, so a root stored
        // on an earlier run wins; for example "/storage/emulated/0" gives
        // "/storage/emulated/0/easyfile".
        mUserLocalHomeDir = EsUtil.getStrConfig("storage_path", "")+File.separator+EASY_DIR;
        
        File eaDir = new File(mUserLocalHomeDir) ;
        File userdir;
        String userName = "";
        userName = (String) SettingCache.getInstance().getSettingOrDefault("settings.userName", "");
        // Every string in EsUtil.mSpecialStr is replaced by an underscore before the user name
        // becomes a directory name.
        for (int i = 0; i < EsUtil.mSpecialStr.length; i++) {
        	userName = userName.replace(EsUtil.mSpecialStr[i], "_");
        }
        // mkdir creates one level and its result is ignored; both branches leave userdir at
        // easyfile/<user name>, e.g. "/storage/emulated/0/easyfile/alice".
        if(!eaDir.exists()){
            eaDir.mkdir() ;
            userdir = new File(eaDir.getPath()+File.separator+userName);
            if (!userdir.exists()) {
            	userdir.mkdir();
            }
        } else {
        	userdir = new File(eaDir.getPath()+File.separator+userName) ;
            if(!userdir.exists()){
            	userdir.mkdir() ;
            }
        }
        
        mCurrentAbsoluteDir = userdir.getPath();
        mUserLocalHomeDir = mCurrentAbsoluteDir;
    }
    
	public BaseFM(Context context, DelegateListener listener) {
		mListener = listener;
		mContext = context;
	}
	
	/**
	 * Call before using paths, since getHomeDir is what sets mCurrentAbsoluteDir and
	 * mUserLocalHomeDir; subclasses may override it.
	 */
	public void init() {
		getHomeDir();
	}
	
	public void setCurrentSortType(int sortType) {
		mCurrentSortType = sortType;
	}
	
	public abstract void listDirectory(String path, boolean useCache);
	public abstract void listDirectory(String path, boolean useCache, int operationType);
	/**
	 * Sorts the given list in place by the given type, then posts it to the UI thread through
	 * ListSuccessRunnable.
	 */
	public void sortSearchList(ArrayList list, int type){
        sortDirectoryWithSortType(list, type);
        EsUtil.runOnUiThread(new ListSuccessRunnable(this, list));
    }
	/**
	 * Sorts the shared list by mCurrentSortType, then posts a ListRefreshRunnable to the UI
	 * thread.
	 */
	public void sortDirectory(int type) {
		sortDirectoryWithSortType(list, mCurrentSortType);
        EsUtil.runOnUiThread(new ListRefreshRunnable(this));
	}
	public abstract void newFolder(String path);
	public abstract void rename(String oldName,String newName);
	public abstract void search(String keyword);
	public abstract void checkSameFile(int operationType, String srcPath, ArrayList list, String dstPath);
	public abstract void copyWithSrc(String srcPath, ArrayList list, String dstPath, boolean isReplaceAll);
	public abstract void moveWithSrc(String srcPath, ArrayList list, String dstPath, boolean isReplaceAll);
	public abstract void openFile(ESFile file);
	public abstract void deleteFile(ArrayList list);
	public abstract void setCurrentAbsolutePath(String absolutePath);
	public abstract String localizedPath(String absolutePath);
	/**
	 * A prefix test only: null logs and returns false, and any string starting with "/__cloud" or
	 * "/__local" counts, so "/__cloudX" also returns true.
	 */
	public boolean isAbsolutePath(String absolutePath){
        if ( absolutePath == null ){
            Log.warn("efs", "isAbsolutePath invalid param.");
            return false;
        }
        if( absolutePath.startsWith("/__cloud") || absolutePath.startsWith("/__local")){
            return true;
        }

        return false;
    }
	/**
	 * Sorts the list in place and returns that same list, or null for a null list. Each of the
	 * four known types builds a FileSortComparator over this manager; other types return the list
	 * in its existing order.
	 */
	protected ArrayList sortDirectoryWithSortType(ArrayList list, int sortType){
        if( list == null ){
            return  null;
        }

        FileSortComparator comparator = null;
        switch (sortType) {
        case EFSortType_FileName:
            comparator = new FileSortComparator(this);
            break;
        case EFSortType_FileSize:
            comparator = new FileSortComparator(this);
            break;
        case EFSortType_ModifyTime:
            comparator = new FileSortComparator(this);
            break;
        case EFSortType_FileType:
            comparator = new FileSortComparator(this);
            break;
        default:
            return list;
        }
        Collections.sort(list, comparator);

        return list;
    }
	
}
