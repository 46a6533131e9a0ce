/*
 * Shared helpers for activities built on SvpnActivity: alert dialogs with an OK button, hiding the
 * soft keyboard, making an EditText read-only and reading a stream into a string. The overloads
 * that take resource ids turn them into strings and delegate to the String forms. Each String form
 * builds and shows a new AlertDialog on the given context, but takes its button text from this
 * activity.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.SvpnActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BaseActivity extends SvpnActivity
{
    public void errorAlert(Context context, int id)
    {
        Resources rs = context.getResources();
        String str = rs.getString(id);
        errorAlert(context, str);
    }

    public void errorAlert(Context context, String error)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Titles the dialog with the error string and the platform alert icon. A null listener
        // means the OK button only dismisses the dialog.
        builder.setTitle(this.getString(R.string.error)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(error)
                .setPositiveButton(this.getString(R.string.ok_text), null);
        builder.create().show();
    }

    protected void hideSoftInput()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so the call
        // does nothing.
        if (view != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected String inputStream2String(InputStream is) throws IOException
    {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        int result = 0;
        // Reads one byte at a time until read returns -1 at end of stream. The caller keeps
        // ownership of the stream, which is left open, and toString decodes the bytes with the
        // platform default charset.
        while ((result = is.read()) != -1)
        {
            bao.write(result);
        }
        return bao.toString();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    protected void setEditTextViewReadOnly(EditText textView)
    {
        // Clearing both focusable flags stops the field from taking focus by key or touch, so the
        // keyboard never opens for it, while its text stays visible.
        textView.setCursorVisible(false);
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
    }

    /**
     * Show alert message.
     */
    protected void showAlertMsg(Context context, int titleId, int msgId)
    {
        showAlertMsg(context, this.getString(titleId), this.getString(msgId));
    }

    /**
     * Show alert message.
     */
    protected void showAlertMsg(Context context, String title, String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(msg).setPositiveButton(this.getString(R.string.ok_text), null);
        builder.create().show();
    }

    /**
     * Show alert message, specify callback.
     */
    protected void showAlertMsg(Context context, String title, String msg, DialogInterface.OnClickListener cmd)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The listener receives the dialog and the button id when OK is pressed. Passing null
        // behaves like the overload above.
        builder.setTitle(title).setMessage(msg).setPositiveButton(this.getString(R.string.ok_text), cmd);
        builder.create().show();
    }
}
