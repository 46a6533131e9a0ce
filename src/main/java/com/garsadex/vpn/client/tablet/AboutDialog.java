/*
 * Shows an About alert dialog that inflates the about layout, puts a formatted version string in
 * it, and opens a LogDialog from a button inside; OK only closes it.
 */
package com.garsadex.vpn.client.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.setting.BaseDialogFragment;

public class AboutDialog extends BaseDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.menu_about));
		// A null listener means OK just dismisses the dialog.
		builder.setPositiveButton(R.string.dialog_ok, null);

		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.about, null);

		TextView versionTv = (TextView) contentView
				.findViewById(R.id.about_version);
		// The version text is fixed here and substituted into the about_version format string.
		String versionInfo = "7.6.9.2103";
		String version = String.format(getString(R.string.about_version),
				versionInfo);
		versionTv.setText(version);

		Button logBtn = (Button) contentView.findViewById(R.id.log_info);
		logBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
    			LogDialog logFragment = new LogDialog();
    			// The log dialog is added through the fragment manager under the tag log_dialog,
    			// on top of this dialog.
    			logFragment.show(getFragmentManager(), "log_dialog");
			}
		});

		builder.setView(contentView);
		return builder.create();
	}
}
