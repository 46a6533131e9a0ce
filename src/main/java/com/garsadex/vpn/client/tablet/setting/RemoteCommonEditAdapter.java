package com.garsadex.vpn.client.tablet.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.R;

import java.util.List;
import java.util.Map;

/**
 * The rows of the remote desktop options: each its name, and for an on/off option a check box showing its
 * setting (the rows with a choice open a dialog instead).
 */
class RemoteCommonEditAdapter extends BaseAdapter {
	/** The on/off setting of each row tag (RdpComSettingFragment's TAG_*); the others have none. */
	private static final String[] KEYS = {null, null, null, "settings.rdpReconnect", "settings.rdpAutoShowKeyBoard", null, null,
			"settings.rdpSmoothFont", "settings.rdpDragWindow", "settings.rdpAnimation", "settings.rdpTheming",
			"settings.rdpAutoRotate", "settings.rdpSndPlay", "settings.rdpSndRecord", "settings.openRDP"};

	private final LayoutInflater mInflater;
	private final List<Map<String, Object>> mRows;

	RemoteCommonEditAdapter(Context context, List<Map<String, Object>> rows) {
		mInflater = LayoutInflater.from(context);
		mRows = rows;
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.remote_config_item, parent, false);
		Map<String, Object> row = mRows.get(position);
		((TextView) view.findViewById(R.id.item_text)).setText((String) row.get("name"));
		String key = KEYS[(Integer) row.get("tag")];
		CheckBox check = (CheckBox) view.findViewById(R.id.ivCheckBox);
		check.setVisibility(key == null ? View.GONE : View.VISIBLE);
		if (key != null) {
			check.setChecked(SettingCache.getInstance().getBoolean(key, key.equals("settings.rdpSndPlay")));
		}
		return view;
	}
}
