/*
 * Backs a list of file transfer tasks, grouped into sections by task type. It loads the task list
 * from SettingCache's transfer info, converts each entry's source path for display, and sorts it
 * by task creation time and then by task type, so each type forms one run ordered by creation
 * time. getView draws one row per task and shows a section header only on the first row of each
 * run; its status text and progress come from getStatue. refreshItem redraws the progress of a row
 * that is already on screen, and updateData reloads and resorts the list from the cache.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.easyfile.EsTransferFileFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EsFileTransferAdapter extends BaseAdapter 
{
    private LayoutInflater mLayoutInflater = null;
    
    /**
     * Row view holder stored as the row's tag, so a recycled row skips its findViewById lookups;
     * refreshItem reads it back the same way.
     */
    class HoldView
    {
        ImageView   mFileIcon = null;               //目标图标
        ImageView mFileStatue = null;               //目标状态
        TextView    mFileName = null;               //文件名字
        TextView    mFileProgress = null;           //文件状态简略信息
        ProgressBar mBar = null;                    //传输进度
        ImageView mRightArrow = null;               //右下拉箭头
            
        View mClassTitleLayout = null;              //分组标题布局
        TextView mClassTitile = null;                //分组标题文本
    }
    
    //分组排序，按添加任务时间排序
    class SortTime implements Comparator<ESFile>
    {
        /**
         * Orders tasks by ascending creation time, so a task created at 100 sorts before one
         * created at 200 and equal times compare as 0.
         */
        @Override
        public int compare(ESFile esFile0, ESFile esFile1)
        {
            if (esFile0.getEsTransferTask().getCreateTime() > esFile1.getEsTransferTask().getCreateTime())
            {
                return 1;
            }    
            else if (esFile0.getEsTransferTask().getCreateTime() == esFile1.getEsTransferTask().getCreateTime())
            {
                return 0;
            }
            else
            {
                return -1;
            }           
        }
    }
    
    //项排序，按下载/上传/查看进行排序
    class SortType implements Comparator<ESFile>
    {
        /**
         * Orders tasks by ascending task type, so type 0 rows come before type 1 and type 2 rows;
         * it is applied after the time sort.
         */
        @Override
        public int compare(ESFile esFile0, ESFile esFile1)
        {
            if (esFile0.getEsTransferTask().getTaskType() < esFile1.getEsTransferTask().getTaskType())
            {
                return -1;
            }
            else if (esFile0.getEsTransferTask().getTaskType() > esFile1.getEsTransferTask().getTaskType())
            {
                return 1;
            }
            else
            {
                return 0;
            }      
        }
    } 

    private Context mContext = null;
    EsTransferFileFragment mActivity = null;

    /**
     * Holds ESFile entries; it is replaced by the cache's list in initData and is returned by
     * reference from getListItems.
     */
    ArrayList mItems = null;
    
    /**
     * The fragment's host activity supplies the context for the inflater and the strings, so the
     * fragment must already be attached when the adapter is built.
     */
    public EsFileTransferAdapter(EsTransferFileFragment activity) 
    {
        mContext = activity.getActivity();
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(mContext);
        initData();
    }

    /**
     * Sets the status icon as a side effect and returns the row text; failed and completed tasks
     * return early without the percent suffix.
     */
    private String getStatue(ESFile esFile, int percent, long size, ImageView icon)
    {
        String desc = "";
        
        if (esFile == null || icon == null)
        {
            return "";
        }
        int status = esFile.getEsTransferTask().getStatus();
        int errNo = esFile.getEsTransferTask().getErrorNo();
        switch (status)
        {
            // Status 0 shows the waiting icon and text, followed by the percent suffix.
            case 0 : 
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.status_waiting);
                desc = mContext.getString(R.string.waiting_for_transfer);
                break;
            case 1 :
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.status_progressbar);
                // Only task types 1 and 0 get an uploading or downloading label; any other type
                // leaves the text empty, so the row shows just the percent suffix.
                if (esFile.getEsTransferTask().getTaskType() == 1)
                {
                    desc = mContext.getString(R.string.is_uploading);
                }
                else if (esFile.getEsTransferTask().getTaskType() == 0)
                {
                    desc = mContext.getString(R.string.is_downloading);
                }
                else
                {
                    break;
                }
                break;
            case 2 :
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.status_cancel);
                desc = mContext.getString(R.string.canceled);
                break;
            // Status 4 draws the error icon and picks a message from one of two string arrays,
            // chosen by the error number.
            case 4 :
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.status_wrong);
                // Error numbers from 100 up index the ssl_err array at errNo - 100; for example,
                // 103 gives index 3.
                if (errNo >= 100)    //SSL错误码
                {
                    int unknown = errNo - 100;
                    // An index past the array's end, or at zero or below, falls back to entry 28,
                    // so errNo 100 never shows entry 0.
                    if (unknown >= mContext.getResources().getStringArray(R.array.ssl_err).length ||
                            unknown <= 0)
                    {
                        unknown = 28;
                    }
                    desc = mContext.getResources().getStringArray(R.array.ssl_err)[unknown];
                }
                else        //FAILD TYPE的错误码
                {
                    // Error numbers below 100 index failed_type_err directly; out-of-range or
                    // non-positive values fall back to entry 23.
                    int unkown = errNo;
                    if (unkown >= mContext.getResources().getStringArray(R.array.failed_type_err).length ||
                            unkown <= 0)
                    {
                        unkown = 23;
                    }
                    desc = mContext.getResources().getStringArray(R.array.failed_type_err)[unkown];
                }
                desc = mContext.getString(R.string.failure) + ": " + desc;
                return desc;
            // Status 3 hides the status icon and returns the completed text only.
            case 3 :
                icon.setVisibility(View.GONE);
                return mContext.getString(R.string.completed);
            // Any other status gets an empty label, so only the percent suffix is shown.
            default:
                break;
        }
        // The transferred amount is rebuilt from the truncated percent, not from the completed
        // size: size 1000 at 99% shows 990 of 1000, even if 999 bytes are done.
        desc = desc + percent + "%" + "(" + EsUtil.convertUnit(mContext, size*percent/100) + "/" + EsUtil.convertUnit(mContext, size) + ")";
        return desc;
    }
    
    /**
     * Replaces the list with the cached transfer infos and rewrites each entry's source path for
     * display before sorting.
     */
    private void initData()
    {
        mItems = SettingCache.getInstance().getTransferInfos();
        
        for (int i = 0; i < mItems.size(); i++)
        {
            ESFile temp = (ESFile)mItems.get(i);
            EsUtil.changeSrcToDsp(temp);
        }
        
        // Collections.sort is stable, so the second sort by type keeps the earlier time order
        // inside each type; for example, tasks (type 1, t5), (type 0, t9), (type 0, t2) end up as
        // (0, t2), (0, t9), (1, t5).
        sortItems();
    }
    
    /**
     * The position is kept in the arrow view's own tag, so the click handler looks up the item
     * that the recycled row shows now.
     */
    private void setOnListener(View view, int position)
    {
        view.setTag(position);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = (Integer)v.getTag();
                mActivity.showToolView(v,(ESFile)mItems.get(position));
            }
        });
    }
    
    //添加任务
    public void addItem(ESFile file)
    {
        // Appends at the end without sorting or notifying the list view.
        if (null == file)
        {
            return;
        }
        
        synchronized(this)
        {
            mItems.add(file);
        }
    }
    
    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mItems.get(position);
    }

    /**
     * Matches both the display source path and the destination absolute path; it returns null if
     * either argument is null or nothing matches.
     */
    public ESFile getItemByPath(String srcPath, String desPath)
    {
        if (null == srcPath || null == desPath)
        {
            return null;
        }
        
        synchronized(this)
        {
            for (int i=0; i<mItems.size(); ++i)
            {
                ESFile esFile = (ESFile)mItems.get(i);
                String dspPath = esFile.getPath();
                String desTempPath = esFile.getEsTransferTask().getDstAbsolutePath();
                if (dspPath.equals(srcPath) && desTempPath.equals(desPath))
                {
                    return esFile;
                }
            }
        }
        return null;
    }
    
    @Override
    public long getItemId(int id)
    {
        return id;
    }
    
    //获取所有适配器项的数据源数据
    public ArrayList getListItems()
    {
        return mItems;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row already carries its HoldView tag, so only new rows are inflated and
        // looked up.
        View view = convertView;
        HoldView holder = null;

        if (null == view)
        {
            holder = new HoldView();
            view = mLayoutInflater.inflate(R.layout.es_transfer_item, null);
            holder.mFileIcon = (ImageView)view.findViewById(R.id.file_icon);
            holder.mFileStatue = (ImageView)view.findViewById(R.id.file_statue);
            holder.mFileName = (TextView)view.findViewById(R.id.file_name);
            holder.mFileProgress = (TextView)view.findViewById(R.id.file_progress);
            holder.mBar = (ProgressBar)view.findViewById(R.id.file_bar);
            holder.mRightArrow = (ImageView)view.findViewById(R.id.file_arrow);
            holder.mClassTitleLayout = view.findViewById(R.id.class_title_layout);
            holder.mClassTitile = (TextView)view.findViewById(R.id.class_title);
            view.setTag(holder);
        }
        else
        {
            holder = (HoldView)view.getTag();
        }
        
        ESFile file = (ESFile)mItems.get(position);
        int type = file.getEsTransferTask().getTaskType();
        long size = file.getSize();
        int percent = 0;
        
        // A zero or unknown size leaves the percent at 0 and avoids a division by zero; for
        // example, complete 500 of size 2000 gives 500*100/2000 = 25.
        if (size > 0)
        {
            long complete = file.getEsTransferTask().getCompltedSize();
            percent = (int)(complete * 100 / size);
        }
        // Both the bar and the header are reset to visible on every bind, because a recycled row
        // may have hidden them for an earlier item.
        holder.mBar.setVisibility(View.VISIBLE);
        //展示适配器项
        holder.mClassTitleLayout.setVisibility(View.VISIBLE);
        switch (type)
        {
            case 0:
                holder.mClassTitile.setText(R.string.downloading);
                // The section header shows only on the first row of a run of the same type, which
                // depends on the list being sorted by type.
                if (position > 0 && 
                        ((ESFile)mItems.get(position - 1)).getEsTransferTask().getTaskType() == 0)
                {
                    holder.mClassTitleLayout.setVisibility(View.GONE);
                }
                holder.mBar.setProgress(percent);
                holder.mFileProgress.setText(getStatue(file, percent, size, holder.mFileStatue));
                break;
            case 1:
                holder.mClassTitile.setText(R.string.uploading);
                if (position > 0 && 
                        ((ESFile)mItems.get(position - 1)).getEsTransferTask().getTaskType() == 1)
                {
                    holder.mClassTitleLayout.setVisibility(View.GONE);
                }
                holder.mBar.setProgress(percent);
                holder.mFileProgress.setText(getStatue(file, percent, size, holder.mFileStatue));
                break;
            // Type 2 rows show no progress bar or status icon; they show the parent folder's
            // display location.
            case 2 :
                holder.mBar.setVisibility(View.GONE);
                holder.mClassTitile.setText(R.string.completed);
                if (position > 0 && 
                        ((ESFile)mItems.get(position - 1)).getEsTransferTask().getTaskType() == 2)
                {
                    holder.mClassTitleLayout.setVisibility(View.GONE);
                }
                //设置文件详情
                String path = ((ESFile)mItems.get(position)).getPath();
                // Strips the file name: "/a/b/c.txt" becomes "/a/b", while "/c.txt" (slash at
                // index 0) stays as it is.
                int index = path.lastIndexOf("/");
                if (index > 0)
                {
                    path = path.substring(0, index);
                }
                String pathDsp = mContext.getString(R.string.location) +
                        ESCommon.getInstance().displayPathFromAbsolutePath(mContext, 
                                path, R.string.es_file_root, R.string.es_user_personal_net_dir,R.string.es_user_public_net_dir);
                holder.mFileProgress.setText(pathDsp);
                holder.mFileStatue.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        
        // Status 4 is painted red; the colour is reset to gray otherwise, because a recycled row
        // keeps its old colour.
        if (file.getEsTransferTask().getStatus() == 4)
        {
            holder.mFileProgress.setTextColor(Color.RED);
        }
        else
        {
            holder.mFileProgress.setTextColor(Color.GRAY);
        }
        holder.mFileName.setText(file.getName());
        holder.mFileIcon.setImageResource(EsUtil.getIcon(mContext, file.getImageName()));
        setOnListener(holder.mRightArrow, position);    //每个适配器项添加点击事件
        return view;
    }
    
    //刷新某个项的进度
    public void refreshItem(View rootView, ESFile esFile)
    {
        // Takes a row that is already drawn, so only its progress and status text change, not the
        // section header.
        if (rootView == null || esFile == null)
        {
            return;
        }
        
        //获取进度百分比
        long totalSize = esFile.getSize();
        int percent = 0;
        if (totalSize > 0)
        {
            long complete = esFile.getEsTransferTask().getCompltedSize();
            // Float division here truncates to the same whole percent as the integer form in
            // getView.
            percent = (int)((float)complete/totalSize * 100);
        }
        
        // Rows that were not built by getView have no HoldView tag and are skipped.
        HoldView holder = (HoldView)rootView.getTag();
        if (null == holder)
        {
            return;
        }
        Log.info("test", "test1 3 path:" + esFile.getPath() + " precent:" + percent + " status:" + esFile.getEsTransferTask().getStatus() + " type:" + esFile.getEsTransferTask().getTaskType());
        holder.mBar.setProgress(percent);
        // A percent over 100 means the completed size is larger than the total; both paths and
        // sizes are logged.
        if (percent > 100)
        {
            Log.error("efs", "src path:" + esFile.getPath() + " dst path:" + esFile.getEsTransferTask().getDstAbsolutePath());
            Log.error("efs", "size:" + totalSize + " complete size:" + esFile.getEsTransferTask().getCompltedSize()); 
        }
        holder.mFileProgress.setText(getStatue(esFile, percent, totalSize, holder.mFileStatue));       
    }
    
    public void removeItem(int index)
    {
        // An index outside the list returns without changes or notification.
        if (index < 0 || index >= mItems.size())
        {
            return;
        }
        
        synchronized(this)
        {
            mItems.remove(index);
        }
        notifyDataSetChanged();
    }
    
    public void removeItem(ESFile item)
    {
        if (null == item)
        {
            return;
        }
        synchronized(this)
        {
            // Removes the entry by ESFile equality and then notifies the list view.
            mItems.remove(item);
        }
        notifyDataSetChanged();
    }
    
    //分组排序
    public void sortItems()
    {
        //先按时间从小到大排序
        Collections.sort(mItems, new SortTime());
        
        //后按传输类型
        Collections.sort(mItems, new SortType());
    }
    
    //更新数据
    public synchronized void updateData()
    {
        // Locks on the adapter while the list is replaced, converted and resorted, then redraws.
        initData();
        notifyDataSetChanged();
    }
}
