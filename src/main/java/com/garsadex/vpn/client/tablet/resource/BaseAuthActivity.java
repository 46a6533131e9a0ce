/*
 * Base activity that watches aWork state and stops the app when aWork is uninstalled or the
 * component model changes. onCreate fetches the AWorkManager, WorkManager and event manager
 * singletons and sets FLAG_SECURE on the window. The listener is added in onStart and removed in
 * onStop, and only while WorkManager reports aWork enabled. refreshUI runs on every onResume and
 * on the uninstall and model-changed events, and shows at most one blocking dialog at a time
 * through mDialog. Confirming either dialog finishes the activity and calls ProcessUtils.exit.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import com.garsadex.vpn.client.service.notify.ServiceHub;
import com.garsadex.vpn.client.service.init.AppState;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.AWorkManager;
import com.garsadex.vpn.client.service.work.ChangeType;
import com.garsadex.vpn.client.service.work.WorkEvent;
import com.garsadex.vpn.client.service.work.WorkManager;
import com.garsadex.vpn.client.service.work.WorkStateListener;
import com.garsadex.vpn.client.service.work.TaskController;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

public class BaseAuthActivity extends Activity implements WorkStateListener
{
    private static final String TAG = "BaseAuthActivity";

    private AWorkManager mAWorkManager = null;

    private WorkManager mWorkConfig = null;

    ServiceHub mSvpnModel = null;

    private Dialog mDialog = null;

    /**
     * Checks run in a fixed order. A disabled config does nothing, and a dialog already showing is
     * never stacked with another. An uninstalled aWork takes precedence over a model change, and
     * the change dialog is skipped while the activity is finishing.
     */
    private void refreshUI(TaskController taskController)
    {
        if (!mWorkConfig.isEnabled())
        {
            return;
        }
        Log.info(TAG, "refresh UI, current state:" + taskController);
        if (mDialog != null && mDialog.isShowing())
        {
            return;
        }
        if (!mAWorkManager.isInstalled())
        {
            showAWorkUninstalledDialog();
            return;
        }

        // Only ChangeType.CHANGED triggers the dialog. Other change types leave the UI as it is.
        if (taskController.changeType == ChangeType.CHANGED && !this.isFinishing())
        {
            showComponentModelChangedDialog();
        }
    }

    /**
     * The same isEnabled test guards both this add and the remove in unregisterAWorkEventListener.
     */
    private void registerAWorkEventListener()
    {
        if (mWorkConfig.isEnabled())
        {
            mAWorkManager.addListener(this);
        }
    }

    /**
     * Show uninstall aWork alert dialog, to notify user that aWork is uninstalled and
     * application will exit.
     */
    private void showAWorkUninstalledDialog()
    {
        // setCancelable(false) blocks back presses and outside taps, so OK is the only way out. It
        // ends the activity and then the process.
        mDialog = new AlertDialog.Builder(BaseAuthActivity.this)
                .setTitle(R.string.warning)
                .setMessage(R.string.aserver_disconnected)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                        ProcessUtils.exit(BaseAuthActivity.this);
                    }
                }).create();
        mDialog.show();
    }

    /**
     * Notify user that the component model has changed; the application will exit.
     */
    private void showComponentModelChangedDialog()
    {
        mDialog = new AlertDialog.Builder(BaseAuthActivity.this)
                .setTitle(R.string.warning)
                .setMessage(R.string.component_changed_warning)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Hands ChangeType.NONE to the event manager before exiting, unlike the
                        // uninstall dialog, which exits directly.
                        mSvpnModel.setTaskListener(ChangeType.NONE);
                        finish();
                        ProcessUtils.exit(BaseAuthActivity.this);
                    }
                }).create();
        mDialog.show();
    }

    private void unregisterAWorkEventListener()
    {
        if (mWorkConfig.isEnabled())
        {
            mAWorkManager.removeListener(this);
        }
    }

    @Override
    public void onAWorkStateChanged(WorkEvent event)
    {
        Log.info(TAG, "Get aWork event:" + event);
        switch (event)
        {
            // Both events fall through to the same refresh, which reads the current worker state
            // to decide which dialog, if any, to show.
            case EVENT_UNINSTALL:
            case EVENT_EC_MODEL_CHANGED:
            {
                refreshUI(mSvpnModel.getWorker());
                break;
            }
            default:
            {
                // Ignore other events.
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAWorkManager = AWorkManager.getInstance(this);
        mWorkConfig = WorkManager.getInstance();
        mSvpnModel = AppState.getInstance().getEventManager();

        // Disable screen capture.
        getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs the checks on every return to the foreground, so a change made while the listener
        // was removed after onStop is still caught.
        refreshUI(mSvpnModel.getWorker());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        registerAWorkEventListener();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        unregisterAWorkEventListener();

        // The dialog is dismissed only when the activity is finishing, which avoids leaking its
        // window. A dialog showing when the activity is merely stopped stays up, and refreshUI
        // then sees it showing and adds no second one.
        if (this.isFinishing())
        {
            if (mDialog != null && mDialog.isShowing())
            {
                mDialog.dismiss();
            }
        }
    }
    
    
}
