/*
 * Cloud-side file manager that drives the native efs* calls and reports every outcome to the
 * listener on the UI thread, tagged with an operation type code. A listing is fetched as XML,
 * parsed into nested maps, turned into ESFile entries and cached in ESCommon's cache map under its
 * absolute path. Search, copy and move each run inside a job from ESCommon: the id is kept so the
 * matching cancel method can stop it, and the job is destroyed afterwards. Operations that change
 * the server remove the affected cache entries, and folder creation and rename relist the current
 * directory. Relative names always resolve against mCurrentAbsoluteDir, so the order of
 * listDirectory and setCurrentAbsolutePath calls decides where later operations apply.
 */
package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;

import com.garsadex.vpn.client.service.easyfile.common.EFSCpMovePathFile;
import com.garsadex.vpn.client.service.easyfile.common.EFSException;
import com.garsadex.vpn.client.service.easyfile.common.EFSPathFile;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.xml.XmlParser;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.AWorkManager;
import com.garsadex.vpn.client.service.work.WorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudFM extends  BaseFM{

	private static final String TAG = "CloudFM-efs";
	/**
	 * Each job id is -1 when no job of that kind is active; the cancel methods test for that
	 * value.
	 */
	private int mCurrentFindJobId = -1;
	private int mCurrentCopyJobId = -1;
	private int mCurrentMoveJobId = -1;
	
	/**
	 * Static, so the open counter is shared by every CloudFM instance and keeps counting across
	 * them.
	 */
	private static int mDocId;
	
	public CloudFM(Context context, DelegateListener listener) {
        super(context, listener);
    }
	
	/**
	 * Cancels only while a copy job is recorded and always clears the id, even if efsCancel
	 * throws; copyWithSrc itself destroys the job.
	 */
	public void cancelCopy(){
        if(mCurrentCopyJobId != -1) {
            try {
                ESCommon.getInstance().efsCancel(mCurrentCopyJobId);
            } catch (EFSException e) {
                e.printStackTrace();
            }
            mCurrentCopyJobId = -1 ;
        }
    }

    public void cancelMove(){
        if(mCurrentMoveJobId !=-1) {
            try {
                ESCommon.getInstance().efsCancel(mCurrentMoveJobId);
            } catch (EFSException e) {
                e.printStackTrace();
            }
            mCurrentMoveJobId = -1 ;
        }
    }

    public void cancelSearch(){
        if( mCurrentFindJobId != -1){
            try {
                ESCommon.getInstance().efsCancel(mCurrentFindJobId);
            } catch (EFSException e) {
                e.printStackTrace();
            }
            mCurrentFindJobId = -1 ;
        }
    }
	
	/**
	 * Only logs each report; a match on the copy or move job id has no further effect.
	 */
	public void progressCallBack(int jobid, int total, int now, byte[] UUID) {
        Log.info(TAG, "progressCallback:jobid="+jobid+ "total=" +total+"now="+now);
        if(jobid==mCurrentCopyJobId || jobid==mCurrentMoveJobId) {
            // progress is not reported to the listener
        }
    }
	
	/**
	 * For error 11 while WorkManager reports it is running, AWorkManager's handleFileNotFound runs
	 * before the failure is posted to the UI thread.
	 */
	private void callBackFail(final int operationType, final int error){
		if (WorkManager.getInstance().isRunning()
				&& 11 == error) {
			AWorkManager.getInstance(SFApplication.getAppContext()).handleFileNotFound();
		}
        EsUtil.runOnUiThread(new CloudFailureRunnable(this, operationType, error));
    }
	private void callBackSuccess(final int operationType, final Object object){
        EsUtil.runOnUiThread(new CloudSuccessRunnable(this, operationType, object));
    }
	
	/**
	 * Absolute paths pass through; ".." drops the last segment of the current directory, "/" means
	 * the current directory, and other names are appended. With current "/__cloud/docs/a", ".."
	 * gives "/__cloud/docs" and "b" gives "/__cloud/docs/a/b". path must not be null.
	 */
	private String convertToCloudAbsolutePath(String path){
        if(isAbsolutePath(path)){
            return path;
        } else if (path.equals("..")){
            return mCurrentAbsoluteDir.substring(0,mCurrentAbsoluteDir.lastIndexOf(File.separator));
        } else {
            if (path.equals("/")) {
                return mCurrentAbsoluteDir;
            }else {
                return mCurrentAbsoluteDir + File.separator + path;
            }
        }
    }
	/**
	 * Never returns null: a null map, a non-zero "status", or "data" that is plain text all give
	 * an empty list. "status" must be a numeric string, or Integer.valueOf throws.
	 */
	private ArrayList getFileListFromMap( Map map){
        ArrayList ret = new ArrayList();
        if(map == null) {
            return ret;
        }
        Integer status = Integer.valueOf((String) map.get("status"));
        if(status != 0) {
            return ret;
        }
        if(map.get("data") instanceof String){
            return ret;
        }
        Map data = (Map) map.get("data");
        Object obj = data.get("file");
        // Several files arrive as a list and a single file as a bare map, so both shapes are
        // handled.
        if(obj instanceof List) {
            ArrayList array = (ArrayList)obj;
            for(int i=0; i< array.size(); ++i){
                Map one = (Map) array.get(i);
                // Entry paths are built from mCurrentAbsoluteDir, not from the path that was
                // listed, so callers set the current directory first.
                String onePath = mCurrentAbsoluteDir + File.separator + one.get("name");
                ESFile temp = new ESFile();
                ret.add(temp.initWithCloudAbsolutePath(onePath, one));
            }
        } else {
            Map one = (Map) obj;
            String onePath = mCurrentAbsoluteDir + File.separator + one.get("name");
            ESFile temp = new ESFile();
            ret.add(temp.initWithCloudAbsolutePath(onePath, one));
        }
        return ret;
    }
	
	/**
	 * Returns the map under "root" from the parsed XML, or null for empty input, a parse failure
	 * or a missing root.
	 */
	private Map parseWithString(String xmlFileString) {
        if(xmlFileString == null || xmlFileString.equalsIgnoreCase("")) {
            Log.warn(TAG, "parseWithString param xmlStr is null.");
            return null;
        }
        Map dic = XmlParser.parse2(xmlFileString);
        if (dic == null) {
            Log.debug(TAG, "parseWithString parse error.");
            return null;
        }
        Object root = dic.get("root");
        if (root == null) {
            Log.debug(TAG, "parseWithString dic don't contain Conf node");
            return null;
        }

        return (Map)root;
    }
	
	private Map parseXML(String fileListXMLString){
        Map list = parseWithString(fileListXMLString);
        if( list == null) {
            Log.warn(TAG ,"parse fileXml failed");
        }
        return list;
    }
	
	/**
	 * Returns a fresh copy of the sorted listing for the absolute form of path, or null if the XML
	 * cannot be parsed. The cache is read only when isHitCache is set, but a fetched listing is
	 * always cached.
	 */
	private ArrayList cloudListDirectory(String path, boolean isHitCache) throws EFSException {

        ArrayList ret = null;

        path = convertToCloudAbsolutePath(path);

        if (isHitCache) {
            ret = (ArrayList) ESCommon.getInstance().getCacheMap().get(path);
        }


        if (ret == null) {
            // Cache miss: fetch the listing from the native side with isHidden 0 and convert it.
            String fileListXmlString = efsList(convertToCloudPathInfo(path), 0);
            Map elementDic = parseXML(fileListXmlString);
            if(elementDic == null) {
                return null;
            }
            ret = getFileListFromMap((Map) elementDic);
            if(ret == null) {
                return null;
            }
            // Once more than 100 paths are cached, the whole cache is cleared before the new entry
            // goes in.
            if(ESCommon.getInstance().getCacheMap().size() > 100){
                ESCommon.getInstance().getCacheMap().clear();
            }
            ESCommon.getInstance().getCacheMap().put(path, ret);
        }

        Log.info(TAG, "find cache, path:" + path);


        // The cached list itself is sorted in place; the copy that follows keeps later changes by
        // callers out of the cache.
        ArrayList rets = sortDirectoryWithSortType(ret, mCurrentSortType);

        ArrayList temp = new ArrayList();
        temp.addAll(rets);

        return temp;
    }
	
	@Override
	public String localizedPath(String absolutePath){
        // Cloud paths have no local form; this always returns null.
        return null;
    }
	
	private EFSPathFile getCurrentPathInfo(){
        return convertToCloudPathInfo(mCurrentAbsoluteDir);
    }

    /**
     * A null path logs and yields null; otherwise the path is made absolute first, then mapped to
     * path info by ESCommon.
     */
    private EFSPathFile convertToCloudPathInfo(String absolutePath){
        if ( absolutePath == null) {
            Log.warn(TAG, "parseWithString dic don't contain Conf node");
            return null;
        }
        absolutePath = convertToCloudAbsolutePath(absolutePath);
        return ESCommon.getInstance().getCloudPathInfoFromAbsolutePath(absolutePath);

    }
	
	@Override
	public void listDirectory(String body, boolean isHitCache) {
		
		if ( body == null || body.equals("")){
            Log.warn(TAG, "listDirectory invalid param.");
            return;
        }

		// Same as the three-argument form with operation type 0.
		listDirectory(body, isHitCache, 0);
	}
	
	@Override
	public void listDirectory(String body, boolean isHitCache, int operationType) {
		if (body == null || body.equals("")){
            Log.warn(TAG, "listDirectory invalid param.");
            return;
        }
        int err = 0;
        // Set before listing because getFileListFromMap builds entry paths from the current
        // directory.
        mCurrentAbsoluteDir = convertToCloudAbsolutePath(body);
        try {
            // When this throws, list keeps its previous contents.
            list = cloudListDirectory(mCurrentAbsoluteDir, isHitCache);
        } catch ( EFSException e) {
            err = e.getError();
            Log.warn(TAG, "Cloud list directory catch efs exception:" + err, e);
        }
        // An empty or missing listing becomes a single blank ESFile, so the listener always
        // receives at least one element.
        if( list == null || list.size() == 0 ){
            list = new ArrayList();
            ESFile temp = new ESFile();
            list.add(temp);
        }
        if(err == 0){
        	list = sortDirectoryWithSortType(list, mCurrentSortType); 
            callBackSuccess(operationType, list);
        } else {
            // On failure the current directory steps back one level, but only if it is deeper than
            // two segments: "/__cloud/a/b" splits into 4 parts and becomes "/__cloud/a", while
            // "/__cloud/a" (3 parts) stays.
            String[] tempPath = mCurrentAbsoluteDir.split("/");
            if(tempPath.length > 3) {
                mCurrentAbsoluteDir = convertToCloudAbsolutePath("..");
            }
            callBackFail(operationType, err);
        }
	}
	
	public native String efsList(EFSPathFile where, int isHidden) throws EFSException;
	
	public native String efsFind(int jobId, EFSPathFile where, String info) throws EFSException;
	
	/**
	 * Searches under the current directory's path info and reports operation type 2. The listener
	 * gets the sorted matches, which may be an empty list, or the error from job creation or
	 * efsFind.
	 */
	@Override
	public void search(String body) {

		if (body == null || body.equals("")){
            Log.warn(TAG, "search invalid param.");
            return;
        }
        String resultString;
        EFSPathFile pathFile = getCurrentPathInfo();
        int jobId = -1;

        try {
            jobId = ESCommon.getInstance().efsCreateJob(5);
        } catch (EFSException e) {
            int error = e.getError();
            callBackFail(2, error);
            Log.warn(TAG, "efsCreateJob exception, error:" + error, e);
            return;
        }
        // Recorded before the find call, so cancelSearch can reach this job while efsFind is
        // running; it is cleared on both exits.
        mCurrentFindJobId = jobId;
        try {
            resultString = efsFind(jobId, pathFile, body);
        } catch (EFSException e) {
            mCurrentFindJobId = -1;
            int error = e.getError();
            callBackFail(2, error);
            ESCommon.getInstance().efsDestroyJob(jobId);
            Log.warn(TAG, "efsFind exception, error:" + error, e);
            return;
        }

        ESCommon.getInstance().efsDestroyJob(jobId);
		mCurrentFindJobId = -1;
		Map fileMap = parseXML(resultString);
        // Matches are named against mCurrentAbsoluteDir, the same as listing entries.
        ArrayList result = getFileListFromMap((Map) fileMap);
        if(result != null) {
            ArrayList temp = new ArrayList();
            temp.addAll(result);
            callBackSuccess(2, sortDirectoryWithSortType(temp, mCurrentSortType));
        } else {
            callBackFail(2, 6);
        }
        
	}
	
	public native void efsMakeDir(EFSPathFile where, String info) throws EFSException;
	/**
	 * Creates a folder in the current directory. Its cache entry is removed first, so the relist
	 * fetches fresh data even with cache use on; both outcomes report operation type 4.
	 */
	@Override
	public void newFolder(String body) {
		
		if (body == null || body.equals("")){
            Log.warn(TAG, "newFolder invalid param.");
            return;
        }
		
		EFSPathFile pathFile = getCurrentPathInfo();
        try {
            efsMakeDir(pathFile, body);
        } catch (EFSException e) {
            callBackFail(4, e.getError());
            return;
        }
        //refresh
        ESCommon.getInstance().getCacheMap().remove(mCurrentAbsoluteDir);
        listDirectory(mCurrentAbsoluteDir, true, 4);

		
	}
	
	public native void efsRename(EFSPathFile where, String first, String second) throws EFSException;

	@Override
	public void rename(String first, String second) {
		if (first == null || first.equals("") ||
            second == null || second.equals("")) {
            Log.warn(TAG, "rename invalid param.");
            return;
        }
        EFSPathFile pathFile = getCurrentPathInfo();
        try {
                
                efsRename(pathFile, first, second);
            
        } catch (EFSException e) {
            int error = e.getError();
            Log.warn(TAG,
                        "rename failed, errorNo:" + error,
                        e);
            callBackFail(6, error);
            return;
        }
        ESCommon.getInstance().getCacheMap().remove(mCurrentAbsoluteDir);
        listDirectory(mCurrentAbsoluteDir, false, 6);		
	}
	

    public native void efsDelete(EFSPathFile where, String[] fileName) throws EFSException;
	@Override
	public void deleteFile(ArrayList list) {
		if (list == null || list.size() == 0) {
			Log.warn(TAG, "deleteFile invalid param.");
			return;
		}
		String dstAbsolutePath;
		// With no current directory, its parent is derived from the first entry: the transfer
		// task's destination when the task status is neither 3 nor -1, otherwise the file's own
		// path.
		if (mCurrentAbsoluteDir == null) {
			if(((ESFile) list.get(0)).getEsTransferTask().getStatus() != 3 
					&& ((ESFile) list.get(0)).getEsTransferTask().getStatus() != -1) {
				dstAbsolutePath = ((ESFile) list.get(0))
						.getEsTransferTask().getDstAbsolutePath();
			} else {
				dstAbsolutePath = ((ESFile) list.get(0)).getPath();
			}
            mCurrentAbsoluteDir = dstAbsolutePath.substring(0,dstAbsolutePath.lastIndexOf("/"));
		}
		String[] deletePath = new String[list.size()];
		for(int i = 0; i < list.size(); i++){
            try {
                // Names are relative to the current directory; for status other than 3 or -1 the
                // suffix ".~EFD" is added. "/__cloud/d/x.txt" under "/__cloud/d" gives "x.txt" or
                // "x.txt.~EFD". A name that throws leaves a null slot in the array.
                if(((ESFile) list.get(i)).getEsTransferTask().getStatus() != 3 
    					&& ((ESFile) list.get(i)).getEsTransferTask().getStatus() != -1) {
                	deletePath[i] = ((ESFile)list.get(i)).getPath().substring(mCurrentAbsoluteDir.length()+1) + ".~EFD";
                } else {
                	deletePath[i] = ((ESFile)list.get(i)).getPath().substring(mCurrentAbsoluteDir.length()+1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
		}
        EFSPathFile pathFile = getCurrentPathInfo();
        try {
            efsDelete(pathFile, deletePath);
        } catch (EFSException e) {
            int error = e.getError();
            Log.warn(TAG, "deleteFile exception,error:" + error, e);
            callBackFail(20, error);
            return;
        } finally {
        	// The current directory's cache entry is dropped whether or not the delete succeeds.
        	ESCommon.getInstance().getCacheMap().remove(mCurrentAbsoluteDir);
        }
        callBackSuccess(20, list);
		
	}
	
	@Override
	public void checkSameFile(int fileOperationType, String srcPath, ArrayList filePath, String dstPath) {
		if (srcPath == null || filePath == null  || dstPath == null) {
            Log.warn(TAG, "checkSameFile invalid param.");
            return;
        }
        if(fileOperationType == 1) {
            copyWithSrc(srcPath, filePath, dstPath, false);
        } else if (fileOperationType == 2) {
            moveWithSrc(srcPath, filePath, dstPath, false);
		}		
	}
	
    public native String efsCopy(int jobid, EFSCpMovePathFile path, boolean overwrite,String uuid) throws EFSException;
    
	@Override
	public void copyWithSrc(String srcPath, ArrayList filePath, String dstPath, boolean isReplaceAll) {

		if (srcPath == null || srcPath.equals("") || 
                dstPath == null || dstPath.equals("") ||
                filePath == null) {
            Log.warn(TAG, "copyWithSrc invalid param.");
            return;
        }

        int jobId = 0;
        try {
             jobId = ESCommon.getInstance().efsCreateJob(4);
        } catch (EFSException e) {
            Log.warn(TAG, "efsCreateJob error:" + e.getError());
            callBackFail(7, e.getError());
            return;
        }
        mCurrentCopyJobId = jobId;

        EFSCpMovePathFile cpMovePathFile = new EFSCpMovePathFile();
        cpMovePathFile.mSrcPathinfo = ESCommon.getInstance().getCloudPathInfoFromAbsolutePath(srcPath);
        cpMovePathFile.mDstPathinfo = ESCommon.getInstance().getCloudPathInfoFromAbsolutePath(dstPath);
        String[] fileNamelist = new String[filePath.size()];
        for (int i = 0; i< filePath.size(); ++i){
            // Names are relative to srcPath: "/__cloud/a/f.txt" under "/__cloud/a" gives "f.txt".
            // Each entry's path must start with srcPath plus a separator.
            fileNamelist[i] = ((ESFile)filePath.get(i)).getPath().substring(srcPath.length() + 1);
            Log.info(TAG, "copyWithSrc path:" + fileNamelist[i]);
        }
        cpMovePathFile.mFileNamelist = fileNamelist;

        try {
            String result = efsCopy(jobId, cpMovePathFile, isReplaceAll, "");
            Log.info(TAG, "efsCopy return:" + result);
        } catch (EFSException e) {
            Log.warn(TAG, "efsCopy error:" + e.getError());
            ESCommon.getInstance().efsDestroyJob(jobId);
            // The destination's cache entry is dropped on failure too, since part of the copy may
            // already have landed there.
            ESCommon.getInstance().getCacheMap().remove(dstPath);
            callBackFail(7, e.getError());
            mCurrentCopyJobId = -1;
            return;
        }
        ESCommon.getInstance().efsDestroyJob(jobId);
        mCurrentCopyJobId = -1;
        ESCommon.getInstance().getCacheMap().remove(dstPath);
        callBackSuccess(18, null);

		
	}
	
	public native String efsMove(int jobid, EFSCpMovePathFile path, boolean overwrite,String uuid) throws EFSException;

	@Override
	public void moveWithSrc(String srcPath, ArrayList filePath, String dstPath, boolean isReplaceAll) {
		if (srcPath == null || srcPath.equals("") || 
                dstPath == null || dstPath.equals("") ||
                filePath == null) {
            Log.warn(TAG, "moveWithSrc invalid param.");
            return;
        }
        int jobId = 0;
        try {
            jobId = ESCommon.getInstance().efsCreateJob(3);
        } catch (EFSException e) {
            Log.warn(TAG, "efsCreateJob error:" + e.getError());
            callBackFail(8, e.getError());
            return;
        }
        mCurrentMoveJobId = jobId;

        EFSCpMovePathFile cpMovePathFile = new EFSCpMovePathFile();
        cpMovePathFile.mSrcPathinfo = ESCommon.getInstance().getCloudPathInfoFromAbsolutePath(srcPath);
        cpMovePathFile.mDstPathinfo = ESCommon.getInstance().getCloudPathInfoFromAbsolutePath(dstPath);

        String[] fileNamelist = new String[filePath.size()];
        for (int i = 0; i< filePath.size(); ++i){
            fileNamelist[i] = ((ESFile)filePath.get(i)).getPath().substring(srcPath.length() + 1);
            Log.info(TAG, "moveWithSrc path:" + fileNamelist[i]);
        }
        cpMovePathFile.mFileNamelist = fileNamelist;

        try {
            String result = efsMove(jobId, cpMovePathFile, isReplaceAll, "");
            Log.info(TAG, "efsMove return:" + result);
        } catch (EFSException e) {
            Log.warn(TAG, "efsMove error:" + e.getError());
            ESCommon.getInstance().efsDestroyJob(jobId);
            int error = e.getError();

            ESCommon.getInstance().getCacheMap().remove(srcPath);
            ESCommon.getInstance().getCacheMap().remove(dstPath);

            callBackFail(8, error);	

            mCurrentMoveJobId = -1;
            return;
        }
        ESCommon.getInstance().efsDestroyJob(jobId);
        mCurrentMoveJobId = -1;
        ESCommon.getInstance().getCacheMap().remove(srcPath);
        ESCommon.getInstance().getCacheMap().remove(dstPath);

        callBackSuccess(19, null);

		
	}
	
	@Override
	public void openFile(ESFile file) {
		
		if(file == null){
            Log.warn(TAG, "openFile invalid param.");
            return;
        }

        Map params = new HashMap();
        // The id is taken before the static counter increments, so the first call sends "0".
        String docid = "" + mDocId++ ;
        params.put("svc", "REMOTEOPEN");
        params.put("id", docid);
        params.put("name", file.getName());
        params.put("storageid", file.getStorageId());
        params.put("filepath", file.getAppPath());
        RecentFM.getInstance().recordRecentFile(file);

        callBackSuccess(3, params);

		
	}
	
	@Override
	public void init() {
		mCurrentFindJobId = -1;
        mCurrentCopyJobId = -1;
        mCurrentMoveJobId = -1;
	}
	
	@Override
	public void setCurrentAbsolutePath(String absolutePath) {
		if (absolutePath == null || absolutePath.equals("")) {
            Log.warn(TAG, "setCurrentAbsolutePath invalid param.");
            return;
        }
        mCurrentAbsoluteDir = absolutePath;
		
	}
	
	
	
	
	
}
