/*
 * Shows a dialog for adding or editing one remote desktop connection entry for a remote resource,
 * and saves it to the shared desktop settings. Callers set the static fields dataSource, rcRecord
 * and operation before showing it. onCreateDialog inflates the layout, and onCreateView then
 * builds default values and fills the widgets from dataSource. The positive button runs
 * onEditComplete, which collects the fields, checks them with validInputValue, encrypts the
 * password and writes the entry through SettingCache, then refreshes the list fragment. If a check
 * fails, the entered values are kept in dataSource and an alert reports the first problem.
 */
package com.garsadex.vpn.client.tablet.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsadex.vpn.client.service.resource.AccessResult;
import com.garsadex.vpn.client.service.resource.ResourceBase;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RdpRcConfDialog extends DialogFragment {
	static public enum RemoteRcOperation {
		remoteRcOperationInsert,
		remoteRcOperationUpdate
	}
	
	/**
	 * Entry being edited; initUI reads it to fill the widgets. After a failed save it holds the
	 * unsaved input, and the previous "id" is copied over when there was one.
	 */
	static public JSONObject dataSource = null;
	/**
	 * Resource record this entry belongs to; the code reads its "id", "name", "ips" and "ports"
	 * keys, where "ips" and "ports" are lists of maps holding host_from/host_to and
	 * port_from/port_to.
	 */
	static public Map rcRecord = null;
	static public RemoteRcOperation operation = null;

	/**
	 * Separator inside the fixed resolution labels such as "1024 x 768"; setScreenSizeSpinner
	 * builds "W x H" with it to find the matching item.
	 */
	static public final String SCREEN_SPLITER = " x ";

	/**
	 * Receives configError(0) when the user dismisses an error alert from showErrorMsg.
	 */
	public IConfigCallback configCallback;

	private CheckBox defaultHostCheckbox;

	private EditText mAddressEditText;

	private CheckBox mCtrlModeCheckBox;

	private EditText mDomainEditText;

	private EditText mHostNameEditText;

	private EditText mPasswordEditText;

	private EditText mPortEditText;

	private Spinner mScreenSizeSpinner;

	private EditText mUserNameEditText;
	private String[] screenSizeItems;
	private String autoResolutionLargeStr;
	private String autoResolutionSmallStr;
	/**
	 * True when the resource has more than one target; this decides which fields are editable and
	 * whether the default-host row is shown.
	 */
	private boolean isMultiIp;

	private RdpRcConfListFragment remoteRcConfListFragment;

	private View rootView;
	 RcNavActivity parentActivity;

	private String createHeaderText() {
		// Builds one line per range for at most the first three "ips" entries, pairing entry i
		// with "ports" entry i, so "ports" needs at least as many entries as are read from "ips".
		// With five ranges, three lines appear and "..." follows the third.
		ArrayList ips = (ArrayList) rcRecord.get("ips");
		ArrayList ports = (ArrayList) rcRecord.get("ports");
		ArrayList<String> configs = new ArrayList<String>();
		for (int i = 0; i < ips.size() && i < 3; i++) {
			Map ipMap = (Map) ips.get(i);
			Map portMap = (Map) ports.get(i);
			String cfg = String.format("%s - %s/%s:%s", ipMap.get("host_from"),
					ipMap.get("host_to"), portMap.get("port_from"),
					portMap.get("port_to"));
			configs.add(cfg);
		}
		StringBuilder text = new StringBuilder();
		text.append(getString(R.string.rdp_rc_conf_host_name));
		for (int i = 0; i < configs.size(); i++) {
			text.append(configs.get(i));
			if (i != (configs.size() - 1)) {
				text.append("\n");
			} else if (configs.size() < ips.size()) {
				text.append("...");
			}
		}
		return text.toString();
	}

	/**
	 * @param hostname
	 * @return the ip address using hostname we get from server after using
	 *         {@code RcSettings#loadDns()}
	 */
	private String getIP(String hostname) {

		// Blank or null input gives null, which validInputValue reports as a target parse error.
		if (hostname == null || hostname.trim().equals("")) {
			return null;
		}

		Map<String, String> hostMap = RcSettings.getInstance().buildDnsMap();
		String ret = hostMap.get(hostname);
		if (ret == null) {
			if (hostname
					.matches("^((25[0-5])|(2[0-4]\\d)"
							+ "|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}$")) {
				return hostname;
			} else {
				return null;
			}
		} else {
			return ret;
		}

	}

	private void initConfig() {
		autoResolutionLargeStr = parentActivity
				.getString(R.string.rdp_rc_conf_ar_large);
		autoResolutionSmallStr = parentActivity
				.getString(R.string.rdp_rc_conf_ar_small);
		// The first two items stand for automatic resolution (large, then small). The rest must
		// stay in "W x H" form because onEditComplete splits them on " x ".
		screenSizeItems = new String[] { autoResolutionLargeStr,
				autoResolutionSmallStr, "800 x 600", "1024 x 768",
				"1280 x 1024", "1280 x 720" };
		isMultiIp = ResourceBase.hasMultipleTargets(rcRecord);
		// A value already in dataSource, including input kept from a failed save, is shown as it
		// is instead of being replaced by defaults.
		if (dataSource == null) {
			createDefaultRcConfig();
		}
	}

	private void initUI() {
		mHostNameEditText = (EditText) findViewById(R.id.rdp_rc_conf_host_name_edittext);
		mAddressEditText = (EditText) findViewById(R.id.address_edittext);
		mPortEditText = (EditText) findViewById(R.id.rdp_rc_conf_addr_port_edittext);
		mUserNameEditText = (EditText) findViewById(R.id.rdp_rc_conf_user_name_edittext);
		mPasswordEditText = (EditText) findViewById(R.id.rdp_rc_conf_passwd_edittext);
		mDomainEditText = (EditText) findViewById(R.id.domain_edittext);
		mScreenSizeSpinner = (Spinner) findViewById(R.id.screen_depth_spinner);
		mCtrlModeCheckBox = (CheckBox) findViewById(R.id.control_model_checkbox);

		setTextFieldText(mHostNameEditText, dataSource.optString("hostName"));
		setTextFieldText(mAddressEditText, dataSource.optString("host"));
		setTextFieldText(mPortEditText, dataSource.optString("port"));
		// New entries for multi-target resources start on port 3389, the standard RDP port,
		// whatever the defaults held.
		if (isMultiIp && RemoteRcOperation.remoteRcOperationInsert == operation) {
			mPortEditText.setText("3389");
		}
		// Disable the static (except host range) resource's hostname and port editText.
		if (!isMultiIp) {
			mAddressEditText.setEnabled(false);
			mPortEditText.setEnabled(false);
		} else if(!ResourceBase.hasHostRange(rcRecord)){
			mAddressEditText.setEnabled(false);
		}

		setTextFieldText(mUserNameEditText, dataSource.optString("user"));
		setTextFieldText(mPasswordEditText, dataSource.optString("pass"));
		setTextFieldText(mDomainEditText, dataSource.optString("domain"));
		setScreenSizeSpinner();
		setCheckBoxValue(mCtrlModeCheckBox,
				dataSource.optBoolean("controlModel"));

		TextView resPattern = (TextView) findViewById(2131165425);
		if (isMultiIp) {
			resPattern.setText(createHeaderText());
			defaultHostCheckbox = (CheckBox) findViewById(R.id.rdp_rc_conf_defaulthost_checkbox);
			setCheckBoxValue(defaultHostCheckbox,
					dataSource.optBoolean("defaultHost"));
		} else {
			resPattern.setVisibility(View.GONE);
			// For a single target a detached checkbox stays checked, so each save marks the entry
			// as the default host while the row stays hidden.
			defaultHostCheckbox = new CheckBox(parentActivity);
			defaultHostCheckbox.setChecked(true);
			TableRow tableRow = (TableRow) findViewById(R.id.rdp_rc_conf_defaulthost_line);
			tableRow.setVisibility(View.GONE);
		}

	}

	/**
	 * Runs from the dialog's positive button. The JSON is built before validation so that invalid
	 * input can be kept in dataSource.
	 */
	final void onEditComplete() {

		JSONObject obj = new JSONObject();
		String hostName = mHostNameEditText.getText().toString().trim();
		String host = getIP(mAddressEditText.getText().toString().trim());
		String port = mPortEditText.getText().toString().trim();
		String user = mUserNameEditText.getText().toString().trim();
		String pass = mPasswordEditText.getText().toString();
		String domain = mDomainEditText.getText().toString().trim();
		// Assumes the spinner's adapter holds screenSizeItems in order, as set in
		// setScreenSizeSpinner.
		String resolution = screenSizeItems[mScreenSizeSpinner
				.getSelectedItemPosition()];
		boolean controlMode = mCtrlModeCheckBox.isChecked();
		boolean defaultHost = defaultHostCheckbox.isChecked();
		// Defaults kept when an automatic resolution is chosen: 800x600 and arSize 2 for the large
		// option, arSize 1 for the small one. A fixed item like "1280 x 720" splits into width
		// 1280 and height 720.
		int width = 800, height = 600, arSize = 2;
		boolean autoResolution = false;
		if (resolution.equals(autoResolutionLargeStr)) {
			autoResolution = true;
		} else if (resolution.equals(autoResolutionSmallStr)) {
			autoResolution = true;
			arSize = 1;
		} else {
			String[] arr = resolution.split(" x ");
			width = Integer.parseInt(arr[0]);
			height = Integer.parseInt(arr[1]);
		}
		try {
			obj.put("hostName", hostName);
			obj.put("host", host);
			try {
				obj.put("port", Integer.parseInt(port));
			} catch (NumberFormatException e) {
				// Invalid port text is kept as entered; validation below reports it.
				obj.put("port", port);
			}
			obj.put("user", user);
			obj.put("pass", pass);
			obj.put("domain", domain);
			obj.put("width", width);
			obj.put("height", height);
			obj.put("autoResolution", autoResolution);
			obj.put("arSize", arSize);
			obj.put("controlModel", controlMode);
			obj.put("defaultHost", defaultHost);
		} catch (JSONException e) {
			showErrorMsg(R.string.rdp_rc_conf_json_exception);
			return;
		}
		// On failure the input, with the plain password, replaces dataSource so it is shown again
		// next time the widgets are filled; nothing is written to SettingCache.
		if (!validInputValue()) {
			if (dataSource != null) {
				try {
					obj.putOpt("id", dataSource.opt("id"));
				} catch (JSONException e) {}
			}
			dataSource = obj;
			return;
		}
		try {
			// The password is encrypted only after validation passes, and the default-host flags
			// of the other entries are cleared before this entry is stored.
			obj.put("pass", AppUtils.encryptWithDefaultKey(pass));
			if (defaultHost) {
				updateDefaultHost();
			}
		} catch (JSONException e) {
			showErrorMsg(R.string.rdp_rc_conf_json_exception);
			return;
		}


		String rcid = rcRecord.get("id").toString();
		String filename = null;
		// For an insert the file name stays null and is passed to putDesktopInfo as null; an
		// update reuses the existing entry's id.
		if (RemoteRcOperation.remoteRcOperationUpdate == operation) {
			filename = dataSource.optString("id");
		}
		SettingCache settingCache = SettingCache.getInstance();
		settingCache.putDesktopInfo(rcid, filename, obj);
		// Entries written by putDesktopInfo, including those changed by updateDefaultHost, are
		// persisted together by this call.
		settingCache.saveDesktop();
		// Reload the parent activity's list view to show the latest items.
		if (getRemoteRcConfListFragment() != null) {
			getRemoteRcConfListFragment().updateList();
		}
	}

	private void setCheckBoxValue(CheckBox checkBox, Boolean value) {
		if (value == null) {
			value = Boolean.valueOf(false);
		}
		checkBox.setChecked(value.booleanValue());
	}

	private void setScreenSizeSpinner() {
		ArrayAdapter adapter = new ArrayAdapter(parentActivity,
				android.R.layout.simple_spinner_item, screenSizeItems);
		adapter.setDropDownViewResource(R.layout.my_simple_spinner_dropdown_item);
		mScreenSizeSpinner.setAdapter(adapter);
		// A missing "autoResolution" counts as true, so an entry without resolution data selects
		// the large automatic option. A fixed size like 1280 x 720 matches "1280 x 720" at index
		// 5; a size not in the list falls back to index 0.
		Integer width = (Integer) dataSource.opt("width");
		Integer height = (Integer) dataSource.opt("height");
		boolean ar = dataSource.optBoolean("autoResolution", true);
		int arSize = dataSource
				.optInt("arSize", 2);
		mScreenSizeSpinner.setPrompt(parentActivity
				.getString(R.string.rdp_rc_conf_sowinsize));
		int defaultIndex = 0;
		if (ar) {
			if (arSize == 2) {
				defaultIndex = 0;
			} else {
				defaultIndex = 1;
			}
		} else if (width != null && height != null) {
			String intedSize = width + SCREEN_SPLITER + height;
			for (int i = 0; i < screenSizeItems.length; i++) {
				if (screenSizeItems[i].equals(intedSize)) {
					defaultIndex = i;
					break;
				}
			}
		}
		mScreenSizeSpinner.setSelection(defaultIndex);
	}

	private void setTextFieldText(EditText editText, String value) {
		String valueString = value;
		if (value == null) {
			valueString = "";
		}
		editText.setText(valueString);
	}

	/**
	 * Sets defaultHost to false on every stored entry of this resource except the one whose id
	 * equals dataSource's "id". On an insert that id does not match any key, so all existing
	 * entries are cleared. A resource with no stored entries returns early.
	 */
	private void updateDefaultHost() throws JSONException {
		String selectedHostId = dataSource.optString("id");
		String rcId = (String) rcRecord.get("id");
		SettingCache settingCache = SettingCache.getInstance();
		JSONObject hostConfig = settingCache.getDesktopMap(rcId);
		JSONArray keys = hostConfig.names();
		if (keys == null) {
			return;
		}
		int length = keys.length();
		for (int i = 0; i < length; i++) {
			String key = keys.getString(i);
			JSONObject value = hostConfig.optJSONObject(key);
			if (key.equals(selectedHostId)) {
				continue;
			}
			value.put("defaultHost", false);
			settingCache.putDesktopInfo(rcId, key, value);
		}
	}

	/**
	 * Checks fields in order and stops at the first failure, showing its message: host name 1 to
	 * 48 characters, address present and resolvable by getIP, port present, then user, password
	 * and domain lengths.
	 */
	private boolean validInputValue() {

		// hostname
		String hostName = mHostNameEditText.getText().toString().trim();
		int hostNameLen = hostName.length();
		if (hostNameLen == 0) {
			showErrorMsg(R.string.rdp_rc_conf_host_name_empty);
			return false;
		} else if (hostNameLen > 48) { // avoid resource name too long
			showErrorMsg(R.string.rdp_rc_conf_host_name_too_long);
			return false;
		}
		// Authorization address
		String address = mAddressEditText.getText().toString();
		if (address == null) {
			address = "";
		} else {
			address = address.trim();
		}
		if (address.equals("")) {
			showErrorMsg(R.string.rdp_rc_conf_addr_port_empty);
			return false;
		}
		
		// Destination address
		String host = getIP(address);
		if (host == null) {
			showErrorMsg(R.string.rdp_rc_conf_target_parse_error);
			return false;
		}
		
		// Authorization port
		String port = mPortEditText.getText().toString();
		if (port == null) {
			port = "";
		} else {
			port = port.trim();
		}
		if (port.equals("")) {
			showErrorMsg(2131493325);
			return false;
		}
		Pattern pattern = Pattern.compile("\\D"); // deny non-digit characters
		Matcher matcher = pattern.matcher(port);
		boolean byteLegal = false;
		// Digits only, one to five characters, then 1 to 65535. For example "65536" passes the
		// digit and length checks but fails the range, and "0" fails too.
		if (!matcher.find() && port.length() > 0
				&& port.length() < 6) {
			int portByte = Integer.parseInt(port);
			if (portByte > 0 && portByte < 65536) {
				byteLegal = true;
			}
		}
		if (!byteLegal) {
			showErrorMsg(R.string.rdp_rc_conf_port_error);
			return false;
		}
		
		// Authorized destination address and port
		AccessResult accessResult = ResourceBase.checkAccess(rcRecord, host, Integer.parseInt(port));
		// If the address is allowed but the port is not, the illegal-port message is shown; any
		// other refusal shows the general port error.
		if (!accessResult.isGranted()) {
			if (accessResult.isAddressAllowed()) {
				showErrorMsg(R.string.rdp_rc_conf_illegal_port);
			} else {
				showErrorMsg(R.string.rdp_rc_conf_port_error);
			}
			return false;
		}
		
		// Username
		String user = mUserNameEditText.getText().toString().trim();
		if (user.length() > 48) {
			showErrorMsg(R.string.rdp_rc_conf_user_name_too_long);
			return false;
		}
		// Password
		String pass = mPasswordEditText.getText().toString();
		int passLength = pass.length();
		if (!(passLength <= 48)) {
			showErrorMsg(R.string.rdp_rc_conf_pwd_too_long);
			return false;
		}
		// A user name needs a password, while an empty user may have an empty password.
		if (user.length() > 0 && passLength == 0) {
			showErrorMsg(R.string.rdp_rc_conf_pwd_empty);
			return false;
		}
		// Domain
		String domain = mDomainEditText.getText().toString().trim();
		if (domain.length() > 48) {
			showErrorMsg(R.string.rdp_rc_conf_domain_too_long);
			return false;
		}
		return true;
	}
	
	/**
	 * Only inserts get defaults, and only when the resource has at least one IP range and one port
	 * range. A single target gets its name, first host and first port. A multi-target resource
	 * without a host range gets only the first host, and one with a host range starts empty.
	 */
	public void createDefaultRcConfig() {
		if (RemoteRcOperation.remoteRcOperationInsert != operation) {
			return;
		}
		ArrayList ipranges = (ArrayList) rcRecord.get("ips");
		if (ipranges == null || ipranges.size() == 0) {
			return;
		}
		Map iprange = (Map)ipranges.get(0);
		ArrayList portranges = (ArrayList) rcRecord.get("ports");
		if (portranges == null || portranges.size() == 0) {
			return;
		}
		Map portrange = (Map)portranges.get(0);
		try {
			dataSource = new JSONObject();
			if (!isMultiIp) {
				dataSource.put("hostName", rcRecord.get("name"));
				dataSource.put("host", iprange.get("host_from"));
				dataSource.put("port", portrange.get("port_from"));
			} else if(!ResourceBase.hasHostRange(rcRecord)) {
				dataSource.put("host", iprange.get("host_from"));
			}
		} catch (JSONException e) {}
	}

	/**
	 * Looks up views in the inflated dialog layout, so it works only after onCreateDialog has set
	 * rootView.
	 */
	View findViewById(int id) {
		return rootView.findViewById(id);
	}

	public RdpRcConfListFragment getRemoteRcConfListFragment() {
		return remoteRcConfListFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// use the Builder class for convenient dialog construction
		parentActivity = (RcNavActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(parentActivity.getString(R.string.rdp_rc_conf_title));
		builder.setPositiveButton(
				parentActivity.getString(R.string.dlg_positive),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onEditComplete();
					}
				});
		builder.setNegativeButton(
				parentActivity.getString(R.string.dlg_negative), null);

		// inflate and set the layout for the dialog
		// pass null as the parent view because its going in the dialog layout
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The view is kept in rootView so that initUI, called later from onCreateView, can find
		// its widgets.
		rootView = inflater.inflate(R.layout.rdp_rc_config_view, null);
		// exchange the resolution Spinner widget in this dialog: create a
		// new dialog-mode Spinner and swap it in under the same id.

		Spinner spinner = (Spinner) rootView
				.findViewById(R.id.screen_depth_spinner);
		// The dialog-mode spinner is added to the old spinner's parent with the same layout
		// params, and the old one is removed. It takes the old id only after that removal, so
		// later id lookups find the new spinner.
		Spinner spinnerChild = new Spinner(parentActivity, Spinner.MODE_DIALOG);
		// Bind to parent element
		ViewGroup parentView = (ViewGroup) spinner.getParent();
		parentView.addView(spinnerChild, spinner.getLayoutParams());
		parentView.removeView(spinner);
		spinnerChild.setId(R.id.screen_depth_spinner);

		builder.setView(rootView);
		// Set the focus for the user name text edit field if the "focusUserName"
		// is true
		final Bundle arguments = getArguments();
		if (arguments != null && arguments.getBoolean("focusUserName", false)) {
			final View _userNameField = rootView
					.findViewById(R.id.rdp_rc_conf_user_name_edittext);
			// Posting delays the focus request until the view has been attached and laid out.
			_userNameField.post(new Runnable() {
				
				@Override
				public void run() {
					_userNameField.requestFocus();
				}
			});
		}

		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		parentActivity = (RcNavActivity) getActivity();
		// Order matters: initConfig must set isMultiIp, the resolution labels and any default
		// dataSource before initUI reads them.
		initConfig();
		initUI();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void setRemoteRcConfListFragment(
			RdpRcConfListFragment remoteRcConfListFragment) {
		this.remoteRcConfListFragment = remoteRcConfListFragment;
	}

	/**
	 * @param messageId
	 *            the resource id of the message to show.
	 */
	void showErrorMsg(int messageId) {
		// Opens a separate alert over the config dialog; dismissing it notifies configCallback if
		// one is set.
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(parentActivity.getString(R.string.dlg_title_tips)).setMessage(parentActivity.getString(messageId))
		.setPositiveButton(parentActivity.getString(R.string.dlg_positive),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (configCallback != null) {
					configCallback.configError(0);
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}
}
