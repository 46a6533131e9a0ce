/*
 * Caches dialogs by integer id, keyed by its string form. showDialog builds a dialog through
 * onCreateDialog(int) the first time an id is shown and reuses it after that. dismissDialog hides
 * a cached dialog but keeps it in the cache. The fragment dismisses itself on pause when its
 * activity is finishing.
 */
package com.garsadex.vpn.client.tablet.setting;

import android.app.Dialog;
import android.app.DialogFragment;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.HashMap;

public abstract class BaseDialogFragment extends DialogFragment {
	HashMap dialogMap = new HashMap();

	protected void dismissDialog(int id) {
		String key = String.valueOf(id);

		Dialog dlg = (Dialog) dialogMap.get(key);
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	protected Dialog onCreateDialog(int id) {
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity().isFinishing()) {
			dismiss();
		}
	}

	protected void showDialog(int id) {
		Log.error("test", "show dialog id " + id);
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
