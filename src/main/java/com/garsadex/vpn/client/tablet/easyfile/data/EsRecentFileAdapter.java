/*
 * Shows a list of recently used files; each row has the file's icon, its name, its parent folder
 * location and an arrow that opens the fragment's tool view for that file. The fragment supplies
 * the list through setListItems, which sorts it newest first by modification time, and
 * updateAdapter redraws the list afterwards.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.easyfile.EsRecentFileFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EsRecentFileAdapter extends BaseAdapter 
{
    private Context mContext = null;
    private LayoutInflater mLayoutInflater = null;

    /**
     * Starts empty so getCount returns 0 until setListItems supplies a list.
     */
    ArrayList mItems = new ArrayList();
    EsRecentFileFragment mActivity = null;
    private ItemsSort mItemSort = null;

    /**
     * Row view holder kept as the row's tag so recycled rows reuse their looked-up views.
     */
    class HoldView
    {
       ImageView fileIcon; //文件图标
       TextView fileName;         //文件名
       ImageView fileArrow;       //向右箭头
       TextView fileDetail;       //文件路径
    }

    public EsRecentFileAdapter(EsRecentFileFragment activity) 
    {
        mContext = activity.getActivity();
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(mContext);
        mItemSort = new ItemsSort();
    }
    
    public boolean areAllItemsSelectable()
    {
        return false;
    }

    private void setOnListener(View view, int position)
    {
        // The arrow's own tag holds the current position, so the click handler opens the tool view
        // for the file that the row shows now.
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

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Object getItem(int index)
    {
        // Returns the position itself as a boxed Integer, not the ESFile; file data comes from
        // getListItems.
        return index;
    }

    @Override
    public long getItemId(int index)
    {
        return index;
    }
    
    //获取所有适配器项的数据源数据
    public ArrayList getListItems()
    {
        return mItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        HoldView holder = null;

        if (null == view)
        {
            holder = new HoldView();
            view = mLayoutInflater.inflate(R.layout.easyfeiledisplaylistitem, null);
            holder.fileIcon = (ImageView)view.findViewById(R.id.eefileIcon);
            holder.fileName = (TextView)view.findViewById(R.id.file_name);
            holder.fileArrow = (ImageView)view.findViewById(R.id.posattention);
            holder.fileDetail = (TextView)view.findViewById(R.id.efilepathtext);
            view.setTag(holder);
        }
        else
        {
            holder = (HoldView)view.getTag();
        }
        
        //设置文件详情
        String path = ((ESFile)mItems.get(position)).getPath();
        // Cuts the file name off to get the parent folder; a slash at index 0, as in "/c.txt",
        // leaves the path unchanged.
        int index = path.lastIndexOf("/");
        if (index > 0)
        {
            path = path.substring(0, index);
        }
        
        // Visibility and image are set again on every bind, because recycled rows are reused.
        holder.fileArrow.setVisibility(View.VISIBLE);
        holder.fileArrow.setImageResource(R.drawable.down);
        String filePath = mContext.getString(R.string.location) +
                ESCommon.getInstance().displayPathFromAbsolutePath(mContext, 
                        path, R.string.es_file_root, R.string.es_user_personal_net_dir,R.string.es_user_public_net_dir);
        holder.fileDetail.setText(filePath);
        setOnListener(holder.fileArrow,position);    //每个适配器项添加点击事件
        holder.fileIcon.setImageResource(EsUtil.getIcon(mContext, ((ESFile)mItems.get(position)).getImageName()));
        holder.fileName.setText(((ESFile)mItems.get(position)).getName());

        return view;
    }

    //按修改时间从大到小排序
    class ItemsSort implements Comparator<ESFile>
    {   
        /**
         * Sorts in descending order of modification time, so a file modified at 200 comes before
         * one modified at 100.
         */
        public int compare(ESFile esFile0, ESFile esFile1)
        {
            if (esFile0.getModifyTime() > esFile1.getModifyTime())
            {
                return -1;
            }
            else if (esFile0.getModifyTime() < esFile1.getModifyTime())
            {
                return 1;
            }
            else
            {
                return 0;
            }        
        }
    } 
 
    /**
     * Keeps the given list object itself and sorts it in place, but only when it holds more than
     * one item; it does not notify the list view, so updateAdapter has to follow.
     */
    public void setListItems(ArrayList list)
    {
        synchronized(this)
        {
            mItems = list;
            if (null != mItems && mItems.size() > 1)
            {
                Collections.sort(mItems, mItemSort);
            }
        }
    }
    
    public void updateAdapter()
    {
        notifyDataSetChanged();
    }   
}
