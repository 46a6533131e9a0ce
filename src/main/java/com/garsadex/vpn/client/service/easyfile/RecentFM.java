/*
 * Keeps the recent-files list through RcSettings and opens files from it, reporting open results
 * to a single listener on the UI thread. getInstance creates one shared instance on first use.
 * destroy clears that instance's listener and drops it, so the next getInstance builds a fresh one
 * that needs setListener again.
 */
package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;
import android.content.Intent;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.work.AWorkManager;
import com.garsadex.vpn.client.service.work.WorkManager;

import java.util.ArrayList;

public class RecentFM
{
    private static RecentFM instance = null;

    protected DelegateListener mListener;

    private RecentFM()
    {

    }

    private void callBackFail(int type, int errcode)
    {
        // error code 11 is also reported to the work manager while it is active
        if (WorkManager.getInstance().isActive() && 11 == errcode)
        {
            AWorkManager.getInstance(SFApplication.getAppContext()).handleError();
        }
        EsUtil.runOnUiThread(new RecentFMFailureTask(this, type, errcode));
    }

    private void callBackSuccess(int type, Object list)
    {
        EsUtil.runOnUiThread(new RecentSuccessRunnable(this, type, list));
    }

    private void clean()
    {
        this.mListener = null;
    }

    /**
     * Shares the class lock with getInstance, so the two never interleave.
     */
    public static synchronized void destroy()
    {
        if (null != instance)
        {
            instance.clean();
        }
        instance = null;
    }
    
    public static synchronized RecentFM getInstance()
    {
        if (instance == null)
        {
            instance = new RecentFM();
        }
        return instance;
    }

    public ArrayList getRecentFileList()
    {
        return RcSettings.getInstance().getRecent();
    }

    /**
     * Passes esFile.getPath() to EsUtil unchanged, with no home-directory mapping, so the entry
     * must hold a path EsUtil can open as is. A 0 result reports the Intent under operation 3 and
     * passes the entry to recordRecentFile; any other result becomes the error code.
     */
    public void openFile(Context context,ESFile esFile) 
    {
        Intent intent = new Intent();
        int ret = EsUtil.openFileWithApp(context, intent, esFile.getPath());
        if(0 == ret)
        {
            this.callBackSuccess(3, intent);
            RecentFM.getInstance().recordRecentFile(esFile);
        }
        else
        {
            this.callBackFail(3, ret);
        }
    }

    public void recordRecentFile(ESFile esFile)
    {
        RcSettings.getInstance().addRecent(esFile);
    }

    public void removeAllRecentFile()
    {
        RcSettings.getInstance().clearRecent();
    }

    public void removeRecentFile(ESFile esFile)
    {
        RcSettings.getInstance().removeRecent(esFile);
    }

    public void setListener(DelegateListener listener)
    {
        mListener = listener;
    }
}
