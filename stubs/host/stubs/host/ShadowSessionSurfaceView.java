package stubs.host;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's compositor: Robolectric gives a SurfaceView a holder without a surface, so the remote session's view
 * (RdpView, drawn from its render thread) would have nowhere to draw. This holder has one, backed by a texture.
 */
@Implements(SurfaceView.class)
public class ShadowSessionSurfaceView extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	static class Holder extends FakeSurfaceHolder {
		private final Surface surface = new Surface(new SurfaceTexture(0));

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return surface.lockCanvas(dirty);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			surface.unlockCanvasAndPost(canvas);
		}
	}
}
