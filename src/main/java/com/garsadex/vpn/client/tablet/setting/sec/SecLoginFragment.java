/*
 * Shows the user's most recent web login details as title and value rows in a list. On each start
 * it creates the adapter and a fresh info holder, starts a background request to the server's
 * history login page, and then fills the rows from locally stored configuration values.
 * onPostExecute runs later on the main thread, so the local values appear first and a parsed
 * server reply overwrites the same holder. The adapter shares mInfoList by reference, so every
 * refresh clears and refills that one list in place.
 */
package com.garsadex.vpn.client.tablet.setting.sec;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.xml.XmlParser;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.setting.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecLoginFragment extends BaseFragment {
	private static final String TAG = "SecLoginFragment";
	Context mContext = null;
	// 展示登录信息列表的adapter
	private SecInfoAdapter mSecInfoAdapter;
	// 保存账号安全界面上需要展示的信息
	private List mInfoList = new ArrayList();

	// 保存网页历史安全登录信息
	private WebSecLoginInfo mWebSecLoginInfo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sec_login_fragment, container,
				false);
		mContext = getActivity();
		return view;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// init must run first because refreshDate and setData both use the adapter and info holder
		// it creates, and it recreates them on every start.
		init();
		refreshDate();
		setData();
	}

	private void init() {
		ListView lv = (ListView) getActivity().findViewById(R.id.sec_info_list);
		mSecInfoAdapter = new SecInfoAdapter(mContext, mInfoList);
		lv.setAdapter(mSecInfoAdapter);
		mWebSecLoginInfo = new WebSecLoginInfo();
	}

	/**
	 * 解析服务器返回的历史登录信息，读取 WebSecLogin 节点中的各项安全登录信息
	 * 
	 * @param xmlStr 服务器返回的历史登录信息
	 */
	final void parseSecInfo(String xmlStr) {
		Map<String, Object> allAuthInfo = XmlParser.parse2(xmlStr);
		if (allAuthInfo == null) {
			return;
		}
		Object webSecLoginInfo = allAuthInfo.get("WebSecLogin");
		if (webSecLoginInfo == null) {
			return;
		}
		// A WebSecLogin node that parsed to something other than a map is ignored, and the rows
		// already shown stay unchanged.
		if (webSecLoginInfo instanceof Map) {
			Map<String, String> secLoginMap = (Map<String, String>) webSecLoginInfo;
			String LastLoginRes = secLoginMap.get("LastLoginRes");
			String LastLoginTime = secLoginMap.get("LastLoginTime");
			String LastLoginType = secLoginMap.get("LastLoginType");
			String LastOsType = secLoginMap.get("LastOsType");
			String LastLoginIp = secLoginMap.get("LastLoginIp");
			String LastLoginFails = secLoginMap.get("LastLoginFails");
			String LastLoginSuccTime = secLoginMap.get("LastLoginSuccTime");
			// 显示到安全设置界面上
			mWebSecLoginInfo.setLastLoginRes(LastLoginRes)
					.setLastLoginTime(LastLoginTime)
					.setLastLoginType(LastLoginType)
					.setLastOSType(LastOsType).setLastLoginIp(LastLoginIp)
					.setLastLoginFails(LastLoginFails)
					.setLastLoginSuccTime(LastLoginSuccTime);

			// updateSecInfo rebuilds the rows; the adapter must then be told the data changed,
			// because this runs after the list is already bound.
			updateSecInfo();
			mSecInfoAdapter.notifyDataSetChanged();
		}
	}

	private void refreshDate() {
		new HistorySecInfoTask(this).execute();
	}

	/**
	 * Reads the same seven fields as parseSecInfo, under keys that mirror the XML node names.
	 * Missing values come back as null and are shown as they are.
	 */
	private void setData() {
		SystemConfiguration systemConfig = SystemConfiguration.getInstance();
		final int config_type = 3;
		String LastLoginRes = (String) systemConfig.getValue(config_type,
				"WebSecLogin.LastLoginRes");
		String LastLoginTime = (String) systemConfig.getValue(config_type,
				"WebSecLogin.LastLoginTime");
		String LastLoginType = (String) systemConfig.getValue(config_type,
				"WebSecLogin.LastLoginType");
		String OsType = (String) systemConfig.getValue(config_type,
				"WebSecLogin.LastOsType");
		String LastLoginIp = (String) systemConfig.getValue(config_type,
				"WebSecLogin.LastLoginIp");
		String LastLoginFails = (String) systemConfig.getValue(config_type,
				"WebSecLogin.LastLoginFails");
		String LastLoginSuccTime = (String) systemConfig.getValue(config_type,
				"WebSecLogin.LastLoginSuccTime");
		// 显示到安全设置界面上
		mWebSecLoginInfo.setLastLoginRes(LastLoginRes)
				.setLastLoginTime(LastLoginTime).setLastLoginType(LastLoginType)
				.setLastOSType(OsType).setLastLoginIp(LastLoginIp)
				.setLastLoginFails(LastLoginFails)
				.setLastLoginSuccTime(LastLoginSuccTime);

		updateSecInfo();
	}

	private void updateSecInfo() {
		// Clearing and refilling, rather than assigning a new list, keeps the adapter pointing at
		// the rows. Five rows are always added; the failure count and last success time are added
		// only when the count parses to a positive number, so "3" gives 7 rows, while "0", null or
		// "abc" give 5.
		mInfoList.clear();
		mInfoList.add(new SecInfo(getString(R.string.label_login_result),
				mWebSecLoginInfo.getLastLoginRes()));
		mInfoList.add(new SecInfo(getString(R.string.label_login_time),
				mWebSecLoginInfo.getLastLoginTime()));
		mInfoList.add(new SecInfo(getString(R.string.label_login_ip),
				mWebSecLoginInfo.getLastLoginIp()));
		mInfoList.add(new SecInfo(getString(R.string.label_login_type),
				mWebSecLoginInfo.getLastLoginType()));
		mInfoList.add(new SecInfo(getString(R.string.label_os_type),
				mWebSecLoginInfo.getLastOSType()));

		String loginFailsString = mWebSecLoginInfo.getLastLoginFails();
		int loginFails = 0;
		// Integer.parseInt throws for null, empty or non-numeric text; catching it leaves
		// loginFails at 0.
		try {
			loginFails = Integer.parseInt(loginFailsString);
		} catch (Exception e) {
			// 失败次数无法解析时按 0 处理
		}
		if (loginFails > 0) {
			mInfoList.add(new SecInfo(getString(R.string.label_login_fail),
					loginFailsString));
			mInfoList.add(new SecInfo(getString(R.string.label_login_succ_time),
					mWebSecLoginInfo.getLastLoginSuccTime()));
		}
	}

	/**
	 * Fetches the history login XML off the main thread and passes it back to the fragment it was
	 * given.
	 */
	static class HistorySecInfoTask extends AsyncTask<Void, Void, String> {

		private final SecLoginFragment fragment;

		HistorySecInfoTask(SecLoginFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected String doInBackground(Void... params) {
			String host = (String) SettingCache.getInstance().getGlobal(
					"global_host");
			String url = host + "/por/history_login.csp";
			HttpConnect httpConnect = new HttpConnect();
			HashMap postData = new HashMap();
			// Falls back to an empty user name when none is stored; the name is posted as
			// user_name.
			String username = (String) SettingCache.getInstance()
					.getSettingOrDefault("settings.userName", (Object) "");
			postData.put("user_name", username);
			String infoString = null;
			try {
				infoString = httpConnect.requestStringWithURL(url, postData);
			} catch (Exception e) {
				Log.error("SecLoginFragment", "Request sec info fail.", e);
			}
			return infoString;
		}

		@Override
		protected void onPostExecute(String xmlStr) {
			super.onPostExecute(xmlStr);
			if (isCancelled()) {
				Log.warn("SecLoginFragment", "History info task is cancelled");
				return;
			}
			// getString and the list need an attached fragment, so a result that arrives after the
			// fragment is detached is dropped.
			if (!fragment.isAdded()) {
				return;
			}
			// Both null and "" count as failure here.
			if (TextUtils.isEmpty(xmlStr)) {
				Toast.makeText(fragment.mContext,
						fragment.getString(R.string.request_sec_info_fail),
						Toast.LENGTH_SHORT).show();
			} else {
				Log.debug("SecLoginFragment", "Sec info:" + xmlStr);
				fragment.parseSecInfo(xmlStr);
			}
		}
	}

	/**
	 * One list row: a label string and its value, which may be null.
	 */
	static class SecInfo {
		String title;
		String desc;

		SecInfo(String title, String desc) {
			this.title = title;
			this.desc = desc;
		}
	}

	static class SecInfoAdapter extends BaseAdapter {

		private Context mContext;
		private List mList;

		SecInfoAdapter(Context context, List objList) {
			mContext = context;
			mList = objList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public SecInfo getItem(int position) {
			return (SecInfo) mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final View layout;
			// A row is inflated only when no recycled view is offered; its two TextViews are
			// cached in the view's tag so recycled rows skip findViewById.
			if (convertView == null) {
				layout = LayoutInflater.from(mContext).inflate(
						R.layout.sec_info_item, parent, false);
				holder = new ViewHolder(this);
				holder.title = (TextView) layout.findViewById(R.id.sec_info_name);
				holder.desc = (TextView) layout.findViewById(R.id.sec_info_desc);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}

			final SecInfo secInfo = (SecInfo) mList.get(position);

			holder.title.setText(secInfo.title);
			holder.desc.setText(secInfo.desc);

			return layout;
		}

		static class ViewHolder {
			TextView title;
			TextView desc;
			final SecInfoAdapter adapter;

			ViewHolder(SecInfoAdapter secInfoAdapter) {
				adapter = secInfoAdapter;
			}
		}
	}
}
