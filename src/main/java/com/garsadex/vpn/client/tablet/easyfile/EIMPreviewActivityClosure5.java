/*
 * Click listener that closes the preview activity's scale popup window if it is open.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.view.View;

class EIMPreviewActivityClosure5
            implements View.OnClickListener
        {

            @Override
            public void onClick(View view)
            {
                // The null and showing checks make a click with no popup, or an already closed
                // one, do nothing.
                if(activity.mScalePopupWindow != null && activity.mScalePopupWindow.isShowing())
                    activity.mScalePopupWindow.dismiss();
            }

            final EIMPreviewActivity activity;

            EIMPreviewActivityClosure5(EIMPreviewActivity activity)
            {
                this.activity = activity;
            }
        }
