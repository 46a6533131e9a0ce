/*
 * Watches a name field of EsShareActivity, deleting each string listed in EsUtil.mSpecialStr and
 * cutting the text to at most 255 characters.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

public class ShareTextListener implements TextWatcher {

    final EsShareActivity activity;
    private EditText      mEdit;

    public ShareTextListener(EsShareActivity activity, EditText edit) {
        this.activity = activity;
        this.mEdit = edit;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            String str = s.toString();
            // Each setText makes afterTextChanged run again with the edited text, and the cursor
            // is moved to the end after every change so typing continues there.
            for (int i = 0; i < EsUtil.mSpecialStr.length; i++) {
                if (str.contains(EsUtil.mSpecialStr[i])) {
                    str = str.replace(EsUtil.mSpecialStr[i], "");
                    mEdit.setText(str);
                    mEdit.setSelection(str.length());
                }
            }
            // Example: pasting 300 allowed characters keeps the first 255 with the cursor after
            // the last one.
            if (str.length() > 255) {
                mEdit.setText(str.substring(0, 255));
                mEdit.setSelection(255);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
