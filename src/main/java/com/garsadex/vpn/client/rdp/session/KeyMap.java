/*
 * Loads one shared table from the raw keymap resource that maps integer codes to scan codes, plus
 * a fixed set of punctuation marks checked by isSpecialChar. KeyInputWatcher queries it with
 * characters widened to int. getInstance builds the single instance on its first call, and a
 * result of 0 from getScanCode means no mapping.
 */
package com.garsadex.vpn.client.rdp.session;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class KeyMap 
{
    private final static String TAG = "a";

    /**
     * Created in the constructor before loadKeyMap runs, because loadKeyMap writes into it.
     */
    private Map scanCodes = null;
    
    HashMap specialChars = new HashMap();

    private static KeyMap instance = null;

    private KeyMap(Context context)
    {
        scanCodes = new HashMap();
        loadKeyMap(context, R.raw.keymap);
        initSpecialChars();
    }
    
    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static KeyMap getInstance(Context context)
    {
        synchronized(KeyMap.class) {
            if (instance == null) {
                instance = new KeyMap(context);
            }
        }
        return instance;
    }
        
    private void initSpecialChars() {
        // 需要配合Shift键输入的字符
        specialChars.put('~', true);
        specialChars.put('!', true);
        specialChars.put('@', true);
        specialChars.put('#', true);
        specialChars.put('$', true);
        specialChars.put('%', true);
        specialChars.put('^', true);
        specialChars.put('&', true);
        specialChars.put('_', true);
        specialChars.put('+', true);
        specialChars.put('(', true);
        specialChars.put(')', true);
        specialChars.put('{', true);
        specialChars.put('}', true);
        specialChars.put('"', true);
        specialChars.put(':', true);
        specialChars.put('|', true);
        specialChars.put('?', true);
        specialChars.put('<', true);
        specialChars.put('>', true);
    }
    
    /**
     * Zero, negative and unknown codes all return 0 and log a warning, so callers treat 0 as
     * unmapped.
     */
    public int getScanCode(int keycode) {
        if ((keycode > 0) && scanCodes.containsKey(keycode)) {
            return ((Integer)scanCodes.get(keycode));
        }
        
        Log.warn(TAG, "keyCode<" + String.valueOf(keycode) + "> can't map to scanCode!");
        return 0;
    }
    
    public void loadKeyMap(Context context, int resId) {
        InputStream input = context.getResources().openRawResource(resId);        
        if (null == input) {
            Log.error(TAG, "do not find the keymap file!");
            return;
        }
        
        DataInputStream dis = null;
        try {
            String line = null;
            dis = new DataInputStream(input);
            
            // Each non-empty line not starting with '#' is split on single spaces. With three or
            // more fields, field 1 is the key and field 2, minus its first two chars, is parsed as
            // hex, so "k 65 0x1e" maps 65 to 30. A later line with the same key overwrites the
            // earlier one.
            while (dis.available() != 0) {
                line = dis.readLine();
                if (line != null && line.length() > 0) {
                    if (line.charAt(0) == '#') {
                        continue;
                    }

                    String[] s = line.split(" ");
                    if (s.length >= 3) {
                        scanCodes.put(Integer.parseInt(s[1]), Integer.parseInt(s[2].substring(2), 16));
                    }
                }
            }

            dis.close();                    
        } catch (Exception e) {
            Log.error(TAG, "read file error, " + e.getMessage());
        } finally {
            try {
                if (null != dis) {
                    dis.close();
                }
                
                if (null != input) {
                    input.close();
                }
            } catch (IOException e) {
                Log.error(TAG, e.getMessage());
            }
        }
    }

    public boolean isSpecialChar(char c) {
        return specialChars.containsKey(c);
    }
}
