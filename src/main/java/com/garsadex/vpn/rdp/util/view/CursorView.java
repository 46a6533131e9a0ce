/*
 * Draws a remote cursor image so that its hotspot sits at the view's center, and during layout
 * moves the parent so that this center lands on the cursor's position. setCursor only triggers a
 * redraw, so the parent moves on the next layout pass.
 */
package com.garsadex.vpn.rdp.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garsadex.vpn.rdp.proto.CursorInfo;

public class CursorView extends View
{
	private CursorInfo cursor = null;
	private Paint paint = null;

	public CursorView(Context context)
	{
		super(context);
		this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	public CursorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	public CursorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	private void updateParentPosition()
	{
		if (this.cursor == null)
			return;

		View parent = (View) this.getParent();
		// Centers the parent on the cursor point: a 64x64 parent with the cursor at (300, 200)
		// gets left 268 and top 168.
		int left = this.cursor.x - parent.getWidth() / 2;
		int top = this.cursor.y - parent.getHeight() / 2;

		// We don't update the parent when width or height is 0.
		if (parent.getWidth() == 0 || parent.getHeight() == 0)
			return;

		// Calls layout only when the position differs, so an unchanged cursor causes no extra
		// layout call.
		if (parent.getLeft() != left || parent.getTop() != top)
		{
			parent.layout(left, top, left + parent.getWidth(), top + parent.getHeight());
		}
	}

	public void setCursor(CursorInfo cursor)
	{
		this.cursor = cursor;
		this.postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (this.cursor == null)
			return;

		float density = this.getContext().getResources().getDisplayMetrics().density;
		// Works in density-independent units: a 96-pixel width at density 2 gives 24, and with
		// hotX 4 the image starts at 20, which the scale below turns into 40 pixels so the hotspot
		// falls on pixel 48.
		float left = this.getWidth() / density / 2 - this.cursor.hotX;
		float top = this.getHeight() / density / 2 - this.cursor.hotY;

		canvas.scale(density, density);

		synchronized (this.cursor)
		{
			try
			{
				if (this.cursor.pixels != null)
				{
					canvas.drawBitmap(
							this.cursor.pixels,
							0, this.cursor.width,
							left, top,
							this.cursor.width, this.cursor.height,
							true,
							this.paint);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		this.updateParentPosition();
	}
}
