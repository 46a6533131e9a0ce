/*
 * Callbacks that RdpView uses to report cursor and touch moves, scroll changes and zoom requests
 * to its owner, with no null checks.
 */
package com.garsadex.vpn.client.rdp.session;

public abstract interface RdpViewListener
{
  public abstract void onCursorChanged(int x, int y);

  public abstract void onResetZoom();

  public abstract void onScrollChanged(boolean changed, int x, int y);

  public abstract void onTouchMoved(float x, float y);

  public abstract void onZoomIn();

  public abstract void onZoomOut();
}
