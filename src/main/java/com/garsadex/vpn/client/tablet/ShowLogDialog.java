/*
 * Shows the app's log file in a text view inside an alert dialog, with buttons to switch between
 * the current and the older log and to send the log. Both file names are formatted with the
 * package name and resolved under the app's external files directory. getLogString reads a whole
 * file through a shared 8192-byte buffer. The send button hands off to the LogDialog fragment
 * tagged log_dialog, which must already be in the fragment manager.
 */
package com.garsadex.vpn.client.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.setting.BaseDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ShowLogDialog extends BaseDialogFragment implements View.OnClickListener {
    // the file Log writes: <external files>/garsadex/process/<process>.log
    private static final String LOG_FILE_NAME = "garsadex/process/%s.log";
    /**
     * Name of the previous log, formatted the same way as the current one.
     */
    private static final String OLD_LOG_FILE_NAME = "garsadex/process/%s.old.log";
    /**
     * Read buffer and byte count are kept as fields and reused by every read.
     */
    byte[] buffer = new byte[8192];
    private View rootView = null;
    int count;

    // reads the whole log file of the app's process, or null if it does not exist
    private String getLogString(String fileName) throws IOException {
        File file = new File(getActivity().getExternalFilesDir(null), String.format(fileName, getActivity().getPackageName()));
        if (!file.exists()) {
            return null;
        }
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        FileInputStream stream = new FileInputStream(file);
        // read returns -1 at end of file, which ends the loop.
        while ((this.count = stream.read(this.buffer)) > 0) {
            builder.write(this.buffer, 0, this.count);
        }
        stream.close();
        // The bytes are decoded once, after all of them are read, so a multi-byte UTF-8 character
        // split across two reads still decodes correctly.
        return builder.toString("utf-8");
    }

    @Override
    public void onClick(View v) {
        // Stays null when the file is missing, reading fails or the id matches no case, which
        // leaves the text view empty.
        String log = null;
        switch (v.getId()) {
            case R.id.newLogButton:
                try {
                    log = getLogString(LOG_FILE_NAME);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            case R.id.oldLogButton:
                try {
                    log = getLogString(OLD_LOG_FILE_NAME);
                    break;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    break;
                }
            case R.id.sendLogButton:
                ((LogDialog) getFragmentManager().findFragmentByTag("log_dialog")).sendLog();
                // Returns early so sending does not change the shown text.
                return;
        }
        ((TextView) this.rootView.findViewById(R.id.log_content)).setText(log);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.logactivity_name));
        // With no listener, OK only closes the dialog.
        builder.setPositiveButton(R.string.ok, null);
        this.rootView = LayoutInflater.from(getActivity()).inflate(R.layout.show_log, null);
        TextView logView = (TextView) this.rootView.findViewById(R.id.log_content);
        // The dialog opens on the current log; a read error leaves the empty string, and a missing
        // file gives null, which also shows as empty.
        String log = "";
        try {
            log = getLogString(LOG_FILE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
        }
        logView.setText(log);
        Button newLogButton = (Button) this.rootView.findViewById(R.id.newLogButton);
        Button oldLogButton = (Button) this.rootView.findViewById(R.id.oldLogButton);
        Button sendLogButton = (Button) this.rootView.findViewById(R.id.sendLogButton);
        newLogButton.setOnClickListener(this);
        oldLogButton.setOnClickListener(this);
        sendLogButton.setOnClickListener(this);
        builder.setView(this.rootView);
        return builder.create();
    }
}
