/*
 * Lists the saved remote-desktop host configurations for the record held in the static rcRecord
 * map, lets the user add, edit or delete them, and starts a session when a host row is tapped.
 * onStart rebuilds configList from SettingCache, decrypting each password into a copy, then binds
 * two lists: a one-row "add" list and, when entries exist, the host list backed by
 * RemoteRcConfDataAdapter. Add and edit open RdpRcConfDialog after setting its static fields,
 * while delete writes to the cache and calls updateList. rcRecord must be set before the fragment
 * starts, since each of these paths reads its "id".
 */
package com.garsadex.vpn.client.tablet.setting;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.vpn.client.rdp.RdpSessionListener;
import com.garsadex.vpn.client.service.resource.RdpResource;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.RdpProgressCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RdpRcConfListFragment extends Fragment implements AdapterView.OnItemClickListener, IConfigCallback {
	private static final String	TAG	=	"RdpRcConfListFragment";

	/**
	 * Set by the adapter's row button before modify or delete run; it is a decrypted copy from
	 * configList whose "id" holds the host's key in the cache.
	 */
	JSONObject			currentSelectRecord;
	ArrayList			configList;
	/**
	 * Static and shared with RdpRcConfDialog; its "id" value selects the desktop map in
	 * SettingCache.
	 */
	public static Map	rcRecord;

	RcNavActivity parentActivity;
	private ListView listView ;
	
	private RdpSessionListener mRdpCallback;

	private void initConfig() {
		configList = new ArrayList();

		SettingCache cache = SettingCache.getInstance();
		JSONObject conf = cache.getDesktopMap((String) rcRecord.get("id"));

		if (conf == null) {
			conf = new JSONObject();
		}

		Iterator<String> it = conf.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			try {
				JSONObject hostConf = conf.optJSONObject(key);
				// The toString round trip builds a new object, so the decrypted password and "id"
				// written below go to the copy and not to hostConf; an entry that throws
				// JSONException is left out of the list.
				JSONObject copy = new JSONObject(hostConf.toString());

				String pwd = AppUtils.decryptWithDefaultKey(copy.optString("pass"));
				copy.put("id", key);
				copy.put("pass", pwd);

				configList.add(copy);
			} catch (JSONException e) {
			}
		}
	}

	private void onAddConfig() {
		// At most 8 host configurations per desktop record.
		if (configList.size() >= 8) {
			parentActivity.errorAlert(parentActivity, R.string.rdp_account_max_tip);
			return;
		}

		RdpRcConfDialog.rcRecord = rcRecord;
		RdpRcConfDialog.operation = RdpRcConfDialog.RemoteRcOperation.remoteRcOperationInsert;
		// A null data source marks the dialog as an insert, unlike the edit path, which passes
		// currentSelectRecord.
		RdpRcConfDialog.dataSource = null;

		FragmentTransaction ft = this.getFragmentManager().beginTransaction();

		// Check if the diaglog box is already existed
		Fragment dialog = getFragmentManager().findFragmentByTag("remote_dialog");
		// Any dialog already shown under the same tag is removed in the same transaction, so only
		// one stays on screen.
		if (dialog != null) {
			ft.remove(dialog);
		}

		ft.addToBackStack(null);

		RdpRcConfDialog confDialog = new RdpRcConfDialog();
		confDialog.setRemoteRcConfListFragment(this);
		confDialog.configCallback = this;
		confDialog.show(ft, "remote_dialog");
	}

	final void onConfigButtonClick() {
		RdpRcConfDialog.rcRecord = rcRecord;
		RdpRcConfDialog.operation = RdpRcConfDialog.RemoteRcOperation.remoteRcOperationUpdate;
		RdpRcConfDialog.dataSource = currentSelectRecord;
		RdpRcConfDialog confDialog = new RdpRcConfDialog();
		confDialog.setRemoteRcConfListFragment(this);
		confDialog.configCallback = this;
		confDialog.show(this.getFragmentManager(), "remote_dialog");
	}

	final void onDeleteButtonClick() {
		SettingCache cache = SettingCache.getInstance();
		// Uses the "id" that initConfig copied from the cache key to find the entry to remove.
		cache.removeDesktopInfo((String) rcRecord.get("id"), (String) currentSelectRecord.opt("id"));
		cache.saveDesktop();

		updateList();
	}

	@Override
	public void configError(int code) {
		// The static fields on RdpRcConfDialog are not reset here, so the reopened dialog keeps
		// the last operation, rcRecord and data source.
		RdpRcConfDialog confDialog = new RdpRcConfDialog();
		confDialog.setRemoteRcConfListFragment(this);
		confDialog.configCallback = this;
		confDialog.show(this.getFragmentManager(), "remote_dialog");
	}

	protected void initUI() {

		ListView listView = (ListView) this.getView().findViewById(R.id.cell_title);
		String[] data = new String[1];

		data[0] = getString(R.string.add_device);
		ArrayAdapter arrayAdapter = new ArrayAdapter(parentActivity, R.layout.rdp_conf_item_add,
				R.id.rdp_conf_item_add_text, data);
		listView.setAdapter(arrayAdapter);

		listView.setOnItemClickListener(this);

		// The field listView, which updateList reads, is assigned only in this branch.
		if(configList.size() > 0 ){
			this.listView = (ListView) this.getView().findViewById(R.id.cell_groups);
			RemoteRcConfDataAdapter simpleDataSource = new RemoteRcConfDataAdapter(this,parentActivity, configList);
			this.listView.setAdapter(simpleDataSource);
			this.listView.setOnItemClickListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.appstream_conf_layout, container, false);

		parentActivity = (RcNavActivity) getActivity();

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3) {

		/*
		 * index indicates the item on列表 being clicked
		 */
		int id = adapterView.getId();
		// Both lists share this listener, so the id of the list that fired decides between adding
		// and launching.
		if (id == R.id.cell_title) {
			this.onAddConfig();
		} else {
			try {
				JSONObject hostConf = (JSONObject) adapterView.getItemAtPosition(index);

				// 启动
				RdpResource resource = new RdpResource();

				if (mRdpCallback == null) {
					mRdpCallback = new RdpProgressCallback(getActivity());
				}
				resource.setListener(mRdpCallback);

				SettingCache cache = SettingCache.getInstance();

				String desktopName = (String) rcRecord.get("id");

				JSONObject hostConfMap = cache.getDesktopMap(desktopName);

				String key = hostConf.optString("id");
				// Reads a fresh copy from the cache rather than the list entry, so the stored
				// password stays in its cached form.
				JSONObject clickedHost = new JSONObject(hostConfMap.opt(key).toString());
				String hostName = cache.getDefaultHostName(desktopName);

				// 将此条记录设置为默认
				JSONObject oldDefaultHost = null;

				// Makes the tapped host the default only while the session opens. For example, if
				// B is the default and A is tapped, A is true and B false during open, and
				// afterwards A is set back to false and B to true.
				if (hostName != null) {
					oldDefaultHost = new JSONObject(hostConfMap.opt(hostName).toString());
					oldDefaultHost.put("defaultHost", false);

					cache.putDesktopInfo(desktopName, hostName, oldDefaultHost);
				}

				clickedHost.put("defaultHost", true);

				cache.putDesktopInfo(desktopName, key, clickedHost);

				// 启动远程桌面
				resource.open(parentActivity, rcRecord);

				// 还原数据
				clickedHost.put("defaultHost", false);

				cache.putDesktopInfo(desktopName, key, clickedHost);

				if (hostName != null) {
					oldDefaultHost.put("defaultHost", true);

					cache.putDesktopInfo(desktopName, hostName, oldDefaultHost);
				}

			} catch (JSONException e) {

			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		initConfig();
		this.initUI();
	}

	/**
	 * Rebuilds configList from the cache and gives the new list to the existing adapter, then
	 * redraws it.
	 */
	protected void updateList() {
		initConfig();

		RemoteRcConfDataAdapter adapter = (RemoteRcConfDataAdapter) this.listView.getAdapter();
		adapter.setData(configList);
		adapter.notifyDataSetChanged();
	}

}
