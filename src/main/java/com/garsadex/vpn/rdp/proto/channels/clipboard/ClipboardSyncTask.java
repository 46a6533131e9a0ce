/*
 * Polls the Android clipboard for ClipboardChannel on each timer run, refreshing the cached text
 * and sending a new format list when the text's hash changes.
 */
package com.garsadex.vpn.rdp.proto.channels.clipboard;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.TimerTask;

class ClipboardSyncTask extends TimerTask {
	/**
	 * Used by startMonitor as the timer period, in milliseconds.
	 */
	static final long DEFAULT_INTERVAL = 1000;
	final ClipboardChannel cb;

	ClipboardSyncTask(ClipboardChannel cb) {
		this.cb = cb;
	}

	@Override
	public void run() {
		synchronized (cb.clipboardManager) {
			int newClipboardHash;
			CharSequence text = cb.clipboardManager.getText();
			if (text == null) {
				cb.clipboardText = null;
				newClipboardHash = 0;
			} else {
				cb.clipboardText = text.toString();
				newClipboardHash = cb.clipboardText.hashCode();
			}
			// A null clipboard hashes to 0, so when text is cleared NO_FORMATS is sent once.
			if (newClipboardHash != cb.clipboardHash) {
				try {
					cb.clipboardHash = newClipboardHash;
					cb.sendFormatList(text == null ? ClipboardChannel.NO_FORMATS
							: ClipboardChannel.TEXT_FORMATS);
				} catch (Exception e) {
					Log.error(ClipboardChannel.TAG, "Error sending clipboard sync packet.", e);
				}
			}
		}
	}

}
