/*
 * Adapter that draws each host configuration as a row showing its name, its address and a menu
 * button. The address gets a "default" suffix when the record is the default host. The button
 * stores the row's record in the fragment's currentSelectRecord, then offers modify or delete,
 * which call back into the fragment.
 */
package com.garsadex.vpn.client.tablet.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.R;

import java.util.ArrayList;

import org.json.JSONObject;

class RemoteRcConfDataAdapter extends BaseAdapter {
	final RdpRcConfListFragment	fragment;
	private Context				mContext;
	ArrayList					data;

	public RemoteRcConfDataAdapter(RdpRcConfListFragment fragment, Context context, ArrayList data){

		this.fragment = fragment;
		mContext = context;

		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int id) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(mContext);
		// A new row is inflated on each call; the recycled view argument is not reused.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.rdp_conf_item, parent, false);
		JSONObject item = (JSONObject) data.get(position);

		/*
		 * 获取title文本值
		 */
		TextView hostName = (TextView) layout.findViewById(R.id.desktop_ip);
		// The desktop_ip view shows the "hostName" value, and the rdp_conf_item_title view shows
		// the "host" address.
		TextView hostIP = (TextView) layout.findViewById(R.id.rdp_conf_item_title);
		ImageButton imgBtn = (ImageButton) layout.findViewById(R.id.icon);

		String hostNameStr = item.optString("hostName");
		String ip = item.optString("host");

		// 设置主机名称和IP
		hostName.setText(hostNameStr);

		// 如果是默认主机，需要显示(默认)
		Boolean isDefaultHost = item.optBoolean("defaultHost");
		if (isDefaultHost) {
			hostIP.setText(String.format("%s(%s)", ip, fragment.getString(R.string.appstream_account_default)));
		} else {
			hostIP.setText(ip);
		}

		// The row position travels in the tag and is read back on click to pick the record from
		// the list held at that moment.
		imgBtn.setTag(Integer.valueOf(position));

		/*
		 * 设置右侧按钮可点击，点中之后，显示一个pop项
		 */
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int index = (Integer)v.getTag();
				fragment.currentSelectRecord = (JSONObject) data.get(index);

				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.parentActivity);
				String[] titles = new String[] { fragment.parentActivity.getString(R.string.modify),
						fragment.parentActivity.getString(R.string.delete) };
				builder.setTitle(R.string.choice_operation);

				builder.setItems(titles, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Item 0 is modify; any other choice deletes.
						if (which == 0) {
							fragment.onConfigButtonClick();
						} else {
							fragment.onDeleteButtonClick();
						}
					}
				});

				builder.create().show();
			}
		});

		return layout;
	}

	/**
	 * Only swaps the list reference; the caller must call notifyDataSetChanged for the rows to
	 * redraw.
	 */
	public void setData(ArrayList data) {
		this.data = data;
	}
}
