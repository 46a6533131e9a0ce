/*
 * Handler that maps message codes to UI changes on the preview activity: progress updates, toasts,
 * error dialogs, view visibility and teardown through recycle. message.what picks the case, and
 * arg1 or arg2 carries the payload. It touches the activity's views and session fields directly,
 * so it has to run on the UI thread.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.service.utils.logger.Log;

class EIMPreviewActivityClosure6 extends Handler
        {

            @Override
            public void handleMessage(Message message)
            {
                // Unknown codes return without effect; only case 26 breaks out of the switch, so
                // only it reaches the shared tail below.
                switch(message.what)
                {
                default:
                    return;

                case 1:
                    Log.info(EIMPreviewActivity.TAG, "rdp status change:" + message.arg1);
                    // the top four bits of the status hold the state; 0x4 means the rdp view went away
                    if((message.arg1 & 0xf0000000) == 1073741824)
                    {
                        // The task is cancelled only when a session exists, but the error dialog
                        // is shown either way.
                        if(activity.mSession != null)
                        {
                            Log.info(EIMPreviewActivity.TAG, "rdp view is disconnect");
                            activity.mSession.getConnection().getConn().eimVChannel.cancelTask(activity.mTaskId);
                        }
                        activity.showErrDialog(2131493015);
                    }
                    return;

                case 22:
                    // Here arg2 carries the progress value, unlike case 1, which reads arg1.
                    activity.updateProgress(message.arg2);
                    return;

                case 29:
                    Toast.makeText(activity, 2131493501, Toast.LENGTH_SHORT).show();
                    activity.recycle();
                    return;

                case 24:
                    activity.mProgressLayout.setVisibility(View.GONE);
                    // The cancel view's enabled state selects which of two messages is shown
                    // before the activity is recycled.
                    if(!activity.mCancelView.isEnabled())
                        Toast.makeText(activity, 2131492930, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(activity, 2131493507, Toast.LENGTH_SHORT).show();
                    activity.recycle();
                    return;

                case 25:
                    activity.showErrDialog(2131493494);
                    return;

                case 28:
                    activity.showErrDialog(2131493047);
                    return;

                case 32:
                    Log.info(EIMPreviewActivity.TAG, "newwork connect timeout");
                    activity.showErrDialog(2131493182);
                    return;

                case 33:
                    Toast.makeText(activity, activity.getString(2131492973), Toast.LENGTH_LONG).show();
                    // Restores the pre-upload state: upload view shown, cancel and progress
                    // hidden, preview icon clickable again.
                    activity.mUpLoadView.setVisibility(View.VISIBLE);
                    activity.mCancelView.setVisibility(View.GONE);
                    activity.mProgressLayout.setVisibility(View.GONE);
                    activity.mPreviewIcon.setEnabled(true);
                    return;

                case 26:
                    activity.mProgressLayout.setVisibility(View.GONE);
                    break;
                }
                // Reached only from case 26, after its progress layout is hidden.
                activity.switchVisibility(2);
                Toast.makeText(activity, 2131493207, Toast.LENGTH_SHORT).show();
            }

            final EIMPreviewActivity activity;

            EIMPreviewActivityClosure6(EIMPreviewActivity activity)
            {
                // The no-argument Handler constructor binds to the Looper of the creating thread,
                // so messages are handled on that thread.
                super();
                this.activity = activity;
            }
        }
