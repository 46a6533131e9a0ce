/*
 * Callback interface for connection events: sound, screen region and pointer updates, flags, text,
 * status, size and position changes, and the end of a session.
 */
package com.garsadex.vpn.rdp.proto;

public interface RdpListener {
	public void onSoundReceived(int hz, int ms);

	public void onRectUpdated(int x, int y, int resource);

	public void onRegionUpdated(int x, int y, int right, int bottom);

	public void onFlagChanged(int flag, int id, boolean state);

	public void onTextReceived(int id, String text);

	public void onStatusChanged(int status);

	public void onSizeChanged(int width, int height);

	public void onPointerMoved(int x, int y);

	public void onPositionChanged(int x, int y);

	public void onFinished();
}
