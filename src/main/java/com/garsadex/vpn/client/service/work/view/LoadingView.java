/*
 * Builds a full-screen loading indicator entirely in code: a vertical LinearLayout centered inside
 * this RelativeLayout holds a spinning ProgressBar above a TextView, and setMessage changes only
 * that text.
 */
package com.garsadex.vpn.client.service.work.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadingView extends RelativeLayout {
	private final TextView messageView;

	public LoadingView(Context context) {
		super(context);
		// Fill the parent in both directions so that centering the column below puts it in the
		// middle of the whole area.
		this.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout container = new LinearLayout(context);
		addView(container);
		container.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// CENTER_IN_PARENT places the spinner-and-text column in the middle of this view both
		// ways.
		containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setLayoutParams(containerParams);
		// Centers each child across the column, so the spinner lines up over a wider or narrower
		// message.
		container.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

		ProgressBar progressBar = new ProgressBar(context);
		container.addView(progressBar);
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		messageView = new TextView(context);
		container.addView(messageView);
		messageView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setMessage(String text) {
		messageView.setText(text);
	}
}
