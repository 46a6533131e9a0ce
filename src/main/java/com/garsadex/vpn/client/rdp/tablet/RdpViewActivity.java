/*
 * Shows one remote-desktop session full screen and wires the on-screen controls, dialogs and soft
 * keyboard to it. onCreate looks the session up by the "sessionID" extra and builds a vertical
 * layout with a toolbar above the session container. It then overlays drag buttons, a hidden input
 * field and a bottom key bar on the root layout. onResume registers the handler with the session
 * and onPause unregisters it. handleStatus maps status codes to loading views, progress and
 * reconnect dialogs, and onScrollChanged infers the soft keyboard from root size changes and
 * scrolls the remote view. Most methods read the shared curSession, kbHeight, isKeyboardVisible
 * and the dialog fields, and setSession swaps the hosted session in place.
 */
package com.garsadex.vpn.client.rdp.tablet;

import com.garsadex.vpn.client.tablet.R;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.session.KeyInputWatcher;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.SvpnActivity;
import com.garsadex.vpn.client.tablet.easyfile.EIMPreviewActivity;
import com.garsadex.vpn.rdp.proto.FileItem;
import com.garsadex.vpn.rdp.proto.CursorInfo;
import com.garsadex.vpn.rdp.util.DensityUtil;
import com.garsadex.vpn.rdp.util.HackDisplay;
import com.garsadex.vpn.rdp.util.view.LightImageView;
import com.garsadex.vpn.rdp.util.view.OnScrollChangedListener;
import com.garsadex.vpn.rdp.util.view.SizeChangedLayout;

import java.util.Collection;
import java.util.Iterator;

public class RdpViewActivity extends SvpnActivity implements OnScrollChangedListener
{
    private static final String TAG = "RdpViewActivity";
    /**
     * Media-store entry created by startCamera as the camera's output target; onActivityResult
     * passes it to the preview screen for request code 5.
     */
    private Uri photoUri;
    /**
     * Created in onCreate, registered with the session under key 1 in onResume and unregistered in
     * onPause; it also receives the delayed messages 11 and 15 posted by onScrollChanged and
     * scheduleRefresh.
     */
    Handler handler = null;
    /**
     * Session whose connection and current views are hosted; setSession replaces it, and most
     * methods dereference it without a null check once onCreate has succeeded.
     */
    RdpSession curSession = null;
    /**
     * Supplies the screen size used by getVisibleHeight and by the dimensions stored in onPause.
     */
    private HackDisplay display = null;
    /**
     * Non-null only while a countdown from showCountdown is pending; showCountdown returns early
     * while it is set, so at most one timer runs, and cancelCountdown clears it.
     */
    ReconnectionTimer reconnTimer = null;
    RelativeLayout rootLayout = null;
    private LinearLayout innerLayout = null;
    /**
     * Inflated container holding the remote image, the loading view, the two session frames and
     * the input field.
     */
    private FrameLayout vContainView = null;
    /**
     * Frame that holds the session's connection view.
     */
    private FrameLayout sSessionView = null;
    /**
     * Frame that holds the session's current view, swapped by switchPanel when the cursor mode
     * changes.
     */
    private FrameLayout vSessionView = null;
    /**
     * Hidden field whose text changes and key events feed inputWatcher; setInputFocus attaches it
     * to vContainView and detaches it again.
     */
    private EditText inputView = null;
    private KeyInputWatcher inputWatcher = null;
    LightImageView remoteImage = null;
    private ImageView loadingView = null;
    private RdpHelpLayout helpLayout = null;
    private RdpDragButton programBtn = null;
    RdpDragButton toolbarBtn = null;
    private KeyboardBarView bottomBarView = null;
    RdpViewWinToolBar toolBar = null;
    private ProgramListDialog programsDialog = null;
    private ProgressDialog progressDialog = null;
    AlertDialog hintDialog = null;
    AlertDialog reconnDialog = null;
    private AlertDialog rcSwitchDialog = null;
    /**
     * True when help was opened automatically on first visit; while set, back does not close the
     * help overlay, and hideHelp clears it.
     */
    private boolean isStartHelpMode = false;
    /**
     * Set and cleared by onScrollChanged from root size changes, not by showKeyboard or
     * hideKeyboard.
     */
    boolean isKeyboardVisible = false;
    /**
     * Soft-keyboard height in pixels derived in onScrollChanged and used as the scroll offset; it
     * is 0 whenever the keyboard is considered hidden.
     */
    private int kbHeight = 0;
    /**
     * Used by onResume to look the session up again and passed to the preview screen; onCreate
     * sets it from the intent extra, setSession from the session's lastActivity.
     */
    private long curSessionId = 0;
    /**
     * Task id of the camera or picker request in flight; onActivityResult forwards it to the
     * preview screen or cancels it on the channel.
     */
    private int pendingTaskId = 0;

