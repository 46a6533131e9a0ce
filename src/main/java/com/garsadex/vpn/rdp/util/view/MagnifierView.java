/*
 * Draws a circular magnifier of the remote screen. setSession wraps the connection bitmap in an
 * oval of diameter twice the radius, and each draw refreshes the shader and maps the area under
 * the view, magnified, into the circle. The view must sit inside an RdpFrameLayout, because its
 * position is measured relative to that ancestor.
 */
package com.garsadex.vpn.rdp.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import com.garsadex.vpn.client.rdp.session.RdpView;

public class MagnifierView extends View
{
	private Bitmap bitmap;
	private int radius = 0;
	private RdpView session = null;
	private ShapeDrawable drawable = null;

	public MagnifierView(Context context)
	{
		super(context);
	}

	public MagnifierView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MagnifierView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setSession(RdpView session, int radius)
	{
		this.session = session;
		this.radius = radius;

		BitmapShader shader = new BitmapShader(session.getConn().getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		this.drawable = new ShapeDrawable(new OvalShape());
		this.drawable.getPaint().setShader(shader);
		this.drawable.getPaint().setFlags(Paint.FILTER_BITMAP_FLAG);
		this.drawable.setBounds(0, 0, this.radius * 2, this.radius * 2);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (this.session == null)
			return;

		// Starts from this view's offset in its parent and adds each ancestor's offset, stopping
		// before the RdpFrameLayout, so the sum is the position inside that layout.
		int offsetX = this.getLeft(), offsetY = this.getTop();

		// Sum up the offsets up to the enclosing RdpFrameLayout
		View layout = (View) this.getParent();

		while (layout != null && !(layout instanceof RdpFrameLayout))
		{
			offsetX += layout.getLeft();
			offsetY += layout.getTop();
			layout = (View) layout.getParent();
		}

		// With no RdpFrameLayout ancestor, nothing is drawn.
		if (layout == null)
			return;

		this.bitmap = this.session.getConn().getBitmap();

		// A new shader on every draw picks up the connection's current bitmap rather than the one
		// captured in setSession.
		BitmapShader shader = new BitmapShader(Bitmap.createBitmap(this.bitmap),
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		this.drawable.getPaint().setShader(shader);

		Matrix m = new Matrix();
		// Moves the remote point under the offset plus half the radius to the circle's origin,
		// then magnifies by twice the session scale.
		m.postTranslate(
				-this.session.toRemoteX((float) (offsetX + this.radius / 2)),
				-this.session.toRemoteY((float) (offsetY + this.radius / 2)));
		m.postScale(this.session.getScale() * 2, this.session.getScale() * 2);
		this.drawable.getPaint().getShader().setLocalMatrix(m);

		try
		{
			this.drawable.draw(canvas);
		}
		catch (Exception e)
		{
		}
	}
}
