/*
 * Cancel listener for the checksum dialog. It hides the keyboard and stops any image refresh still
 * held on the progress bar's tag.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;
import android.view.View;

class AuthActivityClosure20 implements DialogInterface.OnCancelListener {
	final AuthActivity activity;
	final View view;
	final View progBar;
	
	AuthActivityClosure20(AuthActivity act,View view, View bar) {
		activity = act;
		this.view = view;
		progBar = bar;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.hideKeyboard(view);
		AuthActivity.RefreshTask task = (AuthActivity.RefreshTask)progBar.getTag();
		if (task != null) {
			// With cancel(false), a background step that is already running may finish, but
			// AsyncTask then skips onPostExecute.
			task.cancel(false);
		}
		// Clearing the tag means no later listener finds a task to cancel.
		progBar.setTag(null);
	}
}
