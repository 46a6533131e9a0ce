/*
 * Copies the picture named by the intent's data into a file path and decodes it for the preview.
 * It also looks up the session by the intent's sessionID and registers mHandler with that session
 * under key 1. The upload button or a size chosen from the preview's popup calls send, which
 * switches to the sending state and asks the session connection's EIM channel to compress and send
 * the file under mTaskId. Cancel asks the same channel to cancel that task id. The handler is
 * unregistered in onDestroy and in recycle; recycle also frees the bitmap and finishes.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the photo that a remote application asked for (taken with the camera or picked from the gallery),
 * lets the user choose its size and sends it into the RDP session through the EIM channel.
 */
public class EIMPreviewActivity extends Activity implements View.OnClickListener
{
    static final String TAG = "EIMPreviewActivity";

    PopupWindow mScalePopupWindow = null;
    /**
     * Null when no session matches the sessionID extra (0 when absent); then the error dialog is
     * shown and no handler is registered.
     */
    RdpSession mSession = null;
    /**
     * The TASK_ID extra, default 0, used both to send and to cancel, so both calls refer to the
     * same transfer.
     */
    int mTaskId = 0;
    View mProgressLayout = null;
    View mCancelView = null;
    View mUpLoadView = null;
    View mPreviewIcon = null;
    private ProgressBar mProgressBar = null;
    private TextView mPercentView = null;
    private Bitmap mBitmap = null;
    private String mPath = null;
    /**
     * Registered under key 1 only once both session and picture exist, and unregistered under the
     * same key.
     */
    private final EIMPreviewActivityClosure6 mHandler = new EIMPreviewActivityClosure6(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.es_preview);
        mTaskId = getIntent().getIntExtra("TASK_ID", 0);
        mSession = RdpSessionManager.getInstance().getSession(getIntent().getLongExtra("sessionID", 0));
        mPreviewIcon = findViewById(R.id.preview_image);
        mUpLoadView = findViewById(R.id.preview_upload);
        mCancelView = findViewById(R.id.preview_cancel);
        mProgressLayout = findViewById(R.id.preview_progress_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.preview_progress);
        mPercentView = (TextView) findViewById(R.id.preview_percent);
        mPreviewIcon.setOnClickListener(this);
        mUpLoadView.setOnClickListener(this);
        mCancelView.setOnClickListener(this);
        // A null path, from a missing data URI or a failed copy, ends in the same error dialog as
        // a missing session.
        mPath = copyToFile(getIntent().getData());
        if (mSession == null || mPath == null)
        {
            Log.error(TAG, "no session or picture, type " + getIntent().getIntExtra(EsUtil.START_TYPE, 0));
            showErrDialog(2131493015);
            return;
        }
        // The bitmap is kept so recycle can free it.
        mBitmap = BitmapFactory.decodeFile(mPath);
        ((ImageView) mPreviewIcon).setImageBitmap(mBitmap);
        mSession.registerHandler(1, mHandler);
        switchVisibility(2);
    }

    /** The picture as a file of its own: the EIM channel compresses and sends files. */
    private String copyToFile(Uri uri)
    {
        if (uri == null)
            return null;
        // A file URI already names a path, so it is used without copying.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        // Any other scheme is streamed into one fixed cache file, so each new preview overwrites
        // the previous copy.
        File file = new File(getCacheDir(), "eim_preview.jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
        catch (Exception e)
        {
            // Any failure to open or read returns null; try-with-resources closes both streams
            // either way.
            Log.error(TAG, "read picture failed: " + e.getMessage());
            return null;
        }
        return file.getPath();
    }

    @Override
    public void onClick(View view)
    {
        if (view == mPreviewIcon)
        {
            showScalePopup();
        }
        else if (view == mUpLoadView)
        {
            send(1);
        }
        else if (view == mCancelView)
        {
            // Disabled at once so a second tap cannot repeat the cancel; switchVisibility enables
            // it again.
            mCancelView.setEnabled(false);
            mSession.getConnection().getConn().eimVChannel.cancelTask(mTaskId);
        }
        else
        {
            // the size options of the popup: original, large, small
            int id = view.getId();
            mScalePopupWindow.dismiss();
            // Maps the chosen id to a zoom level: original 0, large 1, any other id 2; the upload
            // button sends 1, the same as large.
            send(id == R.id.scale_original ? 0 : id == R.id.scale_large ? 1 : 2);
        }
    }

    private void showScalePopup()
    {
        View content = getLayoutInflater().inflate(R.layout.es_popwindow_preview, null);
        content.setOnClickListener(new EIMPreviewActivityClosure5(this));
        content.findViewById(R.id.scale_original).setOnClickListener(this);
        content.findViewById(R.id.scale_large).setOnClickListener(this);
        content.findViewById(R.id.scale_small).setOnClickListener(this);
        // -2 for both sizes makes the popup wrap its content; true makes it focusable.
        mScalePopupWindow = new PopupWindow(content, -2, -2, true);
        mScalePopupWindow.showAtLocation(mPreviewIcon, 17, 0, 0);
    }

    private void send(int zoom)
    {
        switchVisibility(1);
        // The cast keeps only the low 16 bits of the task id.
        mSession.getConnection().getConn().eimVChannel.compressAndSend(mPath, (short) mTaskId, zoom);
    }

    /** 1: sending, with progress and cancel; 2: ready to send. */
    void switchVisibility(int state)
    {
        // Any state other than 1 gives the ready layout, not only 2.
        boolean sending = (state == 1);
        mUpLoadView.setVisibility(sending ? View.GONE : View.VISIBLE);
        mCancelView.setVisibility(sending ? View.VISIBLE : View.GONE);
        mCancelView.setEnabled(true);
        mProgressLayout.setVisibility(sending ? View.VISIBLE : View.GONE);
        // The preview is not clickable while sending, so the size popup cannot start a second
        // send.
        mPreviewIcon.setEnabled(!sending);
        if (sending)
            updateProgress(0);
    }

    void updateProgress(int percent)
    {
        mProgressBar.setProgress(percent);
        mPercentView.setText(percent + "%");
    }

    void showErrDialog(int strRes)
    {
        // Not cancelable, so only its OK button closes it.
        new AlertDialog.Builder(this).setMessage(strRes).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new EIMPreviewActivityClosure7(this)).show();
    }

    @Override
    protected void onDestroy()
    {
        // mSession is null when onCreate returned early, and then nothing was registered.
        if (mSession != null)
            mSession.unregisterHandler(1, mHandler);
        super.onDestroy();
    }

    void recycle()
    {
        if (mSession != null)
            mSession.unregisterHandler(1, mHandler);
        if (mBitmap != null)
            mBitmap.recycle();
        // Cleared so the recycled bitmap is not handed out again.
        mBitmap = null;
        finish();
    }
}
