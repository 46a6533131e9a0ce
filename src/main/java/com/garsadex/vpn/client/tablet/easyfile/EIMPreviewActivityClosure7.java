/*
 * Dialog button listener that releases the preview activity's resources through recycle whichever
 * button is pressed, since it ignores both arguments.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;

class EIMPreviewActivityClosure7
            implements DialogInterface.OnClickListener
        {
 
            @Override
            public void onClick(DialogInterface dialoginterface, int i)
            {
                activity.recycle();
            }

            final EIMPreviewActivity activity;

            EIMPreviewActivityClosure7(EIMPreviewActivity activity)
            {
                this.activity = activity;
            }
        }
