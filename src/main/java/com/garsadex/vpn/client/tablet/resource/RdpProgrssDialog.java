package com.garsadex.vpn.client.tablet.resource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.R;

public class RdpProgrssDialog extends DialogFragment {

	/**
	 * name of resource
	 */
	private CharSequence mName = null;

	/**
	 * icon of resource
	 */
	private Drawable mIcon = null;

	/**
	 * text to show
	 */
	private CharSequence mText = null;

	/**
	 * indicate if dialog is dismissed
	 */
	private boolean mDismissed = true;

	/**
	 * indicate if dialog should be dismissed after it is resumed
	 */
	private boolean mDismissPending = false;

	/**
	 * view to show icon
	 */
	private ImageView mIconView = null;

	/**
	 * view to show name
	 */
	private TextView mNameView = null;

	/**
	 * view to show text
	 */
	private TextView mTextView = null;

	/**
	 * progress bar
	 */
	private ProgressBar mProgressBar = null;

	@Override
	public void dismiss() {
		if (mDismissed) {
			// dialog has been dismissed yet, there is no need to dismiss it
			// again
		} else if (isResumed()) {
			// this instance is resumed, it can be dismissed immediately
			super.dismiss();
		} else {
			// this instance will be dismissed after its onResume
			mDismissPending = true;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.rdp_progress_dialog, null);

		mIconView = (ImageView) v.findViewById(R.id.resource_icon);
		mNameView = (TextView) v.findViewById(R.id.resource_name);
		mTextView = (TextView) v.findViewById(R.id.status_text);
		mProgressBar = (ProgressBar) v.findViewById(R.id.status_progress);
		mProgressBar.setIndeterminate(true);

		mIconView.setImageDrawable(mIcon);
		mNameView.setText(mName);
		mTextView.setText(mText);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.progress_dialog_title);
		builder.setCancelable(false);
		builder.setView(v);
		builder.setPositiveButton(R.string.activity_base_cancel,
				new RdpProgressCancelListener(this));

		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		mDismissed = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mDismissPending && !mDismissed) {
			super.dismiss();
			mDismissPending = false;
		}
	}

	/**
	 * set icon of resource
	 */
	public void setIcon(Drawable icon) {
		mIcon = icon;

		if (mIconView != null) {
			mIconView.setImageDrawable(mIcon);
		}
	}

	/**
	 * set name of resource
	 */
	public void setName(CharSequence name) {
		mName = name;

		if (mNameView != null) {
			mNameView.setText(mName);
		}
	}

	/**
	 * set progress, shown by progress bar
	 */
	public void setProgress(int cur, int all) {
		if (mProgressBar != null) {
			mProgressBar.setIndeterminate(false);
			mProgressBar.setMax(all);
			mProgressBar.setProgress(cur);
		}
	}

	/**
	 * set text to show
	 */
	public void setText(CharSequence text) {
		mText = text;

		if (mTextView != null) {
			mTextView.setText(text);
		}
	}


	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);

		mDismissed = false;
	}
}
