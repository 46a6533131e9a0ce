/*
 * Shows the login options as a list of up to two switch rows, save password and auto login, and
 * writes each toggle straight to SettingCache. On each start, initConfig decides which rows are
 * allowed, and initUI builds the list from those flags. Tapping a row flips its switch, and the
 * switch's listener calls handleSavePsw or handleAutoLogin. These handlers keep the two switches
 * consistent: turning auto login on checks save password, and turning save password off clears
 * auto login.
 */
package com.garsadex.vpn.client.tablet.setting;

import com.garsadex.vpn.client.tablet.R;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoginSettingFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private static final int SAVE_PSW_TAG = 1;
	private static final int AUTO_LOGIN_TAG = 2;

	private ListView listView;
	private SettingNavActivity parentActivity;

	boolean enableAutoLogin = false;
	boolean enableSavePwd = false;

	/**
	 * These are fixed positions in the list. They hold because auto login is only enabled together
	 * with save password, so the save row always comes first.
	 */
	private int savePswCheckBoxIndex = 0;
	private int autoLoginCheckBoxIndex = 1;

	/**
	 * Returns null when the row is hidden. getChildAt counts visible children, so the fixed index
	 * relies on both rows being on screen.
	 */
	public CheckBox getAutoLoginCheckBox() {
		if (enableAutoLogin) {
			return (CheckBox) listView.getChildAt(autoLoginCheckBoxIndex)
					.findViewById(R.id.switch_button);
		} else {
			return null;
		}
	}

	public CheckBox getSavePswCheckBox() {
		if (enableSavePwd) {
			return (CheckBox) listView.getChildAt(savePswCheckBoxIndex)
					.findViewById(R.id.switch_button);
		} else {
			return null;
		}
	}

	/**
	 * The value is stored before the other switch is touched. Checking save password fires its
	 * listener only if its state changes, and that listener stores and saves its own setting
	 * through handleSavePsw.
	 */
	void handleAutoLogin(boolean isChecked) {
		SettingCache settingCache = SettingCache.getInstance();
		settingCache.putSetting("settings.autoLogin", isChecked);
		if (isChecked) {
			// 自动登录需要选中记住密码
			CheckBox savePswCheckBox = getSavePswCheckBox();
			if (savePswCheckBox != null) {
				savePswCheckBox.setChecked(true);
			}
		}
		settingCache.saveSettings();
	}

	/**
	 * Clearing save password clears auto login, which runs handleAutoLogin(false). That call
	 * leaves this switch alone, so the two handlers cannot loop.
	 */
	void handleSavePsw(boolean isChecked) {
		SettingCache settingCache = SettingCache.getInstance();
		settingCache.putSetting("settings.pwdSave", isChecked);
		if (!isChecked) {
			// 不记住密码不能自动登录
			CheckBox autoLoginCheckBoxView = getAutoLoginCheckBox();
			if (autoLoginCheckBoxView != null) {
				autoLoginCheckBoxView.setChecked(false);
			}
		}

		settingCache.saveSettings();
	}

	/**
	 * The Anonymous user gets neither row. Otherwise, enableautologin "1" turns on both rows, and
	 * enablesavepwd decides the save row only when auto login is off. For example, enableautologin
	 * "0" with enablesavepwd "1" shows just the save row.
	 */
	protected void initConfig() {
		if (((String) SettingCache.getInstance().getSetting(
				"settings.userName"))
				.equals("Anonymous")) {
			// 如果是匿名用户, 不显示
			enableAutoLogin = false;
			enableSavePwd = false;
		} else {
			// 从系统控制策略获取当前是否支持自动登录或保存密码
			SystemConfiguration cfg = SystemConfiguration.getInstance();

			enableAutoLogin = cfg.getValueOrDefault(2,
					"enableautologin", (Object) "0").equals("1");
			if (enableAutoLogin) {
				// 如果允许自动登录, 则可以同时显示"保存密码", 否则单独显示
				enableSavePwd = true;
			} else {
				enableSavePwd = cfg
						.getValueOrDefault(2,
								"enablesavepwd", (Object) "0").equals(
								"1");
			}
		}
	}

	protected void initUI() {
		((TextView) getView().findViewById(R.id.title_text)).setText(R.string.login_config);

		listView = (ListView) getView().findViewById(R.id.setting_list);

		// Each entry maps a display "name" and an integer "tag", which the adapter and the click
		// handler switch on. The save entry is added first so that the order matches the fixed
		// checkbox indices.
		ArrayList data = new ArrayList();

		if (enableSavePwd) {
			Map<String, Object> saveLogin = new HashMap<String, Object>();
			saveLogin.put("name",
					getResources().getString(R.string.save_login));
			saveLogin.put("tag", SAVE_PSW_TAG);
			data.add(saveLogin);
		}
		if (enableAutoLogin) {
			Map<String, Object> autoLogin = new HashMap<String, Object>();
			autoLogin.put("name",
					getResources().getString(R.string.auto_login));
			autoLogin.put("tag", AUTO_LOGIN_TAG);
			data.add(autoLogin);
		}

		LoginConfigAdapter adapter = new LoginConfigAdapter(this, parentActivity, data);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_config_layout,
				container, false);
		parentActivity = (SettingNavActivity)getActivity();
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag picks the switch to flip. A disabled option or an unknown tag returns early.
		// Flipping the checkbox fires its change listener, which persists the value.
		Map<String, Object> map = (Map<String, Object>) parent
				.getItemAtPosition(position);
		int oper = (Integer) map.get("tag");

		CheckBox checkBox;

		if (SAVE_PSW_TAG == oper) {
			if (!enableSavePwd) {
				return;
			}

			checkBox = getSavePswCheckBox();
		} else if (AUTO_LOGIN_TAG == oper) {
			if (!enableAutoLogin) {
				return;
			}

			checkBox = getAutoLoginCheckBox();

		} else {
			return;
		}

		checkBox.setChecked(!checkBox.isChecked());
	}

	@Override
	public void onStart() {
		super.onStart();

		// The flags and the list are recomputed each time the fragment starts.
		initConfig();
		initUI();
	}

	class LoginConfigAdapter extends BaseAdapter {		
		private Context mContext;
		private ArrayList data;
		final LoginSettingFragment fragment;
		
		public LoginConfigAdapter(LoginSettingFragment fragment, Context mContext, ArrayList data) {
			super();
			this.fragment = fragment;
			this.mContext = mContext;
			this.data = data;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = LayoutInflater.from(mContext).inflate(
					R.layout.setting_switch_list_item, parent, false);

			CheckBox box = (CheckBox) itemView
					.findViewById(R.id.switch_button);

			Map<String, Object> map = (Map<String, Object>) getItem(position);
			final int oper = (Integer) map.get("tag");

			String showText = (String) map.get("name");

			TextView nameView = (TextView) itemView.findViewById(R.id.item_text);
			nameView.setText(showText);

			CompoundButton.OnCheckedChangeListener onCheckedChangeListener = null;
			
			SettingCache settingCache = SettingCache.getInstance();

			// Stored values default to false when unset and restore each switch's state.
			boolean auto = (Boolean) settingCache.getSettingOrDefault(
					"settings.autoLogin", false);
			boolean savePwd = (Boolean) settingCache.getSettingOrDefault(
					"settings.pwdSave", false);

			if (SAVE_PSW_TAG == oper) {
				box.setTag("abcdsfsdfsd");

				// A row whose option is off gets a disabled switch and no listener.
				if (!fragment.enableSavePwd) {
					box.setEnabled(false);
					return itemView;
				}

				// The state is set before the listener is attached, so restoring it does not write
				// the setting back.
				box.setChecked(savePwd);
				onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						fragment.handleSavePsw(isChecked);
					}
				};
			} else if (AUTO_LOGIN_TAG == oper) {
				if (!fragment.enableAutoLogin) {
					box.setEnabled(false);
					return itemView;
				}

				box.setChecked(auto);
				onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						fragment.handleAutoLogin(isChecked);
					}
				};
			} else {
				return itemView;
			}

			box.setOnCheckedChangeListener(onCheckedChangeListener);

			return itemView;
		}		
	}
}
