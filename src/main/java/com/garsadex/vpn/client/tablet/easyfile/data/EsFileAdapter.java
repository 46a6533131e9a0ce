/*
 * Backs a file list view with ESFile rows and tracks a multi-selection over them. getView builds
 * or reuses each row and fills it according to the show flags. The detail line shows either the
 * parent folder (during a root search) or size and modify time. A status icon appears when
 * SettingCache lists a matching transfer. Selection lives in two parallel lists, positions and
 * ESFile objects; the checkbox listener, setSelectItem, SelectAll and cleanAll change them and
 * report counts to the RefreshListener. setListItems adopts the caller's list and copies it into a
 * snapshot that useCache can later restore.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.Context;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.easyfile.EsBaseFileFragment;

import java.util.ArrayList;
import java.util.Collections;

public class EsFileAdapter extends BaseAdapter {
    /**
     * Rows are drawn from this list; setListItems stores the caller's list itself, so later
     * changes made through that reference show up here.
     */
    ArrayList<ESFile> mItems = new ArrayList<ESFile>();
    /**
     * Snapshot filled by setListItems or setCache and copied back into mItems by useCache.
     */
    private ArrayList<ESFile> mTemCache = new ArrayList<ESFile>();
    EsBaseFileFragment mActivity = null;
    private Context mContext = null;
    private LayoutInflater mLayoutInflater;
    RefreshListener mListener;
    /**
     * Indexes into mItems, kept in step with mSelectPath, so they only match the right files while
     * mItems keeps its order.
     */
    ArrayList<Integer> mSelectItem = new ArrayList<Integer>();
    /**
     * Removals use ArrayList.remove(Object), so they rely on ESFile.equals to find the entry.
     */
    ArrayList<ESFile> mSelectPath = new ArrayList<ESFile>();
    protected boolean isShowArrow = true;
    /**
     * When true, getView hides every row view it returns.
     */
    protected boolean isShowNoneItem = false;
    protected boolean isShowSelect = false;

    /**
     * Cached child views of one row, stored as the row's tag so recycled rows skip the
     * findViewById lookups.
     */
    class HoldView {
        ImageView fileArrow;
        TextView  fileDetail;
        ImageView fileIcon;
        TextView  fileName;
        CheckBox  fileSelect;
        ImageView fileStatue;
    }

    public EsFileAdapter(EsBaseFileFragment activity) {
        super();
        mActivity = activity;
        mContext = activity.getActivity();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    /**
     * Unlike cleanSelect, this also redraws the list and reports zero selected items to the
     * listener.
     */
    public void cleanAll() {
        mSelectPath.clear();
        mSelectItem.clear();
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.refreshView(mSelectItem.size(), mItems.size());
        }
    }

    public void cleanSelect() {
        mSelectPath.clear();
        mSelectItem.clear();
    }

    /**
     * Returns the live snapshot list, not a copy.
     */
    public ArrayList getCache() {
        return mTemCache;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ArrayList<ESFile> getListItems() {
        return mItems;
    }

    public ArrayList<Integer> getSelectItem() {
        return mSelectItem;
    }

    public ArrayList<ESFile> getSelectPath() {
        return mSelectPath;
    }

    public boolean getShowArrow() {
        return isShowArrow;
    }

    public boolean getShowNoneItem() {
        return isShowNoneItem;
    }

    public boolean getShowSelect() {
        return isShowSelect;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HoldView holdView;
        View view;
        if (convertView == null) {
            holdView = new HoldView();
            // A new row is inflated without a parent, and its child views are looked up once and
            // kept in the holder.
            view = mLayoutInflater.inflate(2131296283, null);
            holdView.fileIcon = (ImageView)view.findViewById(R.id.easyfile_list_file_icon);
            holdView.fileName = (TextView)view.findViewById(R.id.easyfile_list_file_name);
            holdView.fileSelect = (CheckBox)view.findViewById(R.id.easyfile_list_select);
            holdView.fileArrow = (ImageView)view.findViewById(R.id.easyfile_list_arrow);
            holdView.fileDetail = (TextView)view.findViewById(R.id.easyfile_list_details);
            holdView.fileStatue = (ImageView)view.findViewById(R.id.easyfile_statue);
            view.setTag(holdView);
        } else {
            holdView = (HoldView)convertView.getTag();
            view = convertView;
        }
        if (isShowSelect) {
            holdView.fileSelect.setVisibility(View.VISIBLE);
        } else {
            holdView.fileSelect.setVisibility(View.GONE);
        }

        // The arrow appears only for non-directories, matching setOnListener, which gives it a
        // click handler only for them.
        if (isShowArrow && !mItems.get(position).isDirectory()) {
            holdView.fileArrow.setVisibility(View.VISIBLE);
            holdView.fileArrow.setImageResource(2131099761);
        } else {
            holdView.fileArrow.setVisibility(View.GONE);
        }

        // In a root search, show the parent folder of each result instead of size and time
        if (mActivity.isRootSearch() && mActivity.getStatue() < 3) {
            holdView.fileDetail.setVisibility(View.VISIBLE);
            holdView.fileDetail.setSingleLine(true);
            holdView.fileDetail.setEllipsize(TruncateAt.MIDDLE);
            String tempPath = mItems.get(position).getPath();
            // Example: "/a/b/c.txt" gives index 4 and shows "/a/b"; the index > 0 check leaves
            // "/c.txt" (index 0) and slash-free paths unchanged.
            int index = tempPath.lastIndexOf("/");

            if (index > 0) {
                tempPath = tempPath.substring(0, index);
            }
            holdView.fileDetail.setText(mContext.getString(2131493128)
                    + ESCommon.getInstance().displayPathFromAbsolutePath(mContext, tempPath,
                            2131493059, 2131493060,
                            2131493061));
        } else {
            if (mItems.get(position).isDirectory()) {
                holdView.fileDetail.setVisibility(View.GONE);
            } else {
                holdView.fileDetail.setSingleLine(true);
                holdView.fileDetail.setEllipsize(TruncateAt.END);
                holdView.fileDetail.setVisibility(View.VISIBLE);
                // Non-directory rows show the converted size followed by the formatted modify
                // time.
                holdView.fileDetail.setText(mContext.getString(2131493010)
                        + EsUtil.convertUnit(mContext, mItems.get(position).getSize())
                        + " "
                        + mContext.getString(2131493011)
                        + EsUtil.formatModifyTime(mContext, mItems.get(position).getModifyTime()));
            }
        }

        setOnListener(holdView.fileArrow, position);

        // The listener is detached before restoring the checked state so a recycled row's
        // setChecked does not change the selection.
        holdView.fileSelect.setOnCheckedChangeListener(null);
        if (mSelectItem.contains(position)) {
            holdView.fileSelect.setChecked(true);
        } else {
            holdView.fileSelect.setChecked(false);
        }
        // The listener reads the position back from the tag, which is rewritten on every bind of a
        // reused row.
        holdView.fileSelect.setTag(Integer.valueOf(position));
        holdView.fileSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int index = (Integer)buttonView.getTag();
                if (isChecked) {
                    mSelectPath.add(mItems.get(index));
                    mSelectItem.add(index);
                } else {
                    mSelectPath.remove(mItems.get(index));
                    mSelectItem.remove(Integer.valueOf(index));
                }
                mListener.refreshView(mSelectItem.size(), mItems.size());
            }
        });

        int iconRes = EsUtil.getIcon(mContext, mItems.get(position).getImageName());
        holdView.fileIcon.setImageResource(iconRes);
        holdView.fileName.setText(mItems.get(position).getName());

        // The transfer list is read again for every row that is bound.
        ArrayList<ESFile> files = SettingCache.getInstance().getTransferInfos();

        // Reset first because a recycled row may still carry the icon of its previous item.
        holdView.fileStatue.setVisibility(View.GONE);

        // Mark the item if it has a running transfer task
        if (files != null) {
            for (int j = 0; j < files.size(); j++) {
                ESFile esFileTemp = files.get(j);
                // A transfer matches only when the item path starts with "/__local" or "/__cloud"
                // and equals the transfer's path; a match with status 1 shows the prefix-specific
                // icon and stops the loop, and any other case moves on to the next transfer.
                if (mItems.get(position).getPath().startsWith("/__local")
                        && mItems.get(position).getPath().equals(esFileTemp.getPath())) {
                    if (esFileTemp.getEsTransferTask().getStatus() == 1) {
                        holdView.fileStatue.setVisibility(View.VISIBLE);
                        holdView.fileStatue.setImageResource(2131099794);
                    } else {
                        continue;
                    }
                } else if (mItems.get(position).getPath().startsWith("/__cloud")
                        && mItems.get(position).getPath().equals(esFileTemp.getPath())) {
                    if (esFileTemp.getEsTransferTask().getStatus() == 1) {
                        holdView.fileStatue.setVisibility(View.VISIBLE);
                        holdView.fileStatue.setImageResource(2131099792);
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
                // Reached only after an icon has been shown.
                break;
            }
        }

        if (isShowNoneItem) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public boolean isSelectable(int position) {
        return true;
    }

    /**
     * Drops rows whose path equals a selected directory; selected files stay, and neither the
     * selection lists nor the view are updated here.
     */
    public void removeSelectItem() {
        for (int i = 0; i < mSelectPath.size(); i++) {
            for (int j = 0; j < mItems.size(); j++) {
                if (mSelectPath.get(i).isDirectory()
                        && mSelectPath.get(i).getPath().equals(mItems.get(j).getPath())) {
                    mItems.remove(j);
                }
            }
        }
    }

    /**
     * Replaces only the snapshot and leaves mItems alone; null is ignored.
     */
    public void setCache(ArrayList list) {
        if (list == null) {
            return;
        }
        mTemCache.clear();
        mTemCache.addAll(list);
    }

    private void setOnListener(View v, final int position) {
        v.setTag(Integer.valueOf(position));
        // Directories get a null listener, which also clears any handler left on a recycled row.
        v.setOnClickListener(mItems.get(position).isDirectory() ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer)v.getTag();
                ESFile esFile = mItems.get(index);
                if (esFile != null) {
                    mActivity.showToolView(v, esFile);
                }
            }
        });
    }

    /**
     * Null is ignored and keeps the current list; this does not call notifyDataSetChanged.
     */
    public void setListItems(ArrayList items) {
        if (items == null) {
            return;
        }
        mTemCache.clear();
        mItems = items;
        mTemCache.addAll(mItems);
    }

    public void setListener(RefreshListener listener) {
        mListener = listener;
    }

    /**
     * Toggles one position: if it is already selected, the position and its file are removed,
     * otherwise both are added; then the list redraws and the listener gets the new counts.
     */
    public void setSelectItem(int position) {
        if (mSelectItem.contains(position)) {
            mSelectPath.remove(mItems.get(position));
            mSelectItem.remove(Integer.valueOf(position));
        } else {
            mSelectPath.add(mItems.get(position));
            mSelectItem.add(Integer.valueOf(position));
        }
        notifyDataSetChanged();
        mListener.refreshView(mSelectItem.size(), mItems.size());

    }

    public void setShowArrow(boolean isshowarrow) {
        isShowArrow = isshowarrow;
    }

    public void setShowNoneItem(boolean isshownoneitem) {
        isShowNoneItem = isshownoneitem;
    }

    public void setShowSelect(boolean isselect) {
        isShowSelect = isselect;
    }

    /**
     * Replaces the selection with every position from 0 to size-1; on an empty list the selection
     * is left as it was, but the listener is still told the counts.
     */
    public void SelectAll() {
        if (mItems.size() > 0) {
            mSelectPath.clear();
            mSelectItem.clear();
            for (int i = 0; i < mItems.size(); i++) {
                mSelectPath.add(mItems.get(i));
                mSelectItem.add(i);
            }
            notifyDataSetChanged();
        }
        if (mListener != null) {
            mListener.refreshView(mSelectItem.size(), mItems.size());
        }
    }

    public void updateAdapter() {
        // Sorts by ESFile's natural order; indexes in mSelectItem are not remapped.
        Collections.sort(mItems);
        notifyDataSetChanged();
    }

    public void useCache() {
        // Restores the snapshot into the current list object without notifying, so the caller must
        // redraw.
        mItems.clear();
        mItems.addAll(mTemCache);
    }
}
