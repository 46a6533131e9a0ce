/*
 * Translates Android key codes for shift, tab, delete and the four direction-pad keys into
 * keyboard scan codes. Both shift keys return the same code, so callers cannot tell them apart
 * from the result.
 */
package com.garsadex.vpn.rdp.util;

import android.view.KeyEvent;

public class KeyCodeMapper {
	// Android 键码转换为扫描码，未知键返回0
	public static int toScancode(int code) {
		switch (code) {
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			return 0x2A;
		case KeyEvent.KEYCODE_TAB:
			return 0x0F;
		case KeyEvent.KEYCODE_DEL:
			return 0x0E;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 0xCB;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 0xCD;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 0xC8;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 0xD0;
		}

		return 0x00;
	}
}
