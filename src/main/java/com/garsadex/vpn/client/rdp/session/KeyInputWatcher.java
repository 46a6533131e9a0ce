/*
 * Turns typing in the keyboardedit EditText into remote events sent through
 * RdpView.sendInputEvent. Type 4 sends scan codes, with flag 0 for a press and 49152 for a
 * release, and type 5 sends a raw character. Keys that KeyCodeMapper can map go out from onKey.
 * Other input is found by diffing the text between beforeTextChanged and onTextChanged: removed
 * characters become deletes and inserted ones become key or character events.
 */
package com.garsadex.vpn.client.rdp.session;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.garsadex.vpn.client.rdp.tablet.KeyboardBarView;
import com.garsadex.vpn.client.rdp.tablet.RdpViewActivity;
import com.garsadex.vpn.rdp.util.KeyCodeMapper;

public class KeyInputWatcher implements TextWatcher, View.OnKeyListener {

    private Context context = null;
    private RdpView input = null;
    private KeyMap keyMap = null;
    /**
     * Snapshot taken in beforeTextChanged; onTextChanged compares the new text against it to find
     * where the edit really begins.
     */
    private CharSequence lastText = null;
    private EditText editText = null;
    /**
     * Set by resetText so the one onTextChanged call caused by the filler text is skipped instead
     * of being sent as typing.
     */
    private boolean ignoreChange = false;

    public KeyInputWatcher(Context ctx, RdpView in) {
        context = ctx;
        input = in;
        keyMap = KeyMap.getInstance(context);
        // The context must be an RdpViewActivity holding a keyboardedit view; any other context
        // fails on this cast.
        editText = (EditText) ((RdpViewActivity) context).findViewById(R.id.keyboardedit);
    }

    /**
     * Returns true only when a character with a nonzero scan code comes after a non-ASCII or
     * unmapped one inside [start, limit). For example, an unmapped char followed by 'a' gives
     * true, while 'a' followed by it gives false. A true result makes onTextChanged send the whole
     * run as type 5 characters.
     */
    private boolean hasMappedRun(CharSequence text, int start, int limit) {
        boolean mapTest = false; // Check for a mapping/non-mapping mix.

        for (int p = start; (p < limit); p++) {
            char c = text.charAt(p);
            if (c < 128 && keyMap.getScanCode(c) != 0) {
                if (mapTest) {
                    return true;
                }
            } else {
                mapTest = true;
            }
        }

        return false;
    }

    public void resetText() {
        ignoreChange = true;
        // Ten filler characters keep the field non-empty, so a later delete still removes text and
        // reaches onTextChanged.
        editText.setText("----------");
        editText.setSelection(editText.getText().length());
    }

    public void setInput(RdpView in) {
        input = in;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().length() == 0) {
            resetText();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Remember the current text for comparison in onTextChanged().
        lastText = s.toString();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int scanCode = KeyCodeMapper.toScancode(keyCode);
        // Scan code 14 is left to the EditText, so the resulting removal is sent once, from
        // onTextChanged.
        if (scanCode == 14) {
            return false;  // we handle "delete" in onTextChanged();
        }

        if (scanCode != 0) {
            switch (event.getAction()) {
                case (KeyEvent.ACTION_DOWN): {
                    input.sendInputEvent(4, 0, scanCode);
                    return true;
                }

                case (KeyEvent.ACTION_UP): {
                    input.sendInputEvent(4, 49152, scanCode);
                    ((RdpViewActivity) context).getBottomBar().releaseModifiers();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (ignoreChange) {
            ignoreChange = false;
            return;
        }

        KeyboardBarView bar = ((RdpViewActivity) context).getBottomBar();
        // While a modifier is held on the bar, only the last inserted character is sent, as one
        // press and release, and then the modifiers are released.
        if (bar.isMetaKeyDown() || bar.isCtrlDown() || bar.isAltDown()) {
            int lastPos = (start + count) - 1;
            if (lastPos >= 0) {
                int lastChar = s.charAt(lastPos);
                if ((lastChar & 0x80) == 0) {
                    int lastCode = keyMap.getScanCode(s.charAt(lastPos));
                    // With meta held, scan code 38 is dropped entirely when the connection's
                    // rcType is 2 or 5.
                    if (lastCode == 38 && bar.isMetaKeyDown())
                    {
                        if (input.getConn().options.rcType == 2
                                || input.getConn().options.rcType == 5) {
                            return;
                        }
                    }

                    int keycode = lastCode;
                    input.sendInputEvent(4, 0, keycode);
                    input.sendInputEvent(4, 49152, keycode);
                    bar.releaseModifiers();
                    return;
                }
            }
        }

        int oldEndPos = start + before;
        int newEndPos = start + count;
        int minEndPos = Math.min(oldEndPos, newEndPos);
        int startPos = 0;
        // Skips the characters the edit left unchanged. For example, "teh" replaced by "the" at
        // start 10, with before 3 and count 3, stops at 11, so two deletes and then 'h' and 'e'
        // are sent.
        for (startPos = start; startPos < minEndPos; startPos++) {
            if (s.charAt(startPos) != lastText.charAt(startPos)) {
                break;
            }
        }

        // If we removed characters, send delete(s).
        for (int p = startPos; p < oldEndPos; p++) {
            input.sendInputEvent(4, 0, 14);  // press "delete".
            input.sendInputEvent(4, 49152, 14);  // release "delete".
        }

        // If we both removed characters and added characters, insert a delay here.
        if ((startPos < oldEndPos) && (startPos < newEndPos)) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        boolean mapped = hasMappedRun(s, startPos, newEndPos);

        // If we inserted characters, send them.
        // Characters that can't be mapped to a scan code are sent as unicode.
        for (int p = startPos; p < newEndPos; p++) {
            char c = s.charAt(p);
            if (c < 128 && !mapped) {
                int keycode = keyMap.getScanCode(c);
                if (keycode != 0) {
                    boolean isSpecialChar = keyMap.isSpecialChar(c);
                    // Uppercase letters and KeyMap's special characters are sent with scan code 54
                    // pressed around both the key's press and its release.
                    if ((c >= 'A' && c <= 'Z') || isSpecialChar) {
                        input.sendInputEvent(4, 0, 54);
                        input.sendInputEvent(4, 0, keycode);
                        input.sendInputEvent(4, 49152, 54);
                        input.sendInputEvent(4, 0, 54);
                        input.sendInputEvent(4, 49152, keycode);
                        input.sendInputEvent(4, 49152, 54);
                    } else {
                        input.sendInputEvent(4, 0, keycode);
                        input.sendInputEvent(4, 49152, keycode);
                    }
                    continue;
                }
            }
            
            input.sendInputEvent(5, 0, c);
            input.sendInputEvent(5, 49152, c);
        }
    }
}
