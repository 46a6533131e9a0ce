/*
 * Compresses and hands off one image on its own thread. Only when the owning channel accepts
 * status 2 for the task does it start the channel's timeout timer, JPEG-compress the file at the
 * given quality and pass the result to the channel's native file check. A refused status step
 * cancels the task instead.
 */
package com.garsadex.vpn.rdp.proto.channels.eim;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.util.Util;

class CompressThread extends Thread {
	final String path;
	final EimChannel owner;
	final int quality;
	final short taskId;
    
    CompressThread(EimChannel aTransfer, short aTaskId, String aPath, int aQuality) {
        this.owner = aTransfer;
        this.taskId = aTaskId;
        this.path = aPath;
        this.quality = aQuality;
    }

    @Override
    public void run() {
        if (!owner.updateTaskStatus(taskId, 2)) {
            owner.cancelTask(taskId);
            Log.warn("EIMVChannel","transFile state failed, taskId:" + taskId);
        } else {
            owner.startTimer();
            String imgFile = Util.compressJpeg(this.path, this.quality);
            // A null path means no compressed file was produced, so the connection gets code 33
            // with progress 0 and no check follows.
            if (imgFile == null) {
                Log.warn("EIMVChannel","file not found, maybe sdcard has gone.");
                owner.conn.updateTransfer(33, taskId, 0);
            } else {
                owner.checkFile(imgFile, taskId);
                return;
            }
        }
    }
}
