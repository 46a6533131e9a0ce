/*
 * Adapts the list of AppDownloadInfo items to rows showing icon, title, note, version with size, a
 * progress percentage, and an action button whose caption and background follow the item's install
 * state. A button click is turned back into its row position through the button's tag and passed
 * to the OnActionButtonClickListener. Icons come from AppIconLoader, whose cache updates redraw
 * the whole list, while updateProgress rewrites one visible row's percentage directly.
 */
package com.garsadex.vpn.client.tablet.appstore;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.appstore.AppDownloadInfo;
import com.garsadex.vpn.client.service.appstore.AppIconLoader;
import com.garsadex.vpn.client.service.appstore.IconCacheListener;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.List;

public class AppsListAdapter extends BaseAdapter implements View.OnClickListener, IconCacheListener  {
    private static final String TAG = "AppStore.AppsListAdapter";

    /**
     * Keyed by install state: 0, 4 and 6 share the install caption and background, 3 shows
     * downloading, 2 shows update and 1 shows launch.
     */
    private final static SparseIntArray mCaptions = new SparseIntArray();
    private final static SparseIntArray mBackgrounds = new SparseIntArray();

    private Context mContext = null;
    /**
     * The caller's list is kept, not copied, and read on every call, so changes to it appear after
     * notifyDataSetChanged; a null list counts as empty.
     */
    private List mData = null;
    private OnActionButtonClickListener mListener = null;
    private AppIconLoader mIconCache = null;
    private ListView mListView = null;

    // button caption and background per install state
    static {
        mCaptions.put(0, R.string.app_action_install);
        mCaptions.put(3, R.string.app_action_downloading);
        mCaptions.put(2, R.string.app_action_update);
        mCaptions.put(1, R.string.app_action_launch);
        mCaptions.put(4, R.string.app_action_install);
        mCaptions.put(6, R.string.app_action_install);

        mBackgrounds.put(0, R.drawable.btn_appinstall);
        mBackgrounds.put(3, R.drawable.btn_appinstall);
        mBackgrounds.put(2, R.drawable.btn_appupdate);
        mBackgrounds.put(1, R.drawable.btn_applaunch);
        mBackgrounds.put(4, R.drawable.btn_appinstall);
        mBackgrounds.put(6, R.drawable.btn_appinstall);
    }

    public AppsListAdapter(Context context, List list) {

        mContext = context;
        mIconCache = new AppIconLoader(context, context.getResources()
                .getDrawable(R.drawable.icon_default));
        mIconCache.setListener(this);

        mData = list;
    }

    /**
     * Stops pending icon loads; the fragment calls this on logout.
     */
    public void cancel() {
        if (null != mIconCache) {
            mIconCache.cancelAll();
        }
    }

    @Override
    public int getCount() {
        if (null != mData) {
            return mData.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (null != mData
                && position >= 0
                && position < mData.size()) {
            return mData.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layout = null;
        Button actionButton = null;
        if (convertView == null) {
            layout = LayoutInflater.from(mContext).inflate(
                    R.layout.list_with_action_button, parent, false);
            actionButton = (Button) layout.findViewById(R.id.btn_install);
            actionButton.setOnClickListener(this);
        } else {
            layout = convertView;
        }

        ImageView appIcon = (ImageView) layout.findViewById(R.id.img_appicon);
        TextView appName = (TextView) layout.findViewById(R.id.app_name);
        TextView appVersion = (TextView) layout.findViewById(R.id.app_path);
        TextView appStatus = (TextView) layout.findViewById(R.id.app_status);
        TextView appProgress = (TextView) layout.findViewById(R.id.download_progress);

        if (actionButton == null) {
            actionButton = (Button) layout.findViewById(R.id.btn_install);
        }
        final AppDownloadInfo item = (AppDownloadInfo) mData.get(position);

        // The icon key includes the version, so a new version loads its own icon instead of
        // reusing the old one.
        String filePath = item.getPackageName() + "_" + item.getVersion();
        Drawable bitmap = mIconCache.loadIcon(filePath, item.getIconUrl());
        appIcon.setImageDrawable(bitmap);
        appName.setText(item.getTitle());
        appStatus.setText(item.getNote());
        appVersion.setText(mContext.getString(R.string.app_store_version) + item.getVersionName() + "(" + item.getSizeText() + ")");
        // The cast truncates; for example, progress 0.257 shows as 25%.
        appProgress.setText((int)(100 * item.getProgress()) + "%");
        // progress is only shown while downloading
        appProgress.setVisibility(item.getInstallState() == 3 ? View.VISIBLE : View.INVISIBLE);

        actionButton.setBackgroundResource(mBackgrounds.get(item
                .getInstallState()));

        actionButton.setText(mCaptions.get(item.getInstallState()));

        actionButton.setTag(Integer.valueOf(position));

        return layout;
    }

    @Override
    public void onCacheUpdate(String icon) {
        Log.debug(TAG, "IconCache Update");
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The tag was set to the row position in getView.
        int pos = (Integer) v.getTag();
        if (null != mListener) {
            mListener.onClick(pos);
        }
    }

    public void setListView(ListView list) {
        mListView = list;
    }

    public void setOnActionButtonClickListener(OnActionButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * Updates one row's percentage without rebuilding the list. Items are matched by identity, and
     * rows outside the visible range are skipped, because getView draws the current value when
     * they scroll in.
     */
    public void updateProgress(AppDownloadInfo item) {
        if (null == mData || null == mListView) {
            return;
        }
        for (int i = 0; i < mData.size(); i++) {
            if (item == mData.get(i)) {
                int first = mListView.getFirstVisiblePosition();
                int last = mListView.getLastVisiblePosition();
                if (i < first || i > last) {
                    return;
                }
                // Child views are indexed from the first visible row; for example, with the first
                // visible row at 5 and the item at 7, this takes child 2.
                View view = mListView.getChildAt(i - first);
                if (null == view) {
                    return;
                }

                TextView progress = (TextView) view.findViewById(R.id.download_progress);
                if (null != progress) {
                    progress.setText((int) (100 * item.getProgress()) + "%");
                }
                break;
            }
        }
    }

    public interface OnActionButtonClickListener {
        public void onClick(int pos);
    }
}
