/*
 * Provides the same id-keyed dialog cache for plain fragments. Subclasses must supply
 * onCreateDialog(int), which runs only when an id has no stored dialog; after that, the stored
 * dialog is reused.
 */
package com.garsadex.vpn.client.tablet.setting;

import android.app.Dialog;
import android.app.Fragment;

import java.util.HashMap;

public abstract class BaseFragment extends Fragment {
	HashMap dialogMap = new HashMap();

	protected void dismissDialog(int id) {
		String key = String.valueOf(id);

		Dialog dlg = (Dialog) dialogMap.get(key);
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	protected abstract Dialog onCreateDialog(int id);

	protected void showDialog(int id) {
		String key = String.valueOf(id);

		Dialog dlg = (Dialog) dialogMap.get(key);
		if (dlg == null) {
			dlg = onCreateDialog(id);
			dialogMap.put(key, dlg);
		}
		if (dlg != null) {
			dlg.show();
		}
	}
}
