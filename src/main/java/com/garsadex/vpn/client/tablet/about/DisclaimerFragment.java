/*
 * Shows one disclaimer text as an alert chosen by the type argument. newInstance stores the enum
 * name and onCreateDialog turns it back into the enum. When the dialog is dismissed, it reopens
 * the disclaimer popup on its ConnectActivity.
 */
package com.garsadex.vpn.client.tablet.about;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garsadex.vpn.client.tablet.ConnectActivity;
import com.garsadex.vpn.client.tablet.R;

/** The user agreement or the privacy policy, opened from the first-run disclaimer; closing it brings the disclaimer back. */
public class DisclaimerFragment extends DialogFragment {
	private static final String KEY_TYPE = "type";

	public static DisclaimerFragment newInstance(DisclaimerFragment$TYPE type) {
		DisclaimerFragment fragment = new DisclaimerFragment();
		Bundle args = new Bundle();
		// The enum travels as its name, so valueOf in onCreateDialog must receive a name that
		// exists, or it throws IllegalArgumentException.
		args.putString(KEY_TYPE, type.name());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean agreement = DisclaimerFragment$TYPE.valueOf(getArguments().getString(KEY_TYPE))
				== DisclaimerFragment$TYPE.USER_AGREENMENT;
		return new AlertDialog.Builder(getActivity())
				.setTitle(agreement ? R.string.user_agreement_title : R.string.privacy_policy_title)
				.setMessage(agreement ? R.string.user_agreement_text : R.string.privacy_policy_text)
				.setPositiveButton(R.string.dialog_ok, null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// instanceof is false for any other host and for null, so then nothing is reopened.
		if (getActivity() instanceof ConnectActivity) {
			ConnectActivity activity = (ConnectActivity) getActivity();
			activity.openTabletPopupWindow(activity);
		}
	}
}
