/*
 * Shows ESFolder entries as navigation rows with each folder's name, a count badge when its number
 * is positive, and a darker background on the row at selectIndex. setList swaps in a new list and
 * redraws, while setSelectIndex only stores the index, so the highlight moves on the next redraw.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.easyfile.ESFolder;
import com.garsadex.vpn.client.tablet.R;

import java.util.ArrayList;

public class EsFileManagerAdapter extends BaseAdapter {
    /**
     * A raw list whose elements getView casts to ESFolder.
     */
    private ArrayList mClassList = null;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts at 1, so the second row is highlighted until setSelectIndex is called.
     */
    private int selectIndex = 1;

    class HoldView {
        private ImageView icon;
        TextView          title;
        Button            transferNum;
    }

    public EsFileManagerAdapter(Context context, ArrayList dataList) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mClassList = dataList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mClassList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HoldView holdView;
        View view;
        if (convertView == null) {
            holdView = new HoldView();
            view = this.mLayoutInflater.inflate(2131296293, null);
            holdView.title = (TextView)view.findViewById(R.id.easyfile_phone_nav_view);
            holdView.transferNum = (Button)view.findViewById(R.id.transfer_num);
            view.setTag(holdView);
        } else {
            holdView = (HoldView)convertView.getTag();
            view = convertView;
        }

        // The badge shows the count as text and is hidden for zero or negative values.
        if (((ESFolder)mClassList.get(position)).getNum() > 0) {
            holdView.transferNum.setVisibility(View.VISIBLE);
            holdView.transferNum.setText(((ESFolder)mClassList.get(position)).getNum() + "");
        } else {
            holdView.transferNum.setVisibility(View.GONE);
        }

        holdView.title.setText(((ESFolder)mClassList.get(position)).getName());

        if (selectIndex == position) {
            // Semi-transparent black (alpha 0x3f) marks the selected row; other rows are set to 0,
            // which is fully transparent, clearing any highlight a recycled view carried.
            view.setBackgroundColor(0x3f000000);
        } else {
            view.setBackgroundColor(0);
        }

        return view;
    }

    public void setList(ArrayList items) {
        if (items == null) {
            return;
        }
        mClassList = items;
        notifyDataSetChanged();
    }

    public void setSelectIndex(int i) {
        selectIndex = i;
    }

}
