/*
 * ListView with a pull-to-refresh header. onTouchEvent grows the HeaderView while the user drags
 * down from the first row, and setHeadViewHeight switches the header to UP above 60 pixels or back
 * to DOWN. Releasing in UP calls startRefresh, which sets UPDATA, requests a 60-pixel header and
 * calls the OnRersh callback. endRefresh sets DOWN, requests zero height and clears both touch
 * flags.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public class RefreshListView extends ListView {

	private HeaderView headerView;

	private OnRersh onRersh;

	private float pointY;
	private float mStartPoint;
	/**
	 * Drag divisor: a 46-pixel finger move changes the header height by 20 pixels.
	 */
	private float RADIO = 2.3f;
	private boolean mIsTouMode;
	private boolean mIsMoveMode;
	private boolean mIsRefresh;

	public RefreshListView(Context context) {
		super(context);
		this.mIsTouMode = false;
		this.mIsMoveMode = false;
		// When refresh is disabled, drags at the top are still consumed but the header does not
		// grow.
		this.mIsRefresh = true;
		initView(context);
	}

	public void endRefresh(boolean arg0) {

		headerView.setState(HeaderView.DOWN);
		if (arg0) {
			this.headerView.setTime();
		}
		setHeadViewHeight(-this.headerView.getHeadHeight());
		this.mIsTouMode = false;
		this.mIsMoveMode = false;
	}

	public HeaderView getHeaderView() {
		return this.headerView;
	}

	public OnRersh getOnRersh() {
		return this.onRersh;
	}

	public boolean getRefreshEnable() {
		return this.mIsRefresh;
	}

	public void initView(Context context) {
		this.headerView = new HeaderView(context);
		this.headerView.setTime();
		setDividerHeight(1);
		setFastScrollEnabled(true);
		int color = Color.argb(0, 0, 0, 0);
		setCacheColorHint(color);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(layoutParams);
		setHeaderDividersEnabled(true);
		addHeaderView(this.headerView);
	}

	/**
	 * Reading the flag also clears it, so a second call returns false until another drag moves
	 * more than 20 pixels below the press point.
	 */
	public boolean isMoveMode() {
		boolean flag = this.mIsMoveMode;
		this.mIsMoveMode = false;
		return flag;
	}

	public boolean isTouchMode() {
		return this.mIsTouMode;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: {

			if (this.mIsTouMode) {
				return true;
			}
			this.pointY = event.getY();
			this.mStartPoint = event.getY();
			break;
		}
		case MotionEvent.ACTION_UP: {
			switch (this.headerView.getSTATE()) {
			case HeaderView.DOWN: {
				// Released before arming: the header shrinks by the outer view's height, and the
				// clamp in setHeaderViewHeight stops it at 0.
				setHeadViewHeight(-this.headerView.getHeight());
				break;
			}
			case HeaderView.UP: {
				startRefresh();
				this.mIsTouMode = true;
				break;
			}
			default:
				return super.onTouchEvent(event);
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			float value = event.getY() - this.pointY;
			this.pointY = event.getY();
			if (event.getY() - this.mStartPoint > 20) {
				this.mIsMoveMode = true;
			}
			// The header is resized only outside UPDATA, with the first row visible, while the new
			// height stays at 0 or above. For example, a 23-pixel upward move with a 5-pixel
			// header gives -10 + 5 < 0, which falls through to normal scrolling.
			if ((this.headerView.getSTATE() != HeaderView.UPDATA)
					&& (getFirstVisiblePosition() == 0)
					&& (value / this.RADIO + this.headerView.getHeadHeight() >= 0)) {
				if (this.mIsRefresh) {
					setHeadViewHeight(value / this.RADIO);
				}
				return true;
			}
			break;

		}
		}

		return super.onTouchEvent(event);

	}

	public void setHeadViewHeight(float marginTop) {

		this.headerView.setHeaderViewHeight((int) (marginTop + this.headerView
				.getHeadHeight()));
		if (this.headerView.getSTATE() != HeaderView.UPDATA) {
			// Above 60 pixels the header arms the refresh, from 1 to 60 pixels it goes back to
			// DOWN, and at 0 or less the state is left unchanged.
			if (this.headerView.getLinearLayout().getHeight() > 60) {
				this.headerView.setState(HeaderView.UP);
			} else {

				if (this.headerView.getLinearLayout().getHeight() <= 0) {
					return;
				}
				this.headerView.setState(HeaderView.DOWN);
			}
		}
	}

	public void setHeaderView(HeaderView headerView) {
		this.headerView = headerView;
	}

	public void setOnRersh(OnRersh onRersh) {
		this.onRersh = onRersh;
	}

	public void setRefreshEnable(boolean bRefresh) {
		this.mIsRefresh = bRefresh;
	}

	public void startRefresh() {

		this.headerView.setState(HeaderView.UPDATA);
		setHeadViewHeight(60 - this.headerView.getHeadHeight());
		if (onRersh != null) {
			onRersh.onStartUpdate();
		}
	}
}
