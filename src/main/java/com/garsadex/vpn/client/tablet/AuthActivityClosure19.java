/*
 * Click listener on the checksum image that starts a RefreshTask to reload it, at most once every
 * five seconds.
 */
package com.garsadex.vpn.client.tablet;

import android.view.View;
import android.widget.ImageView;

class AuthActivityClosure19 implements View.OnClickListener {
	final AuthActivity activity;
	final ImageView imgChecksum;
	final View view;
	final View progBar;
	AuthActivityClosure19(AuthActivity act, ImageView img, View vw, View prog) {
		activity = act;
		imgChecksum = img;
		view = vw;
		progBar = prog;
	}
	
	@Override
	public void onClick(View v) {
		// The image tag must hold the Long time of the last load; for example, a tag of 10000 and
		// a now of 14000 give 4000, so the click is ignored.
		final long ts =  (Long)imgChecksum.getTag();
		final long now = System.currentTimeMillis();
		if (now - ts > 5000) {
			AuthActivity.RefreshTask task = activity.new RefreshTask(view);
			// Keeping the task on the progress bar's tag lets the dialog's cancel and confirm
			// listeners find it and cancel it.
			progBar.setTag(task);
			task.execute();
		}
	}
}
