/*
 * Pull-to-refresh header: a layout that starts at zero height and tracks one of three states,
 * DOWN, UP and UPDATA. setState changes the tip text and swaps the arrow image with a progress
 * bar. It turns the arrow 180 degrees when the state flips between DOWN and UP, and clears it when
 * UPDATA begins. setHeaderViewHeight resizes the inner layout, setTime writes the update label,
 * and setSTATE only stores the value without touching the views.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HeaderView extends LinearLayout {

	public static final byte DOWN = 0;
	public static final byte UP = 1;
	public static final byte UPDATA = 2;
	private byte STATE = 0;
	private RotateAnimation animation1;
	private RotateAnimation animation2;
	private ImageView imageView;
	private LinearLayout linearLayout;
	private ProgressBar progressBar;
	private TextView mTvTime;
	private TextView mTvTips;

	public HeaderView(Context context) {
		super(context);
		initView(context);
	}

	public int getHeadHeight() {
		return linearLayout.getHeight();
	}

	public ImageView getImageView() {
		return imageView;
	}

	public LinearLayout getLinearLayout() {
		return linearLayout;
	}

	public byte getSTATE() {
		return STATE;
	}

	/**
	 * animation1 turns the arrow from 0 to -180 degrees about its centre and animation2 turns it
	 * back; fillAfter holds the end angle after each 200 ms run.
	 */
	public void initAnimation() {
		animation1 = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation2 = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation1.setDuration(200);
		animation2.setDuration(200);
		animation1.setFillAfter(true);
		animation2.setFillAfter(true);
	}

	public void initView(Context context) {
		linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				2131296309, null);
		// Height 0 hides the header until a caller enlarges it through setHeaderViewHeight.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0);
		addView(linearLayout, layoutParams);
		this.mTvTips = ((TextView) linearLayout.findViewById(R.id.header_TV1));
		this.mTvTime = ((TextView) linearLayout.findViewById(R.id.header_TV2));
		this.imageView = ((ImageView) linearLayout.findViewById(R.id.header_IM));
		this.progressBar = ((ProgressBar) linearLayout.findViewById(R.id.header_PB));
		initAnimation();
	}

	public void setHeaderViewHeight(int value) {
		int height = value;
		// Negative heights clamp to 0, so -25 becomes 0 and callers can pass a raw pull offset.
		if (value < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout
				.getLayoutParams();
		layoutParams.height = height;
		linearLayout.setLayoutParams(layoutParams);
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public void setLinearLayout(LinearLayout linearLayout) {
		this.linearLayout = linearLayout;
	}

	public void setSTATE(byte state) {
		this.STATE = state;
	}

	public void setState(byte state) {
		// A repeated state updates the text but does not replay the rotation, because each
		// animation runs only on a change between DOWN and UP.
		switch (state) {
		case DOWN: {
			this.mTvTips.setText(getContext().getString(
					2131493240));
			this.imageView.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.GONE);

			/* 从向上变为向下 */
			if (this.STATE == UP) {
				this.imageView.startAnimation(animation2);
			}
			this.STATE = DOWN;
			break;
		}
		case UP: {
			this.mTvTips.setText(getContext().getString(
					2131493386));
			this.imageView.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.GONE);

			/* 从向下变为向上 */
			if (this.STATE == DOWN) {
				this.imageView.startAnimation(animation1);
			}
			this.STATE = UP;
			break;
		}
		case UPDATA: {
			this.mTvTips.setText(getContext().getString(
					2131493067));
			this.imageView.clearAnimation();
			this.imageView.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.VISIBLE);

			switch (this.STATE) {
			case UP: {
				break;
			}
			case DOWN: {
				break;
			}
			default:
				break;
			}
			this.STATE = UPDATA;
		}
		// UPDATA also reaches this branch and stores the same value; any other byte is stored
		// without changing the views.
		default:
			this.STATE = state;
			break;
		}
	}

	public void setTime() {

		Date date = new Date();
		// Formats the current time as month-day hour:minute using the default locale.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		String time = format.format(date);
		this.mTvTime.setText(getContext().getString(
				2131493065)
				+ time);
	}

}
