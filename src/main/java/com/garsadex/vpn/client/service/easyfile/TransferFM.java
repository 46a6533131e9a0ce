/*
 * Queues and runs file downloads and uploads through native efs jobs, with one singleton that
 * keeps the queue state. Public calls such as downloadFile, uploadFile, resumeTask and cancelTask
 * build or look up an EsTransferTask. They put clones in per-type pending maps keyed by
 * SettingCache.transferKey and save each record through SettingCache. startTransferNextOnThread
 * launches a worker thread per type; startDownloadNext and startUploadNext create a job, mark the
 * task transferring, block in the native call, then record completion or failure and chain to the
 * next task. Native callbacks find the running task by job id to update progress and the resume
 * cookie. The maps are guarded by the TransferFM.class lock, while pause waits use this instance's
 * monitor and the mUploadEnd/mDownloadEnd flags.
 */
package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.garsadex.vpn.client.service.easyfile.common.EFSException;
import com.garsadex.vpn.client.service.easyfile.common.EFSPathFile;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.AWorkManager;
import com.garsadex.vpn.client.service.work.WorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransferFM
{
    private static final String TAG         = "efs";

    private static final int    MAX_TRANSFER_NUM = 100;

    /**
     * Created eagerly; destroy() sets it to null and getInstance() then builds a new one, which
     * runs the constructor's reload of saved tasks again.
     */
    private static TransferFM instance      = new TransferFM();

    /**
     * Used only to send broadcasts. It stays null until initContext, and while it is null
     * sendBroadcast and sendTransferChanger send nothing.
     */
    Context                       mContext;

    /**
     * Set by setListener and cleared by clean; the UI-thread notifiers built in callBackFail and
     * callBackSuccess receive this instance rather than the listener itself.
     */
    DelegateListener mListener;

    /**
     * Per-type flags read by waitPauseEnd under this instance's monitor. The worker methods set
     * them to false around the start of a job, and notifyPauseEnd sets them to true after the
     * native call returns. pauseTask therefore blocks until the running job of that type has
     * really ended.
     */
    private boolean               mUploadEnd         = false;
    private boolean               mDownloadEnd         = false;
    
    /**
     * Minimum gap in milliseconds between two processed progress callbacks for the same job; a
     * callback with total == now is processed regardless.
     */
    private final long MAX_UPDATE_PROGRESS_TIME = 800;
    /**
     * Minimum gap of 5000 ms between two SettingCache saves of progress for one job, so the stored
     * record is not rewritten on every callback.
     */
    private final long MAX_UPDATE_JSONFILE_TIME = 5 * 1000;
    
    /**
     * When true, startTransferNextOnThread launches no worker. pauseAllTask sets it so that
     * workers ending after the pause do not chain to new tasks. Every method that adds or resumes
     * tasks clears it again.
     */
    private boolean bStartNone = false;

    /**
     * Snapshots filled by pauseAllTask and replayed by resumeLastAllTask. Pending tasks go back
     * into the queue, and transferring tasks are restarted on TransferStartTask threads.
     */
    private ArrayList             mLastPendingTasks      = new ArrayList();
    private ArrayList             mLastTransferingTasks  = new ArrayList();

    /**
     * Receives what 1 carrying a progress copy of a task, what 2 carrying a task that has just
     * started transferring, and what 3 with no payload after queue changes. Nothing is posted
     * while it is null.
     */
    private Handler               mHandler;                                        // 消息句柄
    /**
     * Raw maps from transferKey to ESFile clones. Later changes to the caller's object therefore
     * do not alter a queued entry. Values are cast back to ESFile when read.
     */
    private Map                   mDownloadPendding      = new HashMap();                                        // 待传输的下载任务
    private Map                   mUploadPendding        = new HashMap();                                        // 待传输的上传任务

    //传输中的文件信息
    private Map                   mTransferingTask = new HashMap();             //传输任务

    /**
     * Keyed by the autoboxed job id, holding the last processed time in milliseconds.
     * progressCallBack removes both timers for a job once total == now.
     */
    private Map				      mCurrentTime = new HashMap();            //最后更新进度的时间
    private Map                   mUpdateJsonFileTime = new HashMap();  //最后更新json文件的时间
	/**
	 * Each saved record with status 0 (pending) or 1 (transferring) is rewritten as paused (status
	 * 2) through setPausedTask, so nothing resumes by itself after a restart. The pending maps are
	 * still empty here, so the removals inside setPausedTask do nothing. mContext is also still
	 * null, so no broadcast is sent.
	 */
	private TransferFM()
    {
        //加载上次退出保存的任务文件，将正在传输或者等待的任务改为暂停
        SettingCache isc = com.garsadex.vpn.client.service.setting.SettingCache.getInstance();
        ArrayList<ESFile> trans = isc.getTransferInfos();
        Iterator<ESFile> iter = trans.iterator();
        
        while (iter.hasNext())
        {
            ESFile file = iter.next();
            //上次正在传输的或者等待传输的，统一改为暂停
            if (file.getEsTransferTask().getStatus() == 1 ||
                    file.getEsTransferTask().getStatus() == 0)
            {
                setPausedTask(file);
                continue;
            }
        }
    }

    /**
     * Error 11 reported while WorkManager is working also stops AWorkManager before the failure is
     * posted. handleFailedOperation passes op 13 for downloads and 14 for uploads. The listener is
     * notified on the UI thread through TransferFailureNotifier.
     */
    private void callBackFail(int type_method, int error)
    {

    	if (WorkManager.getInstance().isWorking())
    	{
    	    if (11 == error)
    	    {
    	    	SFApplication sfApp = SFApplication.getInstance();
                AWorkManager.getInstance(sfApp).stop();
    	    }
    	}

        //在UI线程中通知UI线程
        EsUtil.runOnUiThread(new TransferFailureNotifier(this, type_method, error));

    }

    /**
     * 返回成功
     */
    private void callBackSuccess(int type_method, Object obj)
    {
        EsUtil.runOnUiThread(new TransferSuccessNotifier(this, type_method, obj));
    }

    /**
     * Called only from destroy just before the singleton is dropped; the maps are set to null
     * rather than cleared, so a later getInstance builds a fresh instance with new maps.
     */
    private void clean()
    {
        bStartNone = false;
        
        mContext = null;
        mListener = null;
        
        if (mLastPendingTasks != null)
        {
            mLastPendingTasks.clear();
            mLastPendingTasks = null;
        }
        if (mLastTransferingTasks != null)
        {
            mLastTransferingTasks.clear();
            mLastTransferingTasks = null;
        }
        if (mHandler != null)
        {
            // Passing null removes every queued message and callback, so progress messages still
            // waiting are not delivered after teardown.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        
        mDownloadPendding = null;
        mUploadPendding = null;
        mTransferingTask = null;
        
        mCurrentTime = null;
    }
    
    /**
     * Static synchronized, so this holds the same TransferFM.class lock as the map blocks and
     * cannot run while another thread is inside one of them.
     */
    public static synchronized void destroy()
    {
        if (instance != null)
        {
            instance.clean();
        }

        instance = null;
    }

    public static synchronized TransferFM getInstance()
    {
        if (instance == null)
        {
            instance = new TransferFM();
        }

        return instance;
    }
    
    /**
     * Under the class lock, copies the entries of the download map (type 0) or upload map (type 1)
     * and sorts the copy with TaskPriorityComparator. The map itself is never reordered. It takes
     * the first entry and returns SettingCache's stored record for it instead of the queued clone.
     * It returns null when that map is empty, when type is neither 0 nor 1, or when SettingCache
     * has no record.
     */
    final ESFile getPenddingTask(int type)
    {
        ESFile task = null;

        synchronized (TransferFM.class)
        {
            if (type == 0
                    && mDownloadPendding.size() > 0)
            {
                List<Map.Entry<String, ESFile>> infoList = 
                        	new ArrayList<Map.Entry<String, ESFile>>(mDownloadPendding.entrySet());
                Collections.sort(infoList, new TaskPriorityComparator(this));
                
                task = infoList.get(0).getValue();
                task = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().getTransferInfo(task);
            }
            
            if (type == 1
                    && mUploadPendding.size() > 0)
            {
                List<Map.Entry<String, ESFile>> infoList = 
                        	new ArrayList<Map.Entry<String, ESFile>>(mUploadPendding.entrySet());
                Collections.sort(infoList, new TaskPriorityComparator(this));

                task = infoList.get(0).getValue();
                
                task = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().getTransferInfo(task);
            }
        }

        return task;
    }
    
    /**
     * Linear scan of the transferring map for an entry with this job id and status 1. It returns
     * SettingCache's stored record for that entry. A negative job id returns null at once, because
     * -1 is the value given to tasks that are completed, failed or paused.
     */
    private ESFile getTransfingTaskFromJobId(int jobid)
    {
        synchronized (TransferFM.class)
        {
            if (mTransferingTask.size() == 0 || jobid < 0)
            {
                Log.info("efs", "getTransfingTaskFromJobId return null, jobid:" + jobid);
                return null;
            }

            Iterator<ESFile> iter = mTransferingTask.values().iterator();
            
            while (iter.hasNext())
            {
                ESFile dlTask = iter.next();
                if (dlTask.getEsTransferTask().getJobid() == jobid && 
                        dlTask.getEsTransferTask().getStatus() == 1)
                {
                    Log.info("efs", "getTransferingTask name:" + dlTask.getName());
                    return (com.garsadex.vpn.client.service.setting.SettingCache.getInstance().getTransferInfo(dlTask));
                }
            }        
            
            return null;
        }
	}
    
    private void handleFailedOperation(int op, int error)
    {
        callBackFail(op, error);
    }
    
    /**
     * Acts only on paths under "/__local/.share". It deletes the matching local copy at the user's
     * home directory joined with the path; for example, home "/data/u" and path
     * "/__local/.share/a.txt" give "/data/u//__local/.share/a.txt", which java.io.File reduces to
     * a single slash. File.delete removes a directory only if it is empty.
     */
    private void removeTemShare(ESFile file)
    {
        if (null == file)
        {
            return;
        }
        
        String root = "/__local" + File.separator + ".share";
        if (file.getPath().startsWith(root))
        {
            //删除临时分享的本地文件
            String localPath = ESCommon.getInstance().getUserLocalHomeDir() + File.separator + file.getPath();

            File shareDir = new File(localPath);
            if (shareDir.exists())
            {
                shareDir.delete();
            }
        }
    }

	/**
	 * Works on a clone, leaving the argument untouched. It tries indexes 1 to 9999, putting "(n)"
	 * before the last dot: "report.pdf" becomes "report(1).pdf", "README" becomes "README(1)", and
	 * ".bashrc" becomes ".bashrc(1)" because a dot at position 0 is not treated as a suffix. It
	 * returns the first candidate that has no stored task record and no local file at the new
	 * destination, and null once all indexes are used.
	 */
	private ESFile renameTask(ESFile esFile)
    {
	    Log.info("efs", "enter to renameTask");
	    
		ESFile resFile = esFile.clone();
		String fileName = localFileName(esFile.getName());
		int index =1;
		while (index < 10000)
		{
			//获取目录
		    String uri= esFile.getEsTransferTask().getDstAbsolutePath();
		    // The destination must contain '/'; the new name is placed in the same directory, e.g.
		    // "/data/u/a.txt" keeps "/data/u".
		    String tempUri = uri.substring(0, uri.lastIndexOf("/"));
			
			String newName;
			String newUri;
			
			final int pos = fileName.lastIndexOf(".");
			
			if (pos > 0)
			{
			    String suffix = fileName.substring (pos);
			    newName = fileName.substring(0, fileName.lastIndexOf("."))
                        + "(" + index + ")" + suffix;
			    newUri = tempUri + File.separator + newName;
			}
			else
			{
			    newName = fileName + "(" + index + ")";
                newUri = tempUri + File.separator + newName;
			}
			
			//重新生成名字
			resFile.setName(newName);
			resFile.getEsTransferTask().setDstAbsolutePath(newUri);
			
			//判断是否存在，如果存在了
			//获取名字与当前的待下载列表是否同名
			//判断文件是否存在
			if (!isTaskExist(resFile) && !new File(newUri).exists())
			{
				//不存在
				return resFile;
			}
			index++;
		}
		
		Log.warn("efs", "renameTask failed.....");
		
		//超过错误
		return null;
	}

    /**
     * File.getName keeps only the last path segment, so "dir/sub/c.txt" gives "c.txt"; a null name
     * stays null.
     */
    private static String localFileName(String name)
    {
        if (name == null)
        {
            return null;
        }
        return new File(name).getName();
    }
	
	/**
     * 
     * @param esTask
     * @return 0表示成功,非0表示失败
     */
    private int resumeTask(ESFile esTask)
    {
        // Returns 2 for a missing task or transfer info, 1 when SettingCache has no usable record,
        // and 0 otherwise. It works on the stored record, not on the argument, and only queues the
        // task. The public resumeTask starts the worker.
        if (esTask == null || esTask.getEsTransferTask() == null)
        {
            Log.warn("efs", "pauseTask filed. no taskinfo");
            return 2;
        }
        
        bStartNone = false;

        Log.info("efs", "enter to resumeTask, resume file:" + esTask.getName());
        
        SettingCache isc = com.garsadex.vpn.client.service.setting.SettingCache.getInstance();
        
        ESFile task = null;
        ESFile tempFile = isc.getTransferInfo(esTask);
        
        if (tempFile != null && tempFile.getEsTransferTask() != null)
        {
        	task = tempFile;
        }
        
        if (task == null || task.getEsTransferTask() == null)
        {
            Log.warn("efs", "pauseTask filed. getTransferInfo failed");
            return 1;
        }
        
        EsTransferTask info2 = task.getEsTransferTask();

        // A task that has reached its full size (for example 1000 of 1000 bytes) or is already
        // status 3 is recorded as completed instead of being queued again.
        if (info2.getCompltedSize() == task.getSize() ||
                info2.getStatus() == 3)
        {
            Log.warn("efs", "resumeTask is complete, file name:" + esTask.getName());
            setCompletedTask(task);
            return 0;
        }

        // setPenddingTask sets status 0, stamps the pending time and stores a clone in the pending
        // map for the task's type.
        setPenddingTask(task);
        
        return 0;
    }
    
    /**
     * Publishes the task's progress, status, names, paths, icon, size and type as extras of the
     * "com.garsadex.efs.transfer" action. A null task sends nothing, which happens when callers
     * pass the result of getTransferingTaskFromType while nothing of that type is running.
     */
    private void sendBroadcast(ESFile info)
    {
        if (info == null || info.getEsTransferTask() == null)
        {            
            return;
        }
        
        Intent intent = new Intent("com.garsadex.efs.transfer");
        Bundle bundle = new Bundle();
        
        bundle.putLong("transfer_progress", info.getEsTransferTask().getCompltedSize());
        bundle.putInt("transfer_statue", info.getEsTransferTask().getStatus ());
        bundle.putString("file_name", info.getName());
        bundle.putString("file_path", info.getPath());
        bundle.putString("file_dst_path", info.getEsTransferTask().getDstAbsolutePath());
        bundle.putString("file_icon", info.getImageName());
        bundle.putLong("file_size", info.getSize());
        bundle.putInt("transfer_type", info.getEsTransferTask().getTaskType());
        
        intent.putExtras(bundle);
        
        if (null != mContext)
        {
            mContext.sendBroadcast(intent);
        }
    }
    
    //改变传输列表的UI, 传输中->传输完成
    private void sendTransferChanger()
    {
        // Carries no extras; receivers only learn that the transfer list changed.
        Intent intent = new Intent("com.garsadex.efs.change.transfer");
        
        if (null != mContext)
        {
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * The handler gets a clone, so the posted payload does not change while the caller keeps
     * updating dlTask. The instance monitor pairs this read of mHandler with setHandler.
     */
    private void sendUpdateProgressMsg(ESFile dlTask)
    {
        ESFile resFile = dlTask.clone();
        
        synchronized (this)
        {
            if (mHandler != null)
            {
                mHandler.obtainMessage(1,
                        resFile).sendToTarget();
            }
        }
    }
    
    /**
     * Posts message 3 with no payload; nothing is sent while no handler is set.
     */
    private void sendUpdateTransfer()
    {
        if (mHandler != null)
        {
            mHandler.obtainMessage(3)
                    .sendToTarget();
        }
    }
    
    /**
     * 设置任务为完成
     * @param dlTask
     */
    private void setCompletedTask(ESFile dlTask)
    {
        if (dlTask == null || dlTask.getEsTransferTask() == null)
        {            
            return;
        }
        
        // Works on a clone, so the caller's object keeps its job id and type. The original type is
        // read before setTaskType(2) overwrites it, because that original type decides which
        // pending map the key is removed from.
        dlTask = dlTask.clone();
        Log.info("efs", "enter to setCompletedTask, file:" + dlTask.getName());
        
        int taskType = dlTask.getEsTransferTask().getTaskType();
        dlTask.getEsTransferTask().setJobid(-1);
        dlTask.getEsTransferTask().setStatus(3);
        dlTask.getEsTransferTask().setTaskType(2);
        dlTask.getEsTransferTask().setCreateTime(System.currentTimeMillis());
        
        // The record is saved with status 3, job id -1 and a fresh create time before the pending
        // entry is removed.
        com.garsadex.vpn.client.service.setting.SettingCache.getInstance().saveTransferInfo(dlTask);
        
        String key = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(dlTask);
        
        synchronized (TransferFM.class)
        {
            //传输列表中删除
            if (taskType == 0)
            {
                mDownloadPendding.remove(key);
            }
            if (taskType == 1)
            {
                mUploadPendding.remove(key);
            }
        }
        
        // The cache entry for the destination's parent directory is dropped, e.g. "/data/u/a.txt"
        // drops "/data/u". The destination must contain '/'.
        String uri = dlTask.getEsTransferTask().getDstAbsolutePath();
        int pos = uri.lastIndexOf("/");
        String parentPath = uri.substring(0, pos);
        
        //清除父目录的缓存
        ESCommon.getInstance().getCacheMap().remove(parentPath);
        
        String root = "/__local" + File.separator + ".share";
        if (dlTask.getPath().startsWith(root))
        {
            //删除临时分享的本地文件
            String localPath = ESCommon.getInstance().getUserLocalHomeDir() + File.separator + dlTask.getPath();

            File shareDir = new File(localPath);
            if (shareDir.exists())
            {
                shareDir.delete();
            }
        }
        
        //删除临时分享
        removeTemShare(dlTask);
        // The broadcast carries status 3, so receivers see the completion before
        // sendTransferChanger signals the list change.
        sendBroadcast(dlTask);
        
        //改变传输列表的UI, 传输中->传输完成
        sendTransferChanger();
    }
    
    /**
     * 设置任务为失败
     * @param dlTask
     */
    private void setFailedTask(ESFile dlTask)
    {
        if (dlTask == null || dlTask.getEsTransferTask() == null)
        {            
            return;
        }
        
        // Works on a clone; the caller sets the error number on the task before calling. The
        // record is then saved with job id -1 and status 4 and removed from the pending map of its
        // type.
        dlTask = dlTask.clone();
        Log.info("efs", "enter to setFailedTask, file:" + dlTask.getName());

        // 状态错误
        dlTask.getEsTransferTask().setJobid(-1);
        dlTask.getEsTransferTask().setStatus(4);
        
        String key = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(dlTask);
        
        synchronized (TransferFM.class)
        {
            if (dlTask.getEsTransferTask().getTaskType () == 0)
            {
                mDownloadPendding.remove(key);
            }
            if (dlTask.getEsTransferTask().getTaskType () == 1)
            {
                mUploadPendding.remove(key);
            }
        }
        
        //保存进度
        com.garsadex.vpn.client.service.setting.SettingCache.getInstance().saveTransferInfo(dlTask);

        String root = "/__local" + File.separator + ".share";
        if (dlTask.getPath().startsWith(root))
        {
            //删除临时分享的本地文件
            String localPath = ESCommon.getInstance().getUserLocalHomeDir() + dlTask.getPath();

            File shareDir = new File(localPath);
            if (shareDir.exists())
            {
                shareDir.delete();
            }
        }
        
        sendBroadcast(dlTask);
    }
    
    /**
     * 设置任务为暂停
     * @param dlTask
     */
    private void setPausedTask(ESFile dlTask)
    {
        if (dlTask == null || dlTask.getEsTransferTask() == null)
        {
            return;
        }
        
        // Saves a clone with job id -1 and status 2 and removes it from the pending map of its
        // type. It does not touch mTransferingTask: pauseTask removes that entry before calling,
        // and pauseAllTask clears the map afterwards.
        dlTask = dlTask.clone();
        Log.info("efs", "enter to setPausedTask, file:" + dlTask.getName());

        // 状态暂停
        dlTask.getEsTransferTask().setJobid(-1);
        dlTask.getEsTransferTask().setStatus(2);
        
        String key = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(dlTask);
        
        synchronized (TransferFM.class)
        {
            if (dlTask.getEsTransferTask().getTaskType() == 0)
            {
                mDownloadPendding.remove(key);
            }
            if (dlTask.getEsTransferTask().getTaskType() == 1)
            {
                mUploadPendding.remove(key);
            }
        }
        
        //保存进度
        com.garsadex.vpn.client.service.setting.SettingCache.getInstance().saveTransferInfo(dlTask);
        
        sendBroadcast(dlTask);
    }
    
    /**
     * 设置任务为待传输
     * @param dlTask
     */
    private void setPenddingTask(ESFile dlTask)
    {
        // Unlike the other state setters, this changes the caller's object in place: it sets the
        // pending time, status 0, and a create time when none is set (0). A clone goes into the
        // pending map for type 0 or 1. A task with any other type is still saved but is queued
        // nowhere.
        if (dlTask == null || dlTask.getEsTransferTask() == null)
        {            
            return;
        }
        Log.info("efs", "enter to setPenddingTask, file:" + dlTask.getName());

        EsTransferTask info = dlTask.getEsTransferTask();
        
        //保存系统时间
        info.setPeddingTime(System.currentTimeMillis());  
        
        // 设置为待传输状态
        info.setStatus(0);

        //如果是新任务，则设置createTime
        if (info.getCreateTime() == 0)
        {
            info.setCreateTime(info.getPeddingTime());
        }
        
        synchronized (TransferFM.class)
        {
            String key = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(dlTask);
            //加入列表
            if (dlTask.getEsTransferTask().getTaskType () == 0)
            {
                mDownloadPendding.put(key, dlTask.clone());
            }
            if (dlTask.getEsTransferTask().getTaskType () == 1)
            {
                mUploadPendding.put(key, dlTask.clone());
            }
        }
        
        //保存任务记录
        com.garsadex.vpn.client.service.setting.SettingCache.getInstance().saveTransferInfo(dlTask);
    }
    
    /**
     * A task without a job id (negative) is rejected. Otherwise the caller's object is set to
     * status 1, and a clone is stored in mTransferingTask and saved inside one class-lock block,
     * so hasTransfingTask sees it before the native call starts. Message 2 is then posted with
     * another clone.
     */
    private void setTransferingTask(ESFile uTask)
    {
        if (uTask == null || uTask.getEsTransferTask() == null || 
                uTask.getEsTransferTask().getJobid() < 0)
        {
            Log.warn("efs", "setTransferingTask failed");
            return;
        }
        
        /*
         * 修改状态为正在传输
         */
        Log.info("efs", "setTransferingTask, file:" + uTask.getName() + " jobid :" +
                uTask.getEsTransferTask().getJobid() + " status:" + uTask.getEsTransferTask().getStatus());
        uTask.getEsTransferTask().setStatus(1);

        String key = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(uTask);
        
        synchronized (TransferFM.class)
        {
            mTransferingTask.put(key, uTask.clone());
            com.garsadex.vpn.client.service.setting.SettingCache.getInstance().saveTransferInfo(uTask);
        }
        
        synchronized (this)
        {
            if (mHandler != null)
            {
                mHandler.obtainMessage(2,
                        uTask.clone()).sendToTarget();
            }
        }
    }
    
    /**
     * Runs on a worker thread and blocks for the whole download. The task is taken out of the
     * pending map first, so a concurrent getPenddingTask cannot pick it again. The method ends by
     * waking any pause waiter and chaining to the next download.
     */
    final void startDownloadNext(ESFile dlTask)
    {
        if (dlTask == null || dlTask.getEsTransferTask() == null)
        {
            Log.warn("efs", "startDownloadNext not find pendding task, return;");
            return;
        }
        
        dlTask = dlTask.clone();
        synchronized (TransferFM.class)
        {
            mDownloadPendding.remove(com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(dlTask));
        }
        
        Log.info("efs", "startDownloadNext, file path:" + dlTask.getName());
        
        int errno;
        
        // 获得job
        int jobid = -1;

        EsTransferTask transferInfo = dlTask.getEsTransferTask();
        try
        {
            jobid = ESCommon.getInstance().efsCreateJob(2);
            errno = 0;
        }
        catch (EFSException e)
        {
            errno = e.getError();
            
            Log.warn("efs", "efsCreateJob exception, errorNo:" + e.getError());
        }

        // When job creation fails, the failure is reported with op 13 and the method returns. The
        // task is already out of the pending map, and no notifyPauseEnd or chaining happens.
        if (errno != 0)
        {
            //创建任务失败了
            handleFailedOperation(13, errno);
            return;
        }
        
        // Reset before the transfer, so a pauseTask arriving now waits until this job's
        // notifyPauseEnd.
        mDownloadEnd = false;
        
        // 设置jon id
        transferInfo.setJobid(jobid);

        //重新下载文件或者续传
        if (transferInfo.getCookie() != null && !transferInfo.getCookie().equals(""))
        {   // 续传
            // 开始传输前，先设置状态，避免在efsResume还未返回时，就开始下一个任务。
            try
            {
                // 开始执行
                Log.warn("efs", "start efsResume, path:" + dlTask.getPath() + " jobid = " + transferInfo.getJobid());

                setTransferingTask(dlTask);
                efsResume(transferInfo.getJobid(), transferInfo.getCookie(), "", "", transferInfo.isForceCorver());
                errno = 0;
            }
            catch (EFSException e)
            {
                errno = e.getError();
            }
        }
        else
        {
            EFSPathFile serverFile = ESCommon.getInstance().getCloudPathInfoFromAbsolutePath(dlTask.getPath());

            // 开始传输前，先设置状态，避免在efsDownload还未返回时，就开始下一个任务。
            String localPath = transferInfo.getDstAbsolutePath();
            Log.info("efs", "local path:" + localPath);
            
            try
            {
                Log.warn("efs", "start efsDownload, name:" + dlTask.getName() + " jobid = " + transferInfo.getJobid());
                setTransferingTask(dlTask);
                efsDownload(transferInfo.getJobid(), serverFile, localPath, "", "", transferInfo.isForceCorver());
                errno = 0;
            }
            catch (EFSException e)
            {
                errno = e.getError();
            }
        }
        
        // Reached whenever the native call returns, whether finished, paused or failed. The entry
        // may already be gone if pauseTask or pauseAllTask removed it, in which case this remove
        // finds nothing.
        synchronized (TransferFM.class)
        {
            mTransferingTask.remove(com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(dlTask));
        }

        ESCommon.getInstance().efsDestroyJob(dlTask.getEsTransferTask().getJobid());
        
        if (errno == 0)
        {
            // 传输成功
            setCompletedTask(dlTask);
        }

        // Error 124 is excluded: it triggers neither the failure callback nor status 4, so the
        // record keeps whatever state other code saved for it.
        if (errno != 0 && errno != 124)
        {   
            Log.warn("efs", "transfering error:" + errno);
            
            handleFailedOperation(13, errno);
            
            dlTask.getEsTransferTask().setErrorNo(errno);
            setFailedTask(dlTask);
        }
        
        // Always runs after the job ends, waking a waitPauseEnd(0) caller. It is followed by
        // startTransferNextOnThread(0), which picks the next download unless bStartNone is set.
        notifyPauseEnd(0);
        
        // 获得下一个待传输的任务
        this.startTransferNextOnThread(0);
    }

    /**
     * Does nothing while bStartNone is set. For type 0 or 1 it starts a StartDownloadTask or
     * StartUploadTask thread unless hasTransfingTask reports that type as busy, which keeps at
     * most one worker per type. Any other type starts nothing. A worker that is finishing has
     * already removed its own entry, so its chained call passes this check.
     */
    private void startTransferNextOnThread(int type)
    {
        if (!bStartNone)
        {
            if (type == 0)
            {
                Log.info("efs", "startTransferNextOnThread file TaskType_Download");
    
                if (hasTransfingTask(0))
                {
                    Log.info("efs", "download file is exsist");
                    return;
                    // 重复调用，直接退出
                }
                
                (new Thread(new StartDownloadTask(this))).start();
            }
            
            // Type 0 returns here after its download branch; only type 1 goes on to the upload
            // branch.
            if (type != 1)
            {
                return;
            }
 
            Log.info("efs", "startTransferNextOnThread file TaskType_Upload");
            if (hasTransfingTask(1))
            {
                Log.info("efs", "upload file is exsist");
                return;
                // 重复调用，直接退出
            }
            
            (new Thread(new StartUploadTask(this))).start();
        }
        else
        {
            Log.info("efs", "startTransferNextOnThread file is exsist");
        }
    }
    
    /**
     * Same flow as startDownloadNext, with op 14 for failures and notifyPauseEnd(1) at the end.
     * Only a null task is rejected here; a task without transfer info is not checked before use.
     */
    final void startUploadNext(ESFile upTask)
    {
        if (upTask == null)
        {
            Log.warn("efs", "startUploadNext not find pendding task, return;");
            return;
        }

        upTask = upTask.clone();
        synchronized (TransferFM.class)
        {
            mUploadPendding.remove(com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(upTask));
        }
        
        Log.info("efs", "startUploadNext, file path:" + upTask.getName());

        int errno = 0;

        // 获得job
        int jobid = -1;

        // Reset here, before job creation.
        mUploadEnd = false;
        
        EsTransferTask transferInfo = upTask.getEsTransferTask();
        try
        {
            jobid = ESCommon.getInstance().efsCreateJob(1);
            errno = 0;
        }
        catch (EFSException e)
        {
            errno = e.getError();
            Log.warn("efs", "efsCreateJob exception, errorNo:" + e.getError());
        }

        if (errno != 0)
        {   
            //创建任务失败了
            handleFailedOperation(14, errno);
            return;
        }
        
        // 设置jon id
        transferInfo.setJobid(jobid);
        
        //重新上传文件或者续传
        if (transferInfo.getCookie() != null && !transferInfo.getCookie().equals(""))
        {   // 续传
            //设置正在在传输             
            try
            {
                // 开始执行
                Log.warn("efs", "start efsResume, path:" + upTask.getPath() + " jobid = " + transferInfo.getJobid());

                setTransferingTask(upTask);
                efsResume(transferInfo.getJobid(), transferInfo.getCookie(), "", "", transferInfo.isForceCorver());
                errno = 0;
            }
            catch (EFSException e)
            {
                errno = e.getError();
            }
        }
        else
        {
            // 开始传输前，先设置状态，避免在efsUpload还未返回时，就开始下一个任务。
            EFSPathFile serverFile = ESCommon.getInstance().getCloudPathInfoFromAbsolutePath(upTask.getEsTransferTask().getDstAbsolutePath());

            String localPath = ESCommon.getInstance().getPhysicalPathFromAbsolutePath(upTask.getPath());
            
            try
            {
                // 开始执行
                Log.warn("efs", "start efsUpload, path:" + upTask.getPath() + " jobid = " + transferInfo.getJobid());
                setTransferingTask(upTask);
                
                // 开始执行
                efsUpload(transferInfo.getJobid(), serverFile, localPath, "", "", transferInfo.isForceCorver());
                errno = 0;
            }
            catch (EFSException e)
            {
                errno = e.getError();
            }
        }
        
        synchronized (TransferFM.class)
        {
            mTransferingTask.remove(com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(upTask));
        }

        ESCommon.getInstance().efsDestroyJob(upTask.getEsTransferTask().getJobid());
        
        if (errno == 0)
        {
            //传输成功
            setCompletedTask(upTask);
        }

        if (errno != 0 && errno != 124)
        {   
            Log.warn("efs", "transfering error:" + errno);
            
            handleFailedOperation(14, errno);
            
            upTask.getEsTransferTask().setErrorNo(errno);
            setFailedTask(upTask);
        }
        
        // Wakes a waitPauseEnd(1) caller, then chains to the next upload unless bStartNone is set.
        notifyPauseEnd(1);
        
        // 获得下一个待传输的任务
        this.startTransferNextOnThread(1);
    }
		
    public synchronized int cancelTask(ESFile esTask, boolean deleteFile, byte[] userData)
	{
        // Return values: 2 for bad input, 1 when no stored record exists, otherwise pauseTask's
        // error or 0. The record and map entries are removed whatever the pause returns. Partial
        // or finished files are then deleted according to type and status.
        Log.info("efs", "enter to cancelTask");
        
        if (esTask == null || esTask.getEsTransferTask() == null)
        {
            Log.warn("efs", "cancelTask filed. param invalid");
            return 2;
        }
        
        EsTransferTask info = esTask.getEsTransferTask();
        String localPath = info.getDstAbsolutePath();
        
        // With no destination, the default is the user's home path plus the file name, e.g.
        // "/data/u/a.txt", presumably so the lookup below finds the record.
        if (localPath == null || localPath.equals(""))
        {
            info.setDstAbsolutePath(ESCommon.getInstance().getUserLocalHomeAbsolutePath() + File.separator + esTask.getName());
        }   

        SettingCache isc = com.garsadex.vpn.client.service.setting.SettingCache.getInstance();
        
        int errno = 0;
        ESFile dFile = null;
        ESFile tempFile = isc.getTransferInfo(esTask);
        
        if (tempFile != null && tempFile.getEsTransferTask() != null)
        {
        	dFile = tempFile;
        }
        
        if (dFile == null || dFile.getEsTransferTask() == null)
        {
            Log.warn("efs", "cancelTask getTransferInfo filed. param invalid");
            return 1;
        }
        
        // dlinfo comes from the record read before any pause. pauseTask works on clones, so the
        // status checks below still see 1 for a task that was transferring, and such a task counts
        // as not complete.
        EsTransferTask dlinfo = dFile.getEsTransferTask();
        
        //暂停任务，才能删除
        if( dlinfo.getStatus() == 1)
        {        
            // pauseTask blocks until the running worker ends. Because waitPauseEnd waits on this
            // monitor, the worker can still reach notifyPauseEnd while cancelTask holds it.
            errno = pauseTask(dFile, null);
        }
        
        //删除任务列表中的任务
        isc.removeTransferInfo(dFile, mContext);
        
        synchronized (TransferFM.class)
        {
            String key = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(dFile);
            mTransferingTask.remove(key);
            
            if (dFile.getEsTransferTask().getTaskType() == 0)
            {
            
                mDownloadPendding.remove(key);
            }
            if (dFile.getEsTransferTask().getTaskType() == 1)
            {
                mUploadPendding.remove(key);
            }
        }
        
        sendBroadcast(dFile);
        if (dlinfo.getTaskType() == 0)
        {
            //删除文件
            //获取本地名称, 删除临时文件，目前暂通过~EFD
            //的方式来删除文件
            String path = dlinfo.getDstAbsolutePath();
            // A download that is not complete only removes its partial file, e.g.
            // "/data/u/a.txt.~EFD". The finished file at the destination is deleted only when the
            // task is complete and deleteFile is true.
            if (dlinfo.getStatus() != 3)
            {
                path += ".~EFD";

                Log.info("efs", "cancelTask path:" + path);
                File delFile = new File(path);
                if (delFile.exists())
                {
                    delFile.delete();
                }
            }
            else if (dlinfo.getStatus() == 3 && deleteFile == true)
            {
                //删除真实文件
                Log.info("efs", "cancelTask path:" + path);
                File delFile = new File(path);
                if (delFile.exists())
                {
                    delFile.delete();
                }                
            }
        }
        else if (dlinfo.getTaskType() == 1)
        {
            //将文件加入删除列表，并启动删除线程
            String path = dlinfo.getDstAbsolutePath();
            // Uploads delete on the server. A one-element list holds a clone whose absolute path
            // is the destination, or the destination plus ".~EFD" when not complete. The deletion
            // runs on a new thread, so cancelTask returns before it finishes.
            ArrayList<ESFile> fileList= new ArrayList<ESFile>(1);
            ESFile delFile = dFile.clone();

            delFile.setAbsolutePath(dlinfo.getDstAbsolutePath());
            
            fileList.add(delFile);
            if (dlinfo.getStatus() != 3)
            {
                path += ".~EFD";

                Log.info("efs", "cancelTask path:" + path);
                delFile.setAbsolutePath(path);
                (new CloudDeleteFilesTask(this, fileList)).start();
            }
            else if (dlinfo.getStatus() == 3 && deleteFile == true)
            {
                Log.info("efs", "cancelTask path:" + path);
                (new CloudDeleteFilesThread(this, fileList)).start();
            }
        }
        
        removeTemShare(dFile);
        
        // A second broadcast is sent after the file cleanup, using the same record as the first.
        sendBroadcast(dFile);
		return errno;
	}
    
	public void cookieCallback(int jobid, String cookie, byte[] userData) 
	{
	    // Only a task with this job id and status 1 is updated; otherwise the cookie is dropped
	    // with a warning. The cookie is saved at once, so a later startDownloadNext or
	    // startUploadNext can resume with efsResume even after a restart.
	    ESFile dlTask = getTransfingTaskFromJobId(jobid);
		if (dlTask == null || dlTask.getEsTransferTask() == null)
		{
			Log.warn("efs", "cookieCallback getTaskFromJobId failed, jobid:" + jobid);
            return;
		}

		dlTask.getEsTransferTask().setCookie(cookie);
		
		//保存cookie到文件中
		com.garsadex.vpn.client.service.setting.SettingCache.getInstance().saveTransferInfo(dlTask);
		
        String key = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(dlTask);
        
        synchronized (TransferFM.class)
        {
            mTransferingTask.put(key, dlTask.clone());
        }
	}

	public synchronized void downloadFile(ESFile dlTask, int priority, boolean forceCover, byte[] userData)
	{
        // A new EsTransferTask replaces any existing one on the clone, with the destination set to
        // the home path plus the last segment of the name. Priority 2 skips renaming and keeps the
        // original name even if it is taken. Priority 2 with a download running queues the new
        // task, pauses the running one and queues it again instead of starting a worker. The
        // paused worker's own chaining then picks the next task.
        Log.info("efs", "enter to downloadFile, file name:" + dlTask.getName());
        
        bStartNone = false;
        
        dlTask = dlTask.clone();
        // 设置下载到本地文件的绝对路径
        EsTransferTask transferInfo = new EsTransferTask();
        // 设置传输类型
        transferInfo.setTaskType(0);
        transferInfo.setDstAbsolutePath(ESCommon.getInstance().getUserLocalHomeAbsolutePath() + File.separator + localFileName(dlTask.getName()));
        transferInfo.setUserData(userData);
        
        dlTask.setEsTransferTask(transferInfo);
        
        Log.info("efs", "down file srcpath=" + dlTask.getPath());
        Log.info("efs", "down file dstpath=" + transferInfo.getDstAbsolutePath());
        
        //先判断文件是否存在，如果存在了
        if ((isTaskExist(dlTask) || (new File (transferInfo.getDstAbsolutePath())).exists()) && 
                priority != 2)
        {
            //如果任务列表存在，则添加一个编号
            dlTask = renameTask(dlTask);
        }        
        
        dlTask.getEsTransferTask().setForceCorver(forceCover);
        dlTask.getEsTransferTask().setPriority(priority);
        
        //高优先级任务，暂停下载任务，添加本任务到队首
        ESFile tempFile = getTransferingTaskFromType(0);
        // The direct path: no download is running, or the priority is not 2, so the task is queued
        // and a worker is started if none is busy.
        if (tempFile == null || priority != 2)
        {
            setPenddingTask(dlTask);
            this.startTransferNextOnThread(0);
        }
        else
        {
            // The preempted download's priority is lowered to 1 before it is queued again.
            tempFile.getEsTransferTask().setPriority(1);
            
            setPenddingTask(dlTask);
            // pauseTask saves the paused state after its worker ends; setPenddingTask then
            // switches the same task back to status 0 with a new pending time.
            this.pauseTask(tempFile, null);
            //设置为待下载，等待重新下载
            setPenddingTask(tempFile);
        }
        sendUpdateTransfer();
        
        // Sends nothing when no download was running, because tempFile is then null.
        sendBroadcast(tempFile);
        //改变传输列表的UI, 传输中->传输完成
        sendTransferChanger();
	}

    public synchronized void downloadFile(ArrayList filesList, int priority, boolean forceCover, byte[] userData)
    {
        // Each element must be an ESFile. Every file is renamed when its name is taken and
        // priority 2 preempts nothing. A single worker start is requested after the whole list is
        // queued.
        Iterator<ESFile> tempIter = filesList.iterator();

        ESFile dlTask;
        
        bStartNone = false;
        
        while (tempIter.hasNext())
        {
            dlTask = tempIter.next();
            Log.info("efs", "enter to downloadFile, file name:" + dlTask.getName());
            dlTask = dlTask.clone();
            // 设置下载到本地文件的绝对路径
            EsTransferTask transferInfo = new EsTransferTask();
            // 设置传输类型
            transferInfo.setTaskType(0);
            transferInfo.setDstAbsolutePath(ESCommon.getInstance().getUserLocalHomeAbsolutePath() + File.separator + localFileName(dlTask.getName()));
            transferInfo.setUserData(userData);
            
            dlTask.setEsTransferTask(transferInfo);
            
            //先判断文件是否存在，如果存在了
            if (isTaskExist(dlTask) || (new File (transferInfo.getDstAbsolutePath())).exists())
            {
                //如果任务列表存在或者文件已存在，则添加一个编号
                dlTask = renameTask(dlTask);
            }        
            
            dlTask.getEsTransferTask().setForceCorver(forceCover);
            dlTask.getEsTransferTask().setPriority(priority);
            
            ESFile tempFile = getTransferingTaskFromType(0);
            setPenddingTask(dlTask);

            sendBroadcast(tempFile);
            //改变传输列表的UI, 传输中->传输完成
            sendTransferChanger();
        }
        
        this.startTransferNextOnThread(0);
    }
    
    /**
     * The worker methods treat the return of these native calls as the end of the job and use
     * EFSException.getError as the failure code.
     */
    public native void efsDownload(int jobid, EFSPathFile remoteFile, String localPath,
            String notify_function, String notify_extended_data, boolean isOverwrite) throws EFSException;

    public native void efsPause(int jobid) throws EFSException;

    public native void efsResume(int jobid, String recovery_file_path,
            String notify_function, String notify_extended_data,boolean isOverwrite) throws EFSException;

    public native void efsUpload(int jobid, EFSPathFile remoteFile, String localPath, 
            String notify_function, String notify_extended_data,boolean isOverwrite) throws EFSException;
        
    /**
     * Returns the stored record of the first transferring entry of this type with status 1 and a
     * job id of 0 or more. HashMap order decides which entry comes first when several match.
     */
    public ESFile getTransferingTaskFromType(int type)
    {
        synchronized (TransferFM.class)
        {
            if (mTransferingTask.size() == 0)
            {
                return null;
            }

            Iterator<ESFile> iter = mTransferingTask.values().iterator();
            
            while (iter.hasNext())
            {
                ESFile dlTask = iter.next();
                if (dlTask.getEsTransferTask().getTaskType() == type && 
                        dlTask.getEsTransferTask().getStatus() == 1 &&
                        dlTask.getEsTransferTask().getJobid() >= 0)
                {
                    Log.info("efs", "getTransferingTask name:" + dlTask.getName());
                    return (com.garsadex.vpn.client.service.setting.SettingCache.getInstance().getTransferInfo(dlTask));
                }
            }        
            
            return null;
        }        
	}
    
    /**
     * 
     * @return true 存在正在传输的任务，false不存在
     */
	public boolean hasTransfingTask(int type)
	{
        // Counts any entry of the type, whatever its status or job id, unlike
        // getTransferingTaskFromType.
        synchronized (TransferFM.class)
        {
            if (mTransferingTask.size() == 0)
            {
                return false;
            }
            
            // Two transferring entries report busy for any type without a scan.
            if (mTransferingTask.size() == 2)
            {
                Log.info("efs", "hasTransfingTask size:2");
                return true;
            }
            
            Iterator<ESFile> iter = mTransferingTask.values().iterator();
            
            while (iter.hasNext())
            {
                ESFile dlTask = iter.next();
                if (dlTask.getEsTransferTask().getTaskType() == type)
                {
                    Log.info("efs", "hasTransfingTask name:" + dlTask.getName());
                    return true;
                }
            }
        }        
        
        return false;
	}

    /**
     * Stores the context on this object but returns the static instance, so
     * getInstance().initContext(ctx) keeps working on the same object.
     */
    public TransferFM initContext(Context context)
    {
        mContext = context;
        return instance;
    }

    public boolean isTaskExist(ESFile esTask)
    {
        // True whenever SettingCache.getTransferInfo finds a record for the task, whatever state
        // that record is in.
        if (com.garsadex.vpn.client.service.setting.SettingCache.getInstance().getTransferInfo(esTask) != null)
        {
            return true;
        }
        
        return false;
    }
	
    /**
     * Sets the flag for the given type and wakes every thread waiting on this monitor; any type
     * other than 0 or 1 is ignored.
     */
    public void notifyPauseEnd(int type)
    {
        if (type == 0)
        {
            synchronized (this)
            {
                mDownloadEnd = true;
                Log.info("efs", "download pause end notify.");
                this.notifyAll();
            }
        }
        else if (type == 1)
        {
            synchronized (this)
            {
                mUploadEnd = true;
                Log.info("efs", "upload pause end notify.");                
                this.notifyAll();
            }
        }
    }
    
    /**
     * 暂停所有传输任务，并缓存这些任务以便恢复
     * 
     */
    public synchronized void pauseAllTask()
    {
        // Pauses everything without waiting for workers to end. Running tasks with a job id are
        // saved as paused before efsPause is called, so an efsPause failure only triggers a
        // broadcast. Pending tasks are taken from their stored records and saved as paused. All
        // three maps are emptied, and the affected tasks are kept for resumeLastAllTask.
        bStartNone = true;
        
        mLastPendingTasks.clear();
        mLastTransferingTasks.clear();
        
        //正在传输的
        ArrayList datas = new ArrayList();
        datas.addAll(mTransferingTask.values());
        ESFile esTask = null;
        Iterator<ESFile> iter = datas.iterator();
        
        while (iter.hasNext())
        { 
            esTask = iter.next();

            if (esTask != null && esTask.getEsTransferTask().getJobid() >= 0)
            {
                mLastTransferingTasks.add(esTask);
                
                try
                {
                    //设置状态为暂停
                    setPausedTask(esTask);
                    efsPause(esTask.getEsTransferTask().getJobid());
                }
                catch (EFSException e)
                {
                    int errno = e.getError();
                    Log.warn("efs", "efsPause error, errno:" + errno);
                    
                    //直接刷新界面，将状态改为暂停
                    sendBroadcast(esTask);
                }
            }
            else
            {
                Log.warn("efs", "pauseAllTask not found transfering task or task has pause");
            }
        }
        
        // Cleared so hasTransfingTask reports idle. Workers whose native call returns later find
        // nothing to remove, and bStartNone stops them from chaining.
        mTransferingTask.clear();

        datas.clear();
        datas.addAll(mDownloadPendding.values());
        iter = datas.iterator();
        
        // 待下载的
        while (iter.hasNext())
        { 
            esTask = iter.next();
            // The stored record is used rather than the queued clone; a queued entry without a
            // record is logged and left out of the snapshot.
            esTask = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().getTransferInfo(esTask);
            
            //此处不应该执行，防止数据不同步的情况修复
            if (esTask == null)
            {
                Log.warn("efs", "pauseAllTask not found download pendding task or task has pause");
            }
            else
            {
                mLastPendingTasks.add(esTask);
                setPausedTask(esTask);
            }
        }        
        
        mDownloadPendding.clear();
        
        datas.clear();
        datas.addAll(mUploadPendding.values());
        iter = datas.iterator();
        
        // 待上传的
        while (iter.hasNext())
        { 
            esTask = iter.next();
            esTask = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().getTransferInfo(esTask);
            
            //此处不应该执行，防止数据不同步的情况修复
            if (esTask == null)
            {
                Log.warn("efs", "pauseAllTask not found upload pendding task or task has pause");
            }
            else
            {
                mLastPendingTasks.add(esTask);
                setPausedTask(esTask);
            }
        }
        
        mUploadPendding.clear();
    }
	        
    public synchronized int pauseTask (ESFile esTask, byte[] userData)
    {
        Log.info("efs", "enter to pauseTask...");
        
        // Returns 2 for bad input and 23 when the task is not in the transferring map. That map
        // entry is removed before efsPause runs. For a running task (status 1) it calls efsPause
        // and waits for that type's notifyPauseEnd, then saves the task as paused. An efsPause
        // error is returned without saving the paused status, and the map entry is already gone.
        if (esTask == null || esTask.getEsTransferTask() == null)
        {
            Log.warn("efs", "pauseTask filed. no taskinfo");
            return 2;
        }

        ESFile tempFile;
        synchronized (TransferFM.class)
        {
            tempFile = (ESFile) mTransferingTask.get(com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(esTask));
            mTransferingTask.remove(com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(esTask));
        }        
        
        if (tempFile == null || tempFile.getEsTransferTask() == null)
        {
            Log.warn("efs", "pauseTask filed, getTransferInfo failed");
            return 23;
        }

        EsTransferTask info = tempFile.getEsTransferTask();        
        if (info.getStatus() == 1)
        {   
            try
            {
                Log.info("efs", "pauseTask start efsPause file:" + tempFile.getName() + " jobid:" + info.getJobid());
                efsPause(info.getJobid());
                
                //等待暂停结束消息
                try
                {
                    // The wait inside waitPauseEnd releases this monitor, so the worker can enter
                    // notifyPauseEnd even though pauseTask is synchronized. An interrupt ends the
                    // wait early, and the task is still saved as paused.
                    this.waitPauseEnd(info.getTaskType());
                }
                catch (InterruptedException e)
                {
                    Log.warn("efs", "resumeTask exception");
                }
                
                setPausedTask(tempFile);
            }
            catch (EFSException e)
            {
                int errno = e.getError();
                Log.warn("efs", "efsPause error, errno:" + errno);

                return errno;
            }
        }
        else
        {
            //不需要网络操作
            setPausedTask(tempFile);
        }
        
        return 0;
    }
    
    /**
     * Called for each progress step of a job. Example: if the last processed call for a job was at
     * t=1000 ms, a call at 1500 ms with now < total is skipped, while one at 1900 ms is processed.
     * Processed calls update the completed size in the transferring map and post a progress copy
     * to the handler. They save to SettingCache at most every 5 s or at completion. Any exception
     * is logged rather than thrown.
     */
    public void progressCallBack(int jobid, int total, int now, byte[] userData)
    {
    	try
    	{
	        //全部接受完成时，可不必检查间隔时间
	        Long temp = (Long)mCurrentTime.get(jobid);
            long curTime = temp == null ? 0 : temp.longValue();
	        if (!(total == now) && 
	                (System.currentTimeMillis() - curTime) < MAX_UPDATE_PROGRESS_TIME)
	        {
	            return;
	        }
	        
	        // The time is stored before the task lookup, so a call that finds no task still starts
	        // a new throttle window.
	        mCurrentTime.remove(jobid);

			Log.info("efs", "start progressCallBack jobid:" + jobid + " total:" + total + " now:" + now);
			
	        mCurrentTime.put(jobid, System.currentTimeMillis());
	        
		    ESFile dlTask = getTransfingTaskFromJobId(jobid);
			if (dlTask == null || dlTask.getEsTransferTask() == null)
			{
				Log.warn("efs", "progressCallBack getTaskFromJobId failed, jobid:" + jobid);
	            return;
			}
		
			// The completed size is updated on the stored record, which is then saved by key in
			// mTransferingTask so later lookups by job id see the new value.
			dlTask.getEsTransferTask().setCompltedSize(now);
			
			//保存进度
            String key = com.garsadex.vpn.client.service.setting.SettingCache.getInstance().transferKey(dlTask);
            
            synchronized (TransferFM.class)
            {
                mTransferingTask.put(key, dlTask.clone());    
            }
			
	        //发送消息刷新进度
			sendUpdateProgressMsg(dlTask);

	        //每5秒才写一次json文件，避免频繁修改文件
	        Long temp1 = (Long)mUpdateJsonFileTime.get(jobid);
            long curTime1 = temp1 == null ? 0 : temp1.longValue();
	        if (!(total == now) && 
	                (System.currentTimeMillis() - curTime1) < MAX_UPDATE_JSONFILE_TIME)
	        {
	            return;
	        }
	        
	        mUpdateJsonFileTime.remove(jobid);
	        
	        mUpdateJsonFileTime.put(jobid, System.currentTimeMillis());
	                    
	        com.garsadex.vpn.client.service.setting.SettingCache.getInstance().saveTransferInfo(dlTask);
	        
	        // Clearing both timers on completion means a later job reusing this id starts without
	        // throttling.
	        if (total == now)
	        {
	            mCurrentTime.remove(jobid);
	            mUpdateJsonFileTime.remove(jobid);
	        }
    	}
    	catch (Exception e)
    	{
    		Log.warn("efs", "progressCallBack exception.", e);
    	}
    }

    public synchronized void resumeLastAllTask()
    {   
        // Clears bStartNone even when there is nothing to resume. Pending snapshots are queued
        // again through the private resumeTask, which starts no worker itself. Each task that was
        // transferring gets its own TransferStartTask thread. Both snapshots are then emptied and
        // message 3 is posted.
        bStartNone = false;
        
        if (mLastTransferingTasks.size() == 0 && mLastPendingTasks.size() == 0)
        {
            return;
        }

        ESFile esTask; 
        
        //恢复等待的任务
        Iterator<ESFile> idlIter = mLastPendingTasks.iterator();
        
        while (idlIter.hasNext())
        { 
            esTask = idlIter.next();
            resumeTask(esTask);
        }
        
        //恢复之前传输中的任务
        idlIter = mLastTransferingTasks.iterator();
        
        while (idlIter.hasNext())
        { 
            esTask = idlIter.next();
            Thread t = new Thread(new TransferStartTask(this, esTask));
            t.start();
        }
        
        mLastPendingTasks.clear();
        mLastTransferingTasks.clear();
        
        sendUpdateTransfer();
    }

    public synchronized int resumeTask(ESFile esTask, byte[] userData)
    {        
        // Returns 1 for bad input, although the private overload returns 2 for the same case.
        // Otherwise it passes on that overload's code or, once the task is queued, starts a worker
        // for the task's type.
        if (esTask == null || esTask.getEsTransferTask() == null)
        {
            Log.warn("efs", "resumeTask param invalid.");
            return 1;
        }
        
        EsTransferTask esInfo = esTask.getEsTransferTask();
        
        int errno;
        errno = resumeTask(esTask);
        if (errno != 0)
        {
            return errno;
        }

        this.startTransferNextOnThread(esInfo.getTaskType());
        
        return 0;
    }

	/**
	 * Set under this instance's monitor, the same lock sendUpdateProgressMsg and
	 * setTransferingTask hold when they read mHandler.
	 */
	public void setHandler(Handler handler)
    {
        synchronized (this)
        {
            mHandler = handler;
        }
    }

    public void setListener(DelegateListener listener)
    {
        mListener = listener;
    }

	/**
     * 上传文件，批量
     * 
	 * @param esTaskList
     * @return 本地不存在而未上传的文件数 
	 */
    public synchronized int uploadFile(ArrayList esTaskList, String serverPath, int priority, boolean forceCover, byte[] sysData)
	{
        // Files whose local path does not exist are skipped and counted; for example, 5 files with
        // 2 missing queue 3 and return 2. Each destination is serverPath plus "/" plus the file
        // name. An existing record is renamed away unless forceCover is set. With forceCover the
        // old task is paused and cancelled with deleteFile true before the new one is queued. One
        // worker start is requested after the loop.
        Log.info("efs", "enter to uploadFile...");
        
        bStartNone = false;
        
        Iterator<ESFile> esIter = esTaskList.iterator();
        int exceptNum = 0;
        ESFile upTask, esTask;
        EsTransferTask transferInfo = null;
        
        while (esIter.hasNext())
        {
            esTask = esIter.next();
            upTask = esTask.clone();
            //本地文件不存在则跳过
            
            if (!EsUtil.localFileExist(upTask.getPath()))
            {
                ++exceptNum;
                continue;
            }
            
            // 设置上传的文件
            transferInfo = new EsTransferTask();
            
            // 设置传输类型
            transferInfo.setTaskType(1);
            transferInfo.setDstAbsolutePath(serverPath + File.separator + upTask.getName());
            transferInfo.setUserData(sysData);
            transferInfo.setForceCorver(forceCover);
            
            upTask.setEsTransferTask(transferInfo);
            
       
            //如果任务存在, 检查文件是否需要覆盖
            if (isTaskExist(upTask))
            {
                if (!forceCover)
                {
                    //自动重命名文件名
                    upTask = renameTask(upTask);
                }
                else
                {
                    //删除原有文件，并删除任务信息
                    pauseTask(upTask, null);
                    // When the old task is not transferring, pauseTask returns 23 and changes
                    // nothing. cancelTask then removes the record and, for a completed upload,
                    // deletes the server copy on a CloudDeleteFilesThread.
                    cancelTask(upTask, true, null);
                }
            }
            
            //设置所有上传任务为待传输状态
            setPenddingTask(upTask);
            ESFile tempFile = getTransferingTaskFromType(1);

            sendBroadcast(tempFile);
            //改变传输列表的UI, 传输中->传输完成
            sendTransferChanger();
        }
        
        this.startTransferNextOnThread(1);
        return exceptNum;
	}

    /**
     * Unlike the list version, this does not check that the local file exists. It handles an
     * existing record with the same rename-or-replace rule. With priority 2 and an upload running,
     * the new task is queued first, then the running upload is lowered to priority 1, paused and
     * queued again. The paused worker's own chaining then picks the next upload.
     */
    public synchronized void uploadFile(ESFile uTask, String serverPath, int priority, boolean forceCover, byte[] sysData)
    {
        Log.info("efs", "enter to uploadFile...");
        
        bStartNone = false;
        
        uTask = uTask.clone();
        // 设置上传的文件
        EsTransferTask transferInfo = new EsTransferTask();
        
        // 设置传输类型
        transferInfo.setTaskType(1);
        transferInfo.setDstAbsolutePath(serverPath + File.separator + uTask.getName());
        transferInfo.setUserData(sysData);
        transferInfo.setForceCorver(forceCover);
        
        uTask.setEsTransferTask(transferInfo);
        
   
        //如果任务存在, 检查文件是否需要覆盖
        if (isTaskExist(uTask))
        {
            if (!forceCover)
            {
                //自动重命名文件名
                uTask = renameTask(uTask);
            }
            else
            {
                //删除原有文件，并删除任务信息
                pauseTask(uTask, null);
                cancelTask(uTask, true, null);
            }
        }
        
        //设置所有上传任务为待传输状态
        setPenddingTask(uTask);

        ESFile tempFile = getTransferingTaskFromType(1);
        if (tempFile != null && priority == 2)
        {
            tempFile.getEsTransferTask().setPriority(1);
            this.pauseTask(tempFile, null);
            //设置为待上传，等待重新上传
            setPenddingTask(tempFile);    
        }
        else
        {
            // No upload is running, or the priority is not 2, so a worker start is requested; it
            // is skipped if an upload is already busy.
            this.startTransferNextOnThread(1);
        }
        
        sendBroadcast(tempFile);
        //改变传输列表的UI, 传输中->传输完成
        sendTransferChanger();
    }
    
    /**
     * Loops on the flag so a wakeup meant for the other type, or a spurious one, goes back to
     * waiting. It returns at once when no job of that type has started since the last
     * notifyPauseEnd, and for any type other than 0 or 1.
     */
    public void waitPauseEnd(int type) throws InterruptedException
    {
        if (type == 0)
        {
            synchronized (this)
            {
                while (!mDownloadEnd)
                {
                    Log.info("efs", "download wait pause.");
                    this.wait();
                }
            }
        }
        else if (type == 1)
        {
            synchronized (this)
            {
                while (!mUploadEnd)
                {
                    Log.info("efs", "upload wait pause.");                
                    this.wait();
                }
            }
        }
    }
}
