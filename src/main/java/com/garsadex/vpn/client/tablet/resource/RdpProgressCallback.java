/*
 * Receives RDP session events and shows them in the UI of the Activity it was built with: a
 * progress dialog while connecting, short toasts for failures, and a session-manager dialog when
 * the session limit is hit. onStartConnection creates and shows the progress dialog, and
 * onStatusChanged updates it while it exists. onFinishConnection and onSessionLimit dismiss it and
 * clear the field, so the next connection builds a new one. The context is cast to Activity for
 * its fragment manager and isFinishing, so it must be an Activity.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.garsadex.vpn.client.rdp.RdpSessionListener;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.resource.IconLoader;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.tablet.R;

import java.util.Map;

public class RdpProgressCallback implements RdpSessionListener {

	/**
	 * context for UI
	 */
	private Context mContext = null;

	/**
	 * a toast for short messages
	 */
	private Toast mToast = null;

	/**
	 * a dialog to show process of launching session
	 */
	private RdpProgrssDialog mRdpProgressDialog = null;

	/**
	 * use activity to initialize this
	 */
	public RdpProgressCallback(Context context) {
		mContext = context;
	}


	@Override
	public void onConnectTooMuch() {
		// The Toast is created once and later given new text and duration, so a new message
		// replaces the old one instead of queueing a second toast.
		if (mToast == null) {
			mToast = Toast.makeText(mContext, R.string.max_sessions,
					Toast.LENGTH_SHORT);
		} else {
			mToast.setText(R.string.max_sessions);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}

		mToast.show();
	}

	@Override
	public void onFinishConnection(boolean success, CharSequence error) {
		// Clearing the field after dismiss makes later onStatusChanged calls no-ops and lets
		// onStartConnection build a fresh dialog.
		if (mRdpProgressDialog != null) {
			mRdpProgressDialog.dismiss();
			mRdpProgressDialog = null;
		}

		// No toast for success, for a failure without error text, or while the activity is
		// finishing.
		if (!success && error != null && !((Activity) mContext).isFinishing()) {
			if (mToast == null) {
				mToast = Toast.makeText(mContext, error, Toast.LENGTH_SHORT);
			} else {
				mToast.setText(error);
				mToast.setDuration(Toast.LENGTH_SHORT);
			}
			mToast.show();
		}
	}

	@Override
	public void onSessionLimit() {
		if (mRdpProgressDialog != null) {
			mRdpProgressDialog.dismiss();
			mRdpProgressDialog = null;
		}

		// A new SessionsMListDialog, tagged "rdp_limit", lists the sessions currently held by
		// RdpSessionManager so the user can close some.
		SessionsMListDialog dialog = new SessionsMListDialog();
		dialog.show(((Activity) mContext).getFragmentManager(), "rdp_limit");
	}

	@Override
	public void onStartConnection(String resID, CharSequence text) {
		// try to create dialog
		if (mRdpProgressDialog == null) {
			// Not cancelable, so back presses and outside touches do not close the progress dialog
			// while a connection starts.
			mRdpProgressDialog = new RdpProgrssDialog();
			mRdpProgressDialog.setCancelable(false);
		}

		String rcName = null;
		Map m = null;
		Drawable iconDraw = null;

		// An id found in RcSettings supplies the logo and display name.
		m = RcSettings.getInstance().getRc(resID);
		// Otherwise the id is treated as a local file, and the text after its last dot picks the
		// icon: "report.pdf" gives type "pdf". With no dot, lastIndexOf is -1 and the whole id
		// becomes the type.
		if (null == m) { // local file, not in rc map

			// get default
			String type = resID.substring(resID.lastIndexOf(".") + 1);
			iconDraw = mContext.getResources().getDrawable(
					EsUtil.getIcon(mContext, type));

		} else {
			// icon
			iconDraw = IconLoader.getCachedIcon((String) m.get("rc_logo"));

			// name
			rcName = (String) m.get("name");
		}

		// default drawable
		if (iconDraw == null) {
			// Fallback when no cached logo was found. With no rc map entry, the type stays
			// "REMOTEOPEN", which matches no branch and gets the remote app icon.
			String type = "REMOTEOPEN";
			if (m != null) {

				// svc is lowercased because each branch compares against a lowercased constant, so
				// "ShareDesk" and "SHAREDESK" both match.
				type = m.get("svc").toString().toLowerCase();

			}

			if (type.equals("SHAREDESK".toLowerCase())) {
				iconDraw = mContext.getResources().getDrawable(
						R.drawable.rc_type_shared_desktop);
			} else if (type.equals("VIRTUALDESK".toLowerCase())) {
				iconDraw = mContext.getResources().getDrawable(
						R.drawable.rc_type_virtual_desktop);
			} else if (type.equals("REMOTEAPP".toLowerCase())) {
				iconDraw = mContext.getResources().getDrawable(
						R.drawable.rc_type_remote_app);
			} else {
				iconDraw = mContext.getResources().getDrawable(
						R.drawable.rc_type_remote_app);
			}
		}

		// isAdded stops the same fragment from being shown twice when a second start event arrives
		// before the finish event. The dialog is then only updated.
		if (!mRdpProgressDialog.isAdded()) {
			mRdpProgressDialog.show(((Activity) mContext).getFragmentManager(),
							"rdp_progress");
		}

		// The name stays null for local files.
		mRdpProgressDialog.setName(rcName);
		mRdpProgressDialog.setIcon(iconDraw);
		mRdpProgressDialog.setText(text);
	}

	@Override
	public void onStatusChanged(int cur, int all, CharSequence text) {
		// cur and all go to the dialog as progress position and total. Events that arrive after
		// dismissal are dropped.
		if (mRdpProgressDialog != null) {
			mRdpProgressDialog.setProgress(cur, all);
			mRdpProgressDialog.setText(text);
		}
	}
}
