/*
 * Tracks whether the view's surface exists by setting destroyed on the create and destroy
 * callbacks; size and format changes are ignored.
 */
package com.garsadex.vpn.client.rdp.session;

import android.view.SurfaceHolder;

public class SurfaceState implements SurfaceHolder.Callback
{
  public boolean destroyed = false;

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    this.destroyed = false;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    this.destroyed = true;
  }
}