    /**
     * A captured photo (request 5, URI from startCamera) or a picked image (request 6, URI from
     * the result data) goes to the preview activity with the session and task id. Every other
     * outcome, including a cancel or an unknown request code, cancels the pending task on the
     * channel when the status is in the 0x10000000 group, otherwise only a toast is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Built before the branch with the session and task id, but started only by the two
        // success branches.
        Intent it = new Intent();
        it.setClass(this, EIMPreviewActivity.class);
        it.putExtra("sessionID", curSessionId);
        it.putExtra("TASK_ID", pendingTaskId);
        if (resultCode == RESULT_OK && requestCode == 5)
        {
            it.setData(photoUri);
            it.putExtra("start_type", 5);
            startActivity(it);
        }
        else if (resultCode == RESULT_OK && requestCode == 6)
        {
            it.setData(data.getData());
            it.putExtra("start_type", 6);
            startActivity(it);
        }
        else
        {
            // The channel is reached through the connection only when the status is in the
            // 0x10000000 group; otherwise the task is left alone and the user is told.
            if (curSession != null && (curSession.getConnStatus() & 0x10000000) != 0)
            {
                curSession.getConnection().getConn().eimVChannel.cancelTask((short)pendingTaskId);
            }
            else
            {
                Toast.makeText(this, 2131493015, Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While the help overlay is attached, back is consumed. It closes the overlay unless help was
     * opened automatically on first visit, in which case back does nothing; otherwise the default
     * handling runs.
     */
    @Override
    public void onBackPressed()
    {
        if (helpLayout != null)
        {
            if (helpLayout.getView().getParent() != null)
            {
                if (!isStartHelpMode)
                {
                    hideHelp();
                }
                return;
            }
        }

        super.onBackPressed();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // An exposed hardware keyboard gets the hidden input field focused so its key events reach
        // the session.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
        {
            setInputFocus(true);
        }

        // Only sessions that follow the sensor, are not mid-switch and are in the 0x10000000 group
        // react to rotation; setOrientationMode still returns early when the session already has
        // the requested orientation.
        if (!curSession.isSwitching()
                && curSession.usesSensorRotation() && (curSession.getConnStatus() & 0x10000000) != 0)
        {
            setOrientationMode(newConfig.orientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When this flag is set, the method returns straight after super, so every view field
        // stays null; onPause, onResume and onDestroy check the same flag before touching them.
        if (isNeedRestartEC)
        {
            return;
        }

        display = new HackDisplay(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is given this activity as its OnScrollChangedListener, so root size changes,
        // such as those from the soft keyboard, arrive in onScrollChanged.
        rootLayout = new SizeChangedLayout(this, this);
        setContentView(rootLayout);

        innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(innerLayout);

        // An unknown id finishes the activity before any init step, because every init method
        // dereferences curSession.
        long sessionId = getIntent().getExtras().getLong("sessionID");
        curSession = RdpSessionManager.getInstance().getSession(sessionId);
        if (curSession == null)
        {
            Log.a(TAG, "the sessions do not contains the session, session id is " + sessionId);
            finish();
            return;
        }

        this.curSessionId = sessionId;
        handler = new RdpViewHandler(this);
        // Applies the session's orientation request before any view is built.
        updateOrientation();

        // The order matters. The toolbar and the session container go into innerLayout top to
        // bottom, and initInputView looks its field up inside vContainView, so it must follow
        // initSessionView. The bottom bar is added to rootLayout after innerLayout, so it draws
        // over it.
        initToolBar();
        // The button with this id is enabled only when the session does not follow the sensor;
        // setSession applies the same rule after a swap.
        toolBar.setButtonEnabled(2131165239,
                !curSession.usesSensorRotation());
        initSessionView();
        initFloatingButtons();
        initInputView();
        initBottomBar();
        initPlaceholder();

        // isFirstVisit stores the visit time, so help opens automatically only on the first visit.
        // Otherwise sensor-rotation sessions post a runnable that runs after the root layout is
        // attached.
        isStartHelpMode = isFirstVisit();
        if (isStartHelpMode)
        {
            showHelp();
        }
        else if (curSession.usesSensorRotation())
        {
            rootLayout.post(new ViewActivityRunnable(this));
        }
    }

    /**
     * Skips cleanup when onCreate returned early. Otherwise it stops the timer, closes dialogs and
     * detaches the session's views from this activity's frames, so a later initSessionView finds
     * them without a parent here.
     */
    @Override
    public void onDestroy()
    {
        if (isNeedRestartEC || curSession == null)
        {
            super.onDestroy();
            return;
        }
        cancelCountdown();
        dismissProgressDialog();
        dismissErrorDialog();
        dismissConfirmDialog();

        curSession.getConnection().setVisibility(View.INVISIBLE);

        if (sSessionView != null)
        {
            sSessionView.removeAllViews();
        }

        if (vSessionView != null)
        {
            vSessionView.removeAllViews();
        }

        if (rootLayout != null)
        {
            rootLayout.removeAllViews();
        }

        super.onDestroy();
    }

    /**
     * Terminates the session through setSessionActive and empties the container.
     */
    @Override
    public void onLogout()
    {
        setSessionActive(curSession, false);
        vContainView.removeAllViews();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // With "check_remote" on (default 1), transfer tasks are resumed when this view goes to
        // the background and paused again in onResume.
        boolean isAutoUpload = EsUtil.getConfig(this, "check_remote", 1) == 1;
        if (isAutoUpload)
        {
            TransferFM.getInstance().resumeLastAllTask();
        }

        if (isNeedRestartEC || curSession == null)
        {
            return;
        }
        // Unregistering and dropping queued messages, including the delayed 11 and 15, keeps them
        // from running against a paused activity before the session is terminated.
        curSession.unregisterHandler(1, handler);
        handler.removeCallbacksAndMessages(null);
        setSessionActive(curSession, false);
        bottomBarView.saveScrollPosition();

        // A visible keyboard is hidden and its state reset here, because onScrollChanged may not
        // run after the activity is paused.
        if (isKeyboardVisible)
        {
            hideKeyboard();
            kbHeight = 0;
            setToolBarShown(false);
            toolBar.setButtonState(2131165232, false);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RdpViewActivity.this);

        // Orientation is inferred from the display size, and the size is stored under the matching
        // keys; for example, 1280x800 stores landscape true with width 1280 and height 800.
        boolean isLandscape = display.getWidth() > display.getHeight();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rdp_session_landscape", isLandscape);
        if (isLandscape)
        {
            editor.putInt("rdp_screen_landscape_width", display.getWidth());
            editor.putInt("rdp_screen_landscape_height", display.getHeight());
        }
        else
        {
            editor.putInt("rdp_screen_portrait_width", display.getWidth());
            editor.putInt("rdp_screen_portrait_height", display.getHeight());
        }

        // commit writes synchronously, so the values are saved before the activity may be stopped.
        editor.commit();
        dismissHintDialog();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        boolean isAutoUpload = EsUtil.getConfig(this, "check_remote", 1) == 1;
        if (isAutoUpload)
        {
            TransferFM.getInstance().pauseAllTask();
        }
        if (isNeedRestartEC || curSession == null)
        {
            return;
        }
        // Looks the session up again by id, because the manager may have removed it while the
        // activity was paused; in that case the activity finishes.
        final RdpSession session = RdpSessionManager.getInstance().getSession(curSessionId);
        if (session == null)
        {
            finish();
            return;
        }
        // Registration mirrors onPause and is followed by a refresh request through
        // setSessionActive.
        curSession.registerHandler(1, handler);
        toolBar.refreshInfo();
        setSessionActive(curSession, true);
        // On API levels 9 and 10, the opposite orientation is requested first and the session's
        // orientation last, so the final request always differs from the one just made.
        if (Build.VERSION.SDK_INT == 9 || Build.VERSION.SDK_INT == 10)
        {
            if (curSession.isLandscape())
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Adds a 44 dp toolbar at the top of innerLayout. Cursor mode 1 or 2 pre-checks the matching
     * toolbar button; mode 0 leaves both unchecked.
     */
    private void initToolBar()
    {
        toolBar = new RdpViewWinToolBar(this);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 44.0f));
        innerLayout.addView(toolBar.getView(), layoutParams);

        if (curSession.getConnection().getCursorMode() == 1)
        {
            toolBar.setButtonState(2131165190, true);
        }
        else if (curSession.getConnection().getCursorMode() == 2)
        {
            toolBar.setButtonState(2131165192, true);
        }
    }

    private void initSessionView()
    {
        // Inflated without a parent and then added to innerLayout below the toolbar, filling the
        // remaining space.
        vContainView = (FrameLayout)((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(2131296340, null);
        LinearLayout.LayoutParams sessionLp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        innerLayout.addView(vContainView, sessionLp);

        remoteImage = (LightImageView) vContainView.findViewById(2131165234);
        loadingView = (ImageView) vContainView.findViewById(2131165197);
        sSessionView = (FrameLayout)vContainView.findViewById(2131165251);
        // A view that still has a parent cannot be added again, so the frame that held the
        // connection before, such as one left by another instance, is emptied completely first.
        if (curSession.getConnection().getParent() != null)
        {
            ((FrameLayout)curSession.getConnection().getParent()).removeAllViews();
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        sSessionView.addView(curSession.getConnection(), layoutParams);

        vSessionView = (FrameLayout)vContainView.findViewById(2131165250);
        // The current view is moved the same way but removed on its own. bringToFront keeps it on
        // top inside vSessionView.
        View currentView = curSession.getCurrentView();
        if (currentView != null && currentView.getParent() != null)
        {
            ((FrameLayout)curSession.getCurrentView().getParent()).removeView(curSession.getCurrentView());
        }
        if (currentView != null)
        {
            vSessionView.addView(currentView);
            currentView.bringToFront();
        }
    }

    /**
     * Both buttons are created but not attached; setFloatingButtons adds them to rootLayout and
     * removes them again.
     */
    private void initFloatingButtons()
    {
        programBtn = new RdpDragButton(this, curSession.getConnection(), 1);
        toolbarBtn = new RdpDragButton(this, curSession.getConnection(), 0);
    }

    private void initBottomBar()
    {
        // Pinned to the bottom of rootLayout and kept invisible until setToolBarShown(true) shows
        // it.
        bottomBarView = new KeyboardBarView(this, curSession.getConnection());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(bottomBarView.getRootView(), layoutParams);
        bottomBarView.setBarVisibility(View.INVISIBLE);
    }

    private void initPlaceholder()
    {

    }

    private void initInputView()
    {
        // The watcher is both the text-change listener and the key listener, so typed text and raw
        // key events both reach the connection.
        inputView = (EditText)vContainView.findViewById(2131165199);
        inputWatcher = new KeyInputWatcher(this, curSession.getConnection());
        inputView.addTextChangedListener(inputWatcher);
        inputView.setOnKeyListener(inputWatcher);
    }

    /**
     * The stored time defaults to now when the key is absent, so the first call skips the early
     * return, stores now and returns true. A later call reads an earlier time and returns false;
     * for example, stored 1000 and now 5000 gives false. Only a stored time not earlier than now
     * records now again and returns true.
     */
    private boolean isFirstVisit()
    {
        long currentTime = System.currentTimeMillis();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RdpViewActivity.this);
        long lastVisitTime = prefs.getLong("visit_rc_time_key", currentTime);
        if (lastVisitTime < currentTime)
        {
            return false;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("visit_rc_time_key", currentTime);
        editor.commit();
        return true;
    }

    private void showKeyboard()
    {
        // Toggles the soft input and then forces it shown for the root layout.
        InputMethodManager inputM = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputM.toggleSoftInput(0, 3);
        inputM.showSoftInput(rootLayout, InputMethodManager.SHOW_FORCED);
    }

    private void hideKeyboard()
    {
        InputMethodManager inputM = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the root layout's window token, so it works whichever view has focus.
        inputM.hideSoftInputFromWindow(rootLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showKeyboardInput()
    {
        // Same sequence as showKeyboard but with the implicit flag, then the input field takes
        // focus so keystrokes reach the watcher.
        InputMethodManager inputM = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        inputM.showSoftInput(rootLayout, InputMethodManager.SHOW_IMPLICIT);
        setInputFocus(true);
    }

    final void restoreOrientation()
    {
        // Acts only for sessions that follow the sensor, are not switching and are in the
        // 0x10000000 group; it re-applies the device's current orientation through
        // setOrientationMode.
        if (!curSession.usesSensorRotation()
                || curSession.isSwitching()
                || (curSession.getConnStatus() & 0x10000000) == 0)
        {
            return;
        }

        int screenOrientation = getResources().getConfiguration().orientation;
        setOrientationMode(screenOrientation);
    }

    private void showSessionView()
    {
        // Runs when the status becomes active: it stops any countdown, closes progress, reveals
        // the connection, hides the loading image and unchecks the button with this id.
        cancelCountdown();
        dismissProgressDialog();
        curSession.getConnection().setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
        toolBar.setButtonState(2131165239, false);
    }

    private void showReconnectError()
    {
        setKeyboardVisible(false);
        dismissProgressDialog();

        // rcType 1 or 4, or a session with retain time, gets the hint dialog; every other type
        // gets the reconnect dialog.
        int type = curSession.getOptions().rcType;

        if (type == 1 
                || type == 4 
                || curSession.hasRetainTime())
        {
            showHintDialog(this);
        }
        else
        {
            if (type == 4)
            {
                showReconnDialog(2131493534, 2131493533);
            }
            else
            {
                showReconnDialog(2131493336, 2131493335);
            }
        }
    }

    private void showSessionLost()
    {
        // An open reconnect dialog takes precedence. Otherwise the loading image is shown and
        // closeSession removes the session and finishes the activity.
        if (reconnDialog != null && reconnDialog.isShowing())
        {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        closeSession();
    }

    final void showReconnectionToast(int sessionStatus, int retries)
    {
        String[] msgs = null;

        // retries indexes the string array directly, and only 0 < retries < length shows a toast;
        // with four entries, retries 2 shows the third entry and retries 4 shows nothing.
        if (retries > 0)
        {
            msgs = getResources().getStringArray(2130771972);
            if (msgs != null && retries < msgs.length)
            {
                showToast(msgs[retries], false);
            }
        }
    }

    private void showDisconnecting()
    {
        dismissProgressDialog();
        // The same resource is used for both the title and the message.
        showReconnDialog(2131493375, 2131493375);
    }

    private void showDisconnectedDialog()
    {
        cancelCountdown();
        dismissProgressDialog();
        loadingView.setVisibility(View.VISIBLE);
        int titleId = 0;
        int messageId = 0;

        // rcType 4 selects its own title and message pair; every other type shares the second
        // pair.
        if (curSession.getOptions().rcType == 4)
        {
            titleId = 2131493534;
            messageId = 2131493533;
        }
        else
        {
            titleId = 2131493336;
            messageId = 2131493335;
        }
        showReconnDialog(titleId, messageId);
    }

    private void showReconnectDialog()
    {
        cancelCountdown();
        dismissProgressDialog();
        loadingView.setVisibility(View.VISIBLE);
        int titleId = 0;
        int messageId = 0;

        // Same split as showDisconnectedDialog, but with different title resources.
        if (curSession.getOptions().rcType == 4)
        {
            titleId = 2131493532;
            messageId = 2131493533;
        }
        else
        {
            titleId = 2131493334;
            messageId = 2131493335;
        }
        showReconnDialog(titleId, messageId);
    }

    void showCountdown(int reconnect)
    {
        // Does nothing while a timer is pending or the status is already in the 0x10000000 group.
        // Reconnect 1 or 2 also selects a progress message, and other values schedule the timer
        // without progress.
        if (reconnTimer != null || (curSession.getConnStatus() & 0x10000000) != 0)
        {
            return;
        }
        setKeyboardVisible(false);

        reconnTimer = new ReconnectionTimer(this);
        reconnTimer.scheduleReconnect(reconnect);
        loadingView.setVisibility(View.VISIBLE);
        if (reconnect == 1)
        {
            showProgress(this, getString(2131493351));
        }
        else if (reconnect == 2)
        {
            showProgress(this, getString(2131493338));
        }
    }

    private void cancelCountdown()
    {
        if (reconnTimer != null)
        {
            reconnTimer.cancel();
            reconnTimer = null;
        }
    }

    // The top four bits of the status select its group: active, reconnecting or inactive.
    void handleStatus(int status)
    {
        // Any status outside the 0x10000000 group closes the rotation confirmation, because
        // canRotateScreen requires that group.
        if (0 == (status & 0x10000000))
        {
            dismissConfirmDialog();
        }

        // Masking keeps the top four bits; for example, 0x40000003 masks to 0x40000000, takes the
        // third case and calls showDisconnectedDialog. Group values that match no branch change
        // nothing.
        switch (0xF0000000 & status)
        {
        case 0x10000000:
            // While the session is switching, view changes are skipped; only 0x10000002 also
            // re-applies the device orientation.
            if (!curSession.isSwitching())
            {
                showSessionView();
                if (status == 0x10000002)
                {
                    restoreOrientation();
                }
            }
            break;
        case 0x20000000:
            // 0x20000002 is ignored entirely; 0x20000001 starts countdown type 1, and the other
            // values in this group only show the loading image.
            if (status == 0x20000002)
            {
                break;
            }
            if (status == 0x20000001)
            {
                showCountdown(1);
            }
            else if (!curSession.isSwitching())
            {
                loadingView.setVisibility(View.VISIBLE);
            }
            break;
        case 0x40000000:
            // The loading image is shown for every status in this group before the specific
            // handling; 0x40000001 and 0x40000005 both close the session.
            loadingView.setVisibility(View.VISIBLE);
            if (status == 0x40000001 || status == 0x40000005)
            {
                showSessionLost();
            }
            else if (status == 0x40000002)
            {
                showDisconnecting();
            }
            else if (status == 0x40000003)
            {
                showDisconnectedDialog();
            }
            else if (status == 0x40000004)
            {
                showReconnectDialog();
            }
            else if (status == 0x40000000)
            {
                showReconnectError();
            }
            break;
        }
    }

    /**
     * The field is cleared only when the dialog was showing.
     */
    private void dismissConfirmDialog()
    {
        if (rcSwitchDialog != null && rcSwitchDialog.isShowing())
        {
            rcSwitchDialog.dismiss();
            rcSwitchDialog = null;
        }
    }

    /**
     * Always clears the field, so the next showProgress builds a fresh dialog.
     */
    private void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void dismissErrorDialog()
    {
        if (reconnDialog != null && reconnDialog.isShowing())
        {
            reconnDialog.dismiss();
            reconnDialog = null;
        }
    }

    /**
     * Removes the old current view, changes the cursor mode, which changes what getCurrentView
     * returns, and attaches the new view after detaching it from any other frame.
     */
    public void switchPanel(int operation)
    {
        View currView = curSession.getCurrentView();
        if (currView != null)
        {
            vSessionView.removeView(currView);
        }
        int pTemp = curSession.getConnection().getCursorMode();
        curSession.getConnection().setCursorMode(operation);
        currView = curSession.getCurrentView();
        if (currView != null)
        {
            if (currView.getParent() != null)
            {
                ((FrameLayout)currView.getParent()).removeView(currView);
            }
            // Only when leaving mode 0 is the cursor given the session's orientation before its
            // view is shown.
            if (pTemp == 0)
            {
                CursorInfo cursorInfo = curSession.getConnection().getConn().cursor;
                if (cursorInfo != null)
                {
                    cursorInfo.setLandscape(curSession.isLandscape());
                }
            }
            vSessionView.addView(currView);
        }
    }

    private void setToolBarVisible(boolean shown)
    {
        if (shown)
        {
            // The button sits 4 dp above the bottom bar when the bar is shown, otherwise 4 dp
            // above the bottom; if dip2px(4) gives 8 and the bar is 96 px high, the margin is 104.
            int height = bottomBarView.isBarShown() ? DensityUtil.dip2px(this, 4.0f) + bottomBarView.getRootView().getHeight() : DensityUtil.dip2px(this, 4.0f);
            RelativeLayout.LayoutParams rlps = (RelativeLayout.LayoutParams)toolbarBtn.getLayoutParams();
            rlps.bottomMargin = height;
            toolbarBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            toolbarBtn.setVisibility(View.INVISIBLE);
        }
    }

    void startCamera(int taskId)
    {
        try
        {
            Log.d(TAG, "startCamera taskId:" + taskId);
            // Inserts an empty media-store JPEG entry with a generated name and passes its URI as
            // EXTRA_OUTPUT, so the camera writes there; the result arrives in onActivityResult
            // with code 5.
            Intent it = new Intent("android.media.action.IMAGE_CAPTURE");

            ContentValues values = new ContentValues(2);
            values.put("_display_name", EsUtil.generatePhotoFileName());
            values.put("mime_type", "image/jpeg");
            photoUri = getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
            
            it.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            EsUtil.getSystemIntent(this, it);
            startActivityForResult(it, 5);
            // Set only after startActivityForResult returns; any exception before that cancels
            // this task on the channel and leaves pendingTaskId unchanged.
            pendingTaskId = taskId;
        }
        catch (Exception e)
        {
            Log.b(TAG, "startCamera failed", e);
            curSession.getConnection().getConn().eimVChannel
                    .cancelTask((short) taskId);
            Toast.makeText(this, 2131493054,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void animateToolBar(boolean isShow)
    {
        // Does nothing while the button is detached or hidden, or for rcType 1.
        if (toolbarBtn.getParent() == null || !toolbarBtn.isShown()
                || curSession.getOptions().rcType == 1)
        {
            return;
        }
        RelativeLayout.LayoutParams rlps = (RelativeLayout.LayoutParams)toolbarBtn.getLayoutParams();
        if (isShow)
        {
            int bottomDp = bottomBarView.getRootView().getHeight() + DensityUtil.dip2px(this, 4.0f);
            // Clearing first stops any fill-after slide-down that would keep the button displaced.
            // Removing and re-adding it applies the new bottom margin.
            toolbarBtn.clearAnimation();
            rlps.bottomMargin = bottomDp;
            rootLayout.removeView(toolbarBtn);
            rootLayout.addView(toolbarBtn, rlps);
        }
        else
        {
            // Slides the button down by its margin less 4 dp over 300 ms, and fillAfter holds it
            // there. With a margin of 104 and 4 dp as 8, it moves 96 px, to the position it has
            // when the bar is hidden.
            int startY = rlps.bottomMargin - DensityUtil.dip2px(this, 4.0f);
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, startY);
            translateAnimation.setDuration(300);
            translateAnimation.setFillAfter(true);
            translateAnimation.setAnimationListener(new ToolbarAnimationListener(this));
            toolbarBtn.startAnimation(translateAnimation);
        }
    }

    void pickImage(int taskId)
    {
        try
        {
            Intent intent = new Intent();
            // The picked image's URI comes back in the result data for request code 6.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            EsUtil.getSystemIntent(this, intent);
            startActivityForResult(intent, 6);
            pendingTaskId = taskId;
        }
        catch (Exception e)
        {
            curSession.getConnection().getConn().eimVChannel
                    .cancelTask((short) taskId);
            Toast.makeText(this, 2131493053,
                    Toast.LENGTH_SHORT).show();
        }
    }

    void toggleOrientation(boolean confirmed)
    {
        // When confirmed and allowed, it requests the opposite of the session's orientation and
        // hands the matching Configuration constant to setOrientationMode. Otherwise the button is
        // unchecked, and canRotateScreen has already shown its refusal toast.
        if (confirmed && canRotateScreen())
        {
            int orientation;
            if (!curSession.isLandscape())
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
            else
            {
                orientation = Configuration.ORIENTATION_PORTRAIT;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            setOrientationMode(orientation);
            return;
        }
        toolBar.setButtonState(2131165239, false);
    }

    public void toggleFileTransferPanel()
    {
        int hintId;

        // The checked state of this button tracks the mode: checked switches back to mode 0,
        // unchecked switches to mode 1, and a hint toast follows either way.
        if (toolBar.isButtonChecked(2131165190))
        {
            switchPanel(0);
            toolBar.setButtonState(2131165190, false);
            hintId = 2131493573;
        }
        else
        {
            switchPanel(1);
            toolBar.setButtonState(2131165190, true);
            hintId = 2131493576;
        }
        toolBar.showToast(this, hintId);
    }

    public void setInputFocus(boolean focus)
    {
        if (focus)
        {
            // A parented view cannot be added again, so the field is added only when detached;
            // resetText clears what the watcher had buffered.
            if (inputView.getParent() == null)
            {
                vContainView.addView(inputView);
            }
            inputView.requestFocus();
            inputWatcher.resetText();
        }
        else
        {
            vContainView.removeView(inputView);
        }
    }

    public void showInputPanel()
    {
        showKeyboardInput();
    }

    private void setOrientationMode(int orientation)
    {
        // 2 is Configuration.ORIENTATION_LANDSCAPE.
        boolean shouldRotate = orientation == 2;

        // No switch happens while the hint dialog, the reconnect dialog or the help overlay is up,
        // or when the session already has the requested orientation.
        if (hintDialog != null && hintDialog.isShowing()
                || reconnDialog != null && reconnDialog.isShowing() || isHelpOverlayShown())
        {
            return;
        }

        if (curSession.isLandscape() == shouldRotate)
        {
            return;
        }
        // Resets the UI before the switch: keyboard, program list, cursor mode 0, toolbar buttons
        // and floating buttons. It hides the connection under a progress dialog, then asks the
        // session to switch mode.
        hideKeyboard();
        dismissProgramList();
        switchPanel(0);
        toolBar.setButtonState(2131165190, false);
        toolBar.setButtonState(2131165192, false);
        toolBar.setButtonState(2131165259, false);

        setFloatingButtons(false);
        curSession.getConnection().setVisibility(View.INVISIBLE);
        showProgress(this, getString(2131493378));
        curSession.switchMode();
    }

    final boolean isHelpOverlayShown()
    {
        // The help button's checked state counts only when helpLayout exists; otherwise the
        // overlay is treated as closed.
        if (helpLayout == null)
        {
            return false;
        }
        ViewParent parent = helpLayout.getView().getParent();
        if (parent != null && parent.equals(rootLayout))
        {
            return true;
        }
        if (toolBar.isButtonChecked(2131165222))
        {
            return true;
        }
        return false;
    }

    void showProgress(Context context, String message)
    {
        // A single dialog is created lazily and reused with a new message; back cancels it, but a
        // touch outside does not.
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new RdpCancelListener(this));
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    // Scrolls the remote view so that the cursor stays above the given bottom offset.
    private void scrollToCursor(int bottomOffset)
    {
        int handlePos = 0;
        int cursorY = 0;

        // Both branches use the same limit, the visible height minus the toolbar height. The
        // cursor's Y comes from the remote cursor in a non-zero cursor mode when one exists,
        // otherwise from the last touch.
        if (curSession.getConnection().getCursorMode() != 0
                && curSession.getConnection().getConn().cursor != null)
        {
            handlePos = this.getVisibleHeight() - toolBar.getView().getHeight();
            cursorY = curSession.getConnection().getConn().cursor.y;

        }
        else
        {
            handlePos = this.getVisibleHeight() - toolBar.getView().getHeight();
            cursorY = (int)curSession.getConnection().getLastTouchY();
        }

        // Example: visible 1200 and toolbar 88 give 1112; cursor Y 900 gives limitY 212. With the
        // bar hidden and bottomOffset 500, 212 < 500, so offsetY = dip2px(90) + 500 - 212, which
        // is 468 if 90 dp is 180 px. A limit at or above the threshold gives 0.
        int limitY = handlePos - cursorY;
        int offsetY = limitY < (bottomBarView.isBarShown() ? bottomBarView.getRootView().getHeight() : 0) + bottomOffset
                ? DensityUtil.dip2px(this, 90.0f) + bottomOffset - limitY : 0;

        curSession.getConnection().onScroll(0.0f, bottomOffset, offsetY);
    }

    /**
     * Receives the root layout's new and old sizes from SizeChangedLayout.
     */
    @Override
    public void onScrollChanged(int w, int h, int oldW, int oldH)
    {
        Log.d("test", "rdpview change w:"+w+", h:"+h+", oldw:"+oldW+", oldh:"+oldH);
        int screenHeight, visibleHeight, curSoftHeight;
        Display rectgle = getWindowManager().getDefaultDisplay();
        screenHeight = rectgle.getHeight();
        visibleHeight = getVisibleHeight();
        curSoftHeight = h;

        // The keyboard counts as shown when the new height differs from the visible height by more
        // than 24 px. The screen height must also differ from the old width, which keeps a
        // rotation, where the old width becomes the new height, from being taken as the keyboard.
        if (Math.abs(curSoftHeight - visibleHeight) > 24 && screenHeight != oldW)
        {
            // On first detection, kbHeight is recorded and message 11 is posted after 200 ms;
            // later size changes while shown re-scroll with the keyboard and bar heights. For
            // example, visible 1200 and h 700 give kbHeight 500.
            if (!isKeyboardVisible)
            {
                isKeyboardVisible = true;
                kbHeight = visibleHeight - curSoftHeight;
                Message message = Message.obtain();
                message.what = 11;
                message.obj = curSession;
                handler.sendMessageDelayed(message, 200);
            }
            else
            {
                kbHeight = visibleHeight - curSoftHeight;
                int barHeight = bottomBarView.isBarShown() ? bottomBarView.getRootView().getHeight() : 0;
                Log.d("test", "rdpview change kbHeight:"+kbHeight+", toolBarHeight:"+barHeight);
                scrollToCursor(kbHeight + barHeight);
            }
        }
        else
        {
            // Back to full height: it resets the keyboard state, hides the bar, unchecks the
            // keyboard button and schedules three refreshes.
            isKeyboardVisible = false;
            kbHeight = 0;
            setToolBarShown(false);
            toolBar.setButtonState(2131165232, false);
            scheduleRefresh(3, false);
        }

    }

    void scheduleRefresh(int times, boolean delay)
    {
        // Invalidates the connection at once, then posts message 15 with arg1 one less than times
        // after 30 ms. A positive count without delay replaces any pending 15, a negative count
        // stops, and a delayed request yields to a pending one. A count of 0 still posts once,
        // with arg1 -1.
        getSession().getConnection().postInvalidate();
        if (times > 0 && !delay)
        {
            handler.removeMessages(15);
        }
        else if (times < 0)
        {
            return;
        }
        else if (delay && handler.hasMessages(15))
        {
            return;
        }
        Message message = Message.obtain();
        message.what = 15;
        message.arg1 = times - 1;
        message.obj = curSession;
        handler.sendMessageDelayed(message, 30);
    }

    private int getVisibleHeight()
    {
        // Display height minus the status-bar height reported by the session manager.
        return display.getHeight() - RdpSessionManager.getInstance().getStatusBarHeight();
    }

    public void setSession(RdpSession session)
    {
        // Null or the same session is ignored. Otherwise the old session is unregistered and
        // terminated, and its views are detached before the new session's views are attached the
        // same way initSessionView does it.
        if (session == null || session.equals(curSession))
        {
            return;
        }

        curSession.unregisterHandler(1, handler);
        setSessionActive(curSession, false);
        sSessionView.removeView(curSession.getConnection());
        vSessionView.removeView(curSession.getCurrentView());
        curSession = session;
        // curSessionId takes the new session's lastActivity, and onResume uses that value for its
        // lookup.
        curSessionId = session.lastActivity;
        if (curSession.getConnection().getParent() != null)
        {
            ((FrameLayout)curSession.getConnection().getParent()).removeAllViews();
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        sSessionView.addView(curSession.getConnection(), layoutParams);

        View currentView = curSession.getCurrentView();
        if (currentView != null)
        {
            if (currentView.getParent() != null)
            {
                ((FrameLayout)currentView.getParent()).removeView(currentView);
            }
            vSessionView.addView(currentView);
            currentView.bringToFront();
        }
        // Every helper that holds a connection is rebound, or it would keep sending input to the
        // old session.
        bottomBarView.setSession(curSession.getConnection());
        programBtn.setSession(curSession.getConnection());
        toolbarBtn.setSession(curSession.getConnection());
        inputWatcher.setInput(curSession.getConnection());

        // Re-scrolls the new session using the keyboard height kept from before the swap.
        int offset1 = bottomBarView.isBarShown() ? bottomBarView.getRootView().getHeight() : 0;
        scrollToCursor(this.kbHeight + offset1);

        // If the button with this id is checked, the toolbar drag button is shown only for a port
        // of 4 or more and an rcType other than 1, the same rule setFloatingButtons applies.
        if (toolBar.isButtonChecked(2131165259))
        {
            if (curSession.getOptions().rcType != 1
                    && RdpSessionManager.getInstance().getPort() >= 4)
            {
                setToolBarVisible(true);
            }
            else
            {
                setToolBarVisible(false);
            }
        }

        // Syncs the two cursor-mode buttons to the new connection; mode 0 unchecks both.
        if (curSession.getConnection().getCursorMode() == 1)
        {
            toolBar.setButtonState(2131165190, true);
        }
        else if (curSession.getConnection().getCursorMode() == 2)
        {
            toolBar.setButtonState(2131165192, true);
        }
        else
        {
            toolBar.setButtonState(2131165190, false);
            toolBar.setButtonState(2131165192, false);
        }
        updateOrientation();
        toolBar.setButtonEnabled(2131165239,
                !curSession.usesSensorRotation());
        setSessionActive(curSession, true);
        curSession.registerHandler(1, handler);
    }

    private void setSessionActive(RdpSession session, boolean isActive)
    {
        // Active requests a refresh; inactive terminates the session. onResume, onPause,
        // setSession and onLogout go through here.
        if (isActive)
        {
            session.requestRefresh();
            return;
        }
        session.terminate();
    }

    private void updateOrientation()
    {
        int orientation = curSession.isLandscape() ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
        int visiorientation = 0;

        // Sensor sessions follow the device; others are locked to the session's landscape or
        // portrait orientation.
        if (curSession.usesSensorRotation())
        {
            visiorientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            visiorientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        setRequestedOrientation(visiorientation);
    }

    public void requestRotation(Context context)
    {
        // A refused rotation unchecks the button; canRotateScreen has already shown a toast.
        if (!canRotateScreen())
        {
            toolBar.setButtonState(2131165239, false);
            return;
        }

        setKeyboardVisible(false);
        int port = curSession.getConnection().getConn().options.rcType;
        // rcType 1 or 4, or a session with retain time, rotates without asking. Otherwise a
        // confirmation dialog is shown once, and a second request while it is open is ignored.
        if (port == 1 
                || port == 4 
                || curSession.hasRetainTime())
        {
            toggleOrientation(true);
            return;
        }
        if (rcSwitchDialog != null && rcSwitchDialog.isShowing())
        {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(2131493377);
        builder.setMessage(2131493376);
        builder.setPositiveButton(2131493191, new RdpPermissionDialogListener(this));
        builder.setNegativeButton(2131492924, new RdpHintDialogListener(this));
        builder.setOnCancelListener(new RdpSwitchCancelListener(this));
        rcSwitchDialog = builder.create();
        rcSwitchDialog.show();
    }

    private boolean canRotateScreen()
    {
        // Rotation is refused, with a toast, when isSessionIdle returns true or the status is
        // outside the 0x10000000 group.
        boolean isEasyfileActive = isSessionIdle();
        if (isEasyfileActive || (curSession.getConnStatus() & 0x10000000) == 0)
        {
            toolBar.showToast(this, 2131493381);
            return false;
        }
        return true;
    }

    private boolean isSessionIdle()
    {
        int currTypeValue = curSession.getOptions().rcType;

        boolean isPortsIdle = true;
        boolean isPlugIdle = true;
        int port = RdpSessionManager.getInstance().getPort();
        // The ports flag is false for a port below 4 or rcType 1, 3 or 4. Otherwise the program
        // map is scanned under its own lock, and any non-directory item with a non-empty name
        // clears the flag.
        if (port < 4 || currTypeValue == 1
                || currTypeValue == 3
                || currTypeValue == 4)
        {
            isPortsIdle = false;
        }
        else
        {
            isPortsIdle = true;
            synchronized (curSession.getConnection().getConn().rdpProgramMap)
            {
                Collection<FileItem> values = curSession.getConnection().getConn().rdpProgramMap
                        .values();
                for (FileItem fileItem : values)
                {
                    if (fileItem.isDirectory)
                    {
                        continue;
                    }
                    if (fileItem.name.length() != 0)
                    {
                        isPortsIdle = false;
                        break;
                    }
                }
            }
        }

        // The plug flag is true only with no tray entries. For example, port 5, rcType 2, one file
        // "a.txt" and a tray count of 0 give false.
        int size = curSession.getConnection().getConn().getTrayCount();
        isPlugIdle = size == 0;
        return isPortsIdle && isPlugIdle;
    }

    // Picks the next session with the same orientation when the current one goes away.
    public void onSessionRemoved(RdpSession session)
    {
        if (session == null || !session.equals(curSession))
        {
            return;
        }
        Iterator iterator = RdpSessionManager.getInstance()
                .getSessionMap().values().iterator();

        RdpSession nextSession = null;
        RdpSession lastSession = null;
        // Walks the map: the first same-orientation session with a later lastActivity wins and
        // stops the walk. A same-orientation session seen earlier replaces any other-orientation
        // pick with a later lastActivity.
        while (iterator.hasNext())
        {
            lastSession = (RdpSession) iterator.next();
            if (lastSession.isLandscape() == session.isLandscape())
            {
                if (lastSession.lastActivity > session.lastActivity)
                {
                    nextSession = lastSession;
                    break;
                }
                nextSession = lastSession;
            }

            if (nextSession == null && lastSession.lastActivity > session.lastActivity)
            {
                nextSession = lastSession;
            }
        }
        // Without a match, the last session iterated is used; an empty map finishes the activity.
        if (nextSession == null)
        {
            nextSession = lastSession;
        }
        if (nextSession == null)
        {
            finish();
        }
        else
        {
            setSession(nextSession);
        }
    }

    public void closeSession()
    {
        // Hides and detaches the views, removes the session from the manager and finishes the
        // activity.
        curSession.getConnection().setVisibility(View.INVISIBLE);
        vContainView.removeAllViews();
        RdpSessionManager.getInstance().removeSession(curSession);
        finish();
    }

    public void setKeyboardVisible(boolean show)
    {
        // Showing reveals the bottom bar, opens the keyboard and focuses the input. Hiding closes
        // only the keyboard, and onScrollChanged resets the bar once the height returns.
        if (show)
        {
            setToolBarShown(true);
            showKeyboard();
            setInputFocus(true);
        }
        else
        {
            hideKeyboard();
        }
    }

    public void showProgramList()
    {
        // Outside the 0x10000000 group, the list stays closed and its button is unchecked.
        if ((curSession.getConnStatus() & 0x10000000) == 0)
        {
            toolBar.setButtonState(2131165247,
                    false);
            return;
        }

        // Any attached dialog is dismissed and a new fragment is shown, so only one list is open
        // at a time.
        if (programsDialog != null && programsDialog.isAdded())
        {
            programsDialog.dismiss();
        }
        programsDialog = new ProgramListDialog(this);
        programsDialog.show(getFragmentManager(), "program list dialog");
        toolBar.refreshInfo();
    }

    public void setToolBarShown(boolean shown)
    {
        // The scroll offset is kbHeight plus the bar height when the bar is shown, and kbHeight
        // alone when it is hidden.
        int height;
        if (shown)
        {
            animateToolBar(true);
            bottomBarView.setBarVisibility(View.VISIBLE);
            bottomBarView.restoreScrollPosition();
            height = kbHeight + bottomBarView.getRootView().getHeight();

        }
        else
        {
            animateToolBar(false);
            bottomBarView.setBarVisibility(View.INVISIBLE);
            height = kbHeight;
        }
        scrollToCursor(height);
    }

    public void dismissProgramList()
    {
        // The field is cleared even when the fragment was not attached.
        if (programsDialog != null)
        {
            if (programsDialog.isAdded())
            {
                programsDialog.dismiss();
            }
            programsDialog = null;
        }
    }

    public void setFloatingButtons(boolean show)
    {
        if (show)
        {
            // Removes both buttons first, so repeated calls never add a parented view twice.
            setFloatingButtons(false);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // programBtn sits on the right edge, vertically centred, and toolbarBtn at the bottom,
            // 4 dp above the bar when it is shown.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.rightMargin = DensityUtil.dip2px(this, 4.0f);
            rootLayout.addView(programBtn, layoutParams);
            RelativeLayout.LayoutParams rlps_bottom = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlps_bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlps_bottom.addRule(RelativeLayout.CENTER_IN_PARENT);
            rlps_bottom.bottomMargin = bottomBarView.isBarShown() ? bottomBarView
                    .getRootView().getHeight() + DensityUtil.dip2px(this, 4.0f)
                    : DensityUtil.dip2px(this, 4.0f);
            rootLayout.addView(toolbarBtn, rlps_bottom);
            // For rcType 1 or a port below 4, the toolbar button stays attached but invisible.
            if (curSession.getOptions().rcType == 1
                    || RdpSessionManager.getInstance().getPort() < 4)
            {
                toolbarBtn.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            rootLayout.removeView(programBtn);
            rootLayout.removeView(toolbarBtn);
        }
    }

    public RdpSession getSession()
    {
        return curSession;
    }

    public RdpViewWinToolBar getToolBar()
    {
        return toolBar;
    }

    public KeyboardBarView getBottomBar()
    {
        return bottomBarView;
    }

    public void showHelp()
    {
        // Does nothing outside the 0x10000000 group; otherwise it forces landscape and creates the
        // overlay lazily.
        if ((curSession.getConnStatus() & 0x10000000) == 0)
        {
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (helpLayout == null)
        {
            helpLayout = new RdpHelpLayout(this);
        }
        // An already attached overlay is left as is. Otherwise it is reset and added full size
        // over everything in rootLayout.
        if (helpLayout.getView().getParent() != null)
        {
            return;
        }
        helpLayout.reset();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(helpLayout.getView(), layoutParams);
    }

    public void hideHelp()
    {
        // Clears the auto-help flag, restores the session's orientation and unchecks the help
        // button. It drops the layout, so the next showHelp builds a new one, then calls
        // broadcastStatus on the session.
        isStartHelpMode = false;
        updateOrientation();
        toolBar.setButtonState(2131165222, false);
        if (helpLayout != null)
        {
            rootLayout.removeView(helpLayout.getView());
            helpLayout.reset();
        }
        helpLayout = null;
        toolBar.refreshInfo();
        curSession.broadcastStatus();
    }

    void showReconnDialog(int title, int message)
    {
        // Only one reconnect dialog at a time. It is not cancelable, so its positive button is the
        // only way to close it.
        if (reconnDialog != null && reconnDialog.isShowing())
        {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(2131493191, new RdpResetDialogListener(this));
        reconnDialog = builder.create();
        reconnDialog.show();
    }

    private void showHintDialog(final Context context)
    {
        // Only one hint dialog at a time; both buttons use RdpDialogClickListener, and a cancel
        // goes to RdpHintCancelListener.
        if (hintDialog != null && hintDialog.isShowing())
        {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(2131493341);
        builder.setPositiveButton(2131493350, new RdpDialogClickListener(this));
        builder.setNegativeButton(2131492929, new RdpDialogClickListener(this));
        builder.setOnCancelListener(new RdpHintCancelListener(this));
        hintDialog = builder.create();
        hintDialog.show();
    }

    private void dismissHintDialog()
    {
        // The field is cleared only when the dialog was showing; onPause calls this last.
        if (hintDialog != null && hintDialog.isShowing())
        {
            hintDialog.dismiss();
            hintDialog = null;
        }
    }
}
