/*
 * Turns touches on a side button into pointer and wheel input for an RDP view. Mode 0 turns
 * horizontal drags and taps into sendClick calls carrying an X offset; mode 1 turns vertical ones
 * into sendWheelAtCursor calls. A drag sends one event per caption length, from dpToPx(32) scaled
 * by the session scale. A drag sets the moved flag, which stops the following ACTION_UP from also
 * counting as a tap.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.garsadex.vpn.client.rdp.session.RdpView;
import com.garsadex.vpn.rdp.util.DensityUtil;

/**
 * 远程桌面左右两侧的拖拽按键。
 */
public class RdpDragButton extends ImageView
{
	/**
	 * For each mode, the idle image first and then the pressed image.
	 */
	private int[][] imageResIds = {
			{ 2131099907, 2131099908 },
			{ 2131099909, 2131099910 } };

	/**
	 * 本按钮所属RDP会话。
	 */
	private RdpView session = null;
	
	/**
	 * 按钮类别。0为左侧（光标左右移动），1为右侧（光标上下移动）。
	 */
	private int mode = 0;
	
	/**
	 * 拖动起始点的横坐标。
	 */
	private float downX = 0;
	/**
	 * 拖动起始点的纵坐标。
	 */
	private float downY = 0;
	/**
	 * 是否已经拖动过
	 * true 为已拖动
	 * false为未拖动
	 */
	private boolean moved = false;

	/**
	 * @param context
	 *            上下文
	 * @param session
	 *            所属RDP会话
	 * @param mode
	 *            按钮类别
	 */
	public RdpDragButton(Context context, RdpView session, int mode)
	{
		super(context);
		this.session = session;
		// Any other mode value leaves mode at 0 and sets no image.
		if (mode == 0 || mode == 1)
		{
			this.mode = mode;
			setImageResource(imageResIds[mode][0]);
		}
	}

	private void handleTap(MotionEvent event)
	{
		if (mode == 0)
		{
			// Midpoint of the button's left and right edges; a tap sends the raw touch X minus
			// this value.
			int halfWidth = (getLeft() + getRight()) / 2;
			session.sendClick((int) (event.getRawX() - halfWidth), 0, 0);
		}
		else
		{
			int halfHeight = (getTop() + getBottom()) / 2;
			session.sendWheelAtCursor((int) (event.getRawY() - halfHeight));
		}
	}

	private void handleVerticalDrag(View view, MotionEvent event)
	{
		float move = event.getRawY();
		int caption = DensityUtil.dpToPx(session.getContext(), 32);
		
		// Example: with a caption of 64 px and a scale of 1, a finger 150 px below downY gives
		// times 2. That sends two wheel events of 150 each and moves downY 128 toward the finger,
		// leaving a 22 px remainder for later moves.
		int times = (int) (Math.abs(move - downY) / session.getScale() / caption);
		
		for(int i=0; i<times; i++) {
			session.sendWheelAtCursor((int) (move - downY));
		}
		float step = (float) (times * caption * session.getScale());
		downY = (move - downY < 0) ? downY-step : downY+step;
		if(times > 0) {
			moved = true;
		}
	}

	private void handleHorizontalDrag(View view, MotionEvent event)
	{
		float move = event.getRawX();
		int caption = DensityUtil.dpToPx(session.getContext(), 32);
		
		// Same stepping as the vertical case, but along X and with sendClick.
		int times = (int) (Math.abs(move - downX) / session.getScale() / caption);
		for(int i=0; i<times; i++) {
			session.sendClick((int) (move - downX), 0, 0);
		}
		
		float step = (float) (times * caption * session.getScale());
		downX = (move - downX < 0) ? downX-step : downX+step;
		if(times > 0) {
			moved = true;
		}
	}

	/**
	 * 设置RDP会话。
	 * 
	 * @param sesssion
	 *            RDP会话
	 */
	public void setSession(RdpView sesssion)
	{
		this.session = sesssion;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				setImageResource(imageResIds[mode][1]);
				break;

			case MotionEvent.ACTION_UP:
				setImageResource(imageResIds[mode][0]);
				if(moved)
				{
					moved = false;
				}
				else
				{
					handleTap(event);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mode == 0)
				{
					handleHorizontalDrag(this, event);
				}
				else if (mode == 1)
				{
					handleVerticalDrag(this, event);
				}
				break;
		}
		
		// Every touch is consumed so that this button receives the whole gesture.
		return true;
	}
}
