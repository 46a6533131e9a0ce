/*
 * Runs the blocking native transfer call for one task on an AsyncTask background thread. On
 * success the task steps to status 6; a refused step or a failed call cancels the task through the
 * channel.
 */
package com.garsadex.vpn.rdp.proto.channels.eim;

import android.os.AsyncTask;

import com.garsadex.vpn.client.service.utils.logger.Log;

class TransferTask extends AsyncTask<Void, Short, String> {
	final EimChannel owner;
    private int taskId;
    
    public TransferTask(EimChannel aTransfer, int aTaskId) {
        this.owner = aTransfer;
        this.taskId = aTaskId;
    }

    @Override
    protected String doInBackground(Void... arg0) {
        Log.info("EIMVChannel", "eimTransFile taskid:" + taskId);
        if (owner.proxy.eimTransFile(owner.session, (short) this.taskId)) {
            Log.info("EIMVChannel","eimTransFile TRANS_CLIENTOK taskid:" + taskId);
            if (!owner.updateTaskStatus(taskId, 6)) {
            	owner.cancelTask(taskId);
            }
        } else {
        	owner.cancelTask(taskId);
        }
        return null;
    }
}
