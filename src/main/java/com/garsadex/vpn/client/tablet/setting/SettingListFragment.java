/*
 * Builds the settings list from string resources and sends each tap either to a dialog or to a
 * fragment swapped into the setting_details pane beside the list. Row positions are fixed
 * constants that must line up with the order of the titles array. The device management row is
 * appended only when the MDM config property allows it. Menu presses reach the details pane only
 * while it holds the SSO page.
 */
package com.garsadex.vpn.client.tablet.setting;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.tablet.AboutDialog;
import com.garsadex.vpn.client.tablet.MdmDevicePolicyDialog;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.setting.sec.SecLoginFragment;

/**
 * The settings list on the left of SettingNavActivity: each row opens its settings beside the list (the password
 * change and About are dialogs); the menu's dynamic items belong to the SSO accounts page.
 */
public class SettingListFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Each position doubles as the index of its title in the array built in onCreateView;
	 * reordering one without the other would open the wrong page.
	 */
	private static final int ROW_LOGIN = 0;
	private static final int ROW_PASSWORD = 1;
	private static final int ROW_RDP = 2;
	private static final int ROW_SSO = 3;
	private static final int ROW_EASYFILE = 4;
	private static final int ROW_HISTORY = 5;
	private static final int ROW_ABOUT = 6;
	private static final int ROW_MDM = 7;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.setting_list, container, false);
		String[] rows = {getString(R.string.login_config), getString(R.string.btn_modify), getString(R.string.remote_config_common),
				getString(R.string.sso), getString(R.string.title_storage_setting), getString(R.string.label_login_result),
				getString(R.string.dlg_title_about)};
		// Comparing from the literal side keeps an unset property from throwing; any value but
		// exactly "yes" leaves seven rows.
		if ("yes".equals(MdmConfig.getProperty(MdmConfig.SUPPORT_MDM))) {
			// the device management row is there for a gateway with MDM
			rows = java.util.Arrays.copyOf(rows, ROW_MDM + 1);
			rows[ROW_MDM] = getString(R.string.vsg_setting_mdm_device_info_title);
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.setting_list_listitem, rows));
		list.setOnItemClickListener(this);
		return list;
	}

	/**
	 * Clears the dynamic menu first, for any tap, then either shows a dialog and returns or swaps
	 * a new page into the details pane; a position outside the known rows does nothing beyond the
	 * menu reset.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((SettingNavActivity) getActivity()).hideDynamicMenu();
		Fragment details;
		switch (position) {
		case ROW_LOGIN:
			details = new LoginSettingFragment();
			break;
		case ROW_PASSWORD:
			// Dialog rows return early, leaving whatever page the details pane already shows.
			new PasswdEditFragment().show(getFragmentManager(), "passwd");
			return;
		case ROW_RDP:
			details = new RdpComSettingFragment();
			break;
		case ROW_SSO:
			details = new SsoSettingListFragment();
			break;
		case ROW_EASYFILE:
			details = new StorageSettingFragment();
			break;
		case ROW_HISTORY:
			details = new SecLoginFragment();
			break;
		case ROW_ABOUT:
			new AboutDialog().show(getFragmentManager(), "about_dialog");
			return;
		case ROW_MDM:
			new MdmDevicePolicyDialog().show(getFragmentManager(), "mdm_dialog");
			return;
		default:
			return;
		}
		// replace drops the fragment now in the pane; with no back-stack entry, Back does not
		// return to it.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.setting_details, details);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	/** The dynamic menu items (multi-select, done, cancel) act on the SSO accounts page. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the SSO page gets the item; any other page, or an empty pane, falls back to the
		// default handling.
		Fragment details = getFragmentManager().findFragmentById(R.id.setting_details);
		if (details instanceof SsoSettingListFragment) {
			return details.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}
}
