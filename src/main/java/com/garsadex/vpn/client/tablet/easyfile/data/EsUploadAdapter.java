/*
 * List adapter that draws ESFile entries as rows with an icon, a name and, for files only, a size
 * and modification-time line; the checkbox and arrow are hidden on every row. setListItems keeps
 * the caller's list itself, so the rows follow that list's contents whenever the list view asks
 * for them again. The cache list is separate: setCache copies entries into it, getCache returns
 * it, and getView never reads it.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.tablet.R;

import java.util.ArrayList;

public class EsUploadAdapter extends BaseAdapter {

	private ArrayList mItems = new ArrayList();
	private ArrayList mTemCache = new ArrayList();
	private LayoutInflater mLayoutInflater;
	private Context mContext = null;

	public EsUploadAdapter(Context context) {

		super();
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(this.mContext);
	}

	public ArrayList getCache() {
		return this.mTemCache;
	}

	@Override
	public int getCount() {
		return this.mItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		return this.mItems.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position is the id, so an entry's id changes when entries before it are added or
		// removed.
		return arg0;
	}

	public ArrayList getListItems() {
		return this.mItems;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		HoldView holder;

		// With no recycled row, a new one is inflated and its child views are looked up once and
		// stored as the tag; recycled rows reuse that holder instead of searching again.
		if (null == convertView) {

			holder = new HoldView();
			convertView = this.mLayoutInflater.inflate(
					2131296283, null);

			holder.fileIcon = (ImageView) convertView
					.findViewById(R.id.img_file);
			holder.fileName = (TextView) convertView
					.findViewById(R.id.txt_file_name);
			holder.fileSelect = (CheckBox) convertView
					.findViewById(R.id.chk_select);

			// 向右显示的箭头,进入下一级目录
			holder.fileArrow = (ImageView) convertView
					.findViewById(R.id.img_arrow);
			holder.fileDetail = (TextView) convertView
					.findViewById(R.id.txt_editText);
			convertView.setTag(holder);
		} else {

			holder = (HoldView) convertView.getTag();
		}

		holder.fileSelect.setVisibility(View.GONE);
		holder.fileArrow.setVisibility(View.GONE);
		// Every bind sets this line's visibility, since a recycled row may carry a file row's
		// detail into a directory row.
		if (((ESFile) this.mItems.get(position)).isDirectory()) {

			holder.fileDetail.setVisibility(View.GONE);
		} else {

			holder.fileDetail.setVisibility(View.VISIBLE);
			holder.fileDetail.setText(this.mContext
					.getString(2131493010)
					+ EsUtil.convertUnit(this.mContext, ((ESFile) this.mItems
							.get(position)).getSize())
					+ " "
					+ this.mContext
							.getString(2131493011)
					+ EsUtil.formatModifyTime(this.mContext, ((ESFile) this.mItems
							.get(position)).getModifyTime()));
		}
		holder.fileIcon.setImageResource(EsUtil.getIcon(this.mContext,
				((ESFile) this.mItems.get(position)).getImageName()));
		holder.fileName
				.setText(((ESFile) this.mItems.get(position)).getName());
		return convertView;
	}

	public void setCache(ArrayList cache) {

		// Null leaves the old cache unchanged; otherwise the contents are replaced, not merged.
		if (null == cache) {
			return;
		}
		this.mTemCache.clear();
		this.mTemCache.addAll(cache);
		return;
	}

	public void setListItems(ArrayList data) {
		// Null is ignored; otherwise the list is held without a copy and observers are not
		// notified.
		if (null == data) {
			return;
		}
		this.mItems = data;

		return;
	}

	private class HoldView {

		ImageView fileIcon;
		TextView fileName;
		CheckBox fileSelect;
		ImageView fileArrow;
		TextView fileDetail;

		HoldView() {
		}
	}
}
