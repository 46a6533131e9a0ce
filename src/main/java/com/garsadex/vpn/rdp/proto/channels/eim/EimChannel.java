/*
 * Drives image transfers for a remote session. processMessage parses each incoming packet, and
 * statusMap holds a per-task status that updateTaskStatus moves only along allowed steps: 1 on
 * open, 2 when compression starts, 6 once the native transfer starts, 3 on cancel, and 7, 5 or 4
 * to end the task. A task goes from an open packet and a preview request, through compressAndSend
 * on a CompressThread and a native file check, to a check-ack packet and a TransferTask. While the
 * one-second timer runs, progressMap counts ticks per task and TimeoutTask gives up on a task
 * after 30.
 */
package com.garsadex.vpn.rdp.proto.channels.eim;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.channels.BaseChannel;
import com.garsadex.vpn.rdp.proto.RdpPacket;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EimChannel extends BaseChannel {
    /**
     * Task id to its current status flag; a missing key means no live task.
     */
    @SuppressLint("UseSparseArrays") private Map statusMap;
    /**
     * Task id to ticks since its last packet or cancel, read and written by TimeoutTask on the
     * timer thread; stopTimer stops the timer only when this map is empty.
     */
    @SuppressLint("UseSparseArrays") Map progressMap;
    private boolean timerRunning;
    private Timer timer ;
    private boolean previewing = false;
    private TimerTask timerTask;
    /**
     * Channel-wide rather than per task: set by cancelTask, cleared on preview or an accepted
     * cancel packet, and while set reportProgress drops updates.
     */
    private boolean cancelled;
    private TransferTask transferTask;
    /**
     * Also the value a task's timeout count is reset to.
     */
    final private int minProgress = 0;
    final private int maxProgress = 100;

    long session = 0;

    public EimChannel(RdpConn conn, long s) {
        super(10, conn);
        cancelled = false;
        timer = new Timer();
        timerTask = new TimeoutTask(this);
        timerRunning = false;
        statusMap = new HashMap();
        progressMap = new HashMap();
        previewing = false;
        proxy = new EIMProxy(this);
        session = s;
    }

    /**
     * Unknown tasks are ignored. Otherwise it tries the step to status 3, which removes the task
     * if its status was not 1, 2 or 6, resets the task's timeout count if the timer runs, and asks
     * the native side to cancel.
     */
    public void cancelTask(int taskId) {
        if (statusMap.get(taskId) == null) {
            return;
        }
    	this.cancelled = true;
        updateTaskStatus(taskId, 3);
        if (timerRunning) {
            progressMap.put(taskId, minProgress);
        }
        proxy.eimTransCancel(session, (short)taskId);

    }

    /**
     * Returns at once; every call starts its own CompressThread.
     */
    public void compressAndSend(String uri, short taskId, int quality) {
        new CompressThread(this, taskId, uri, quality).start();
    }

    public static void deleteTempFile() {
        String aStorePath = Environment.getExternalStorageDirectory().getPath();
        String compressedFile = aStorePath + File.separator + "tempEasyFile.jpg";
        if (compressedFile != null) {
            File file = new File(compressedFile);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    EIMProxy proxy;
    public void createEim() {
        proxy.eimCreate(session, "Android");
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void markPreviewing() {
        previewing = true;
    }

    /**
     * Clears both flags, then sends preview code 21 for media type 0 and 20 for type 1; any other
     * type requests no preview.
     */
    private void handlePreview(int mediaType, int taskId) {
        this.cancelled = false;
        this.previewing = false;
        switch(mediaType) {
        	case 0:
        		this.conn.previewPicture(21, taskId);
        		break;
        	case 1:
        		this.conn.previewPicture(20, taskId);
        		break;
        }
    }

    /**
     * The check result selects the outcome: 0 starts the native transfer, 1 reports code 26 and
     * forgets the task, and any other value does nothing.
     */
    private void handleFileCheck(int size, int taskId) {
        Log.debug("EIMVChannel", "handleFileCheck, type:" + size);
        switch(size) {
        	case 0:
        		startTransfer((short) taskId);
        		break;
        	case 1:
        		reportTransfer(26, (int)taskId);
                statusMap.remove(taskId);
        		break;
        }
    }

    /**
     * Requests cancellation of any earlier TransferTask before starting one for this task; its
     * native call runs off the calling thread.
     */
    private void startTransfer(short taskId) {
        if (transferTask != null) {
            transferTask.cancel(true);
        }
        Log.debug("EIMVChannel", "startTransFile, taskid:" + taskId);
        this.transferTask = new TransferTask(this, taskId);
        transferTask.execute();
    }

    void checkFile(String fileName, short taskId) {
        Log.debug("eim", "checkFile filePath:" + fileName + " taskId:" + taskId);
        proxy.eimCheck(session, fileName, taskId);
    }


    /**
     * A cancelled Timer cannot schedule again, so each start builds a fresh Timer and TimeoutTask,
     * firing at once and then every second; a call while the timer is running does nothing.
     */
    final void startTimer() {
        if (!timerRunning) {
            timer.cancel();
            timer = new Timer();
            timerTask = new TimeoutTask(this);
            timer.schedule(timerTask, 0, 1000);
            timerRunning = true;
            Log.info("EIMVChannel", "start timer.");
        }
    }

    /**
     * Does nothing while any task is left in progressMap, so ending one task keeps the timer alive
     * for the others.
     */
    final void stopTimer() {
        if (progressMap.size() == 0 && timerRunning) {
            timer.cancel();
            timerTask.cancel();
            timerRunning = false;
            Log.info("EIMVChannel", "stop timer.");
        }
    }

    /**
     * Checks one step of the task state machine and returns whether it was allowed. Flag 1 is
     * accepted only for a new id, and a repeated 1 removes the live entry. Every other flag needs
     * an existing entry. Flags 2, 3 and 6 store the new status when the current one permits it,
     * while 7, 5 and 4 end the task and remove it whether or not the step was accepted. A refused
     * step removes the task. An unknown flag returns false and changes nothing. Example: current
     * status 2 with flag 7 is refused, so the entry goes and false comes back.
     */
    final boolean updateTaskStatus(int taskId, int flag) {
        boolean retValue = false;
        Log.debug("EIMVChannel", "taskid:" + taskId + " status:" + flag);
        if (flag != 1 && statusMap.get(taskId) == null) {
            return retValue;
        }
        switch (flag) {
            case 1:
                if (statusMap.get(taskId) == null) {
                    statusMap.put(taskId, flag);
                    retValue = true;
                } else {
                    statusMap.remove(taskId);
                }
                break;

            case 2:
                if ((Integer)statusMap.get(taskId) == 1
                        || (Integer)statusMap.get(taskId) == 2) {
                    statusMap.put(taskId, flag);
                    retValue = true;
                } else {
                    statusMap.remove(taskId);
                }
                break;
            case 3:
                if ((Integer)statusMap.get(taskId) == 2
                        || (Integer)statusMap.get(taskId) == 1
                        || (Integer)statusMap.get(taskId) == 6) {
                    statusMap.put(taskId, flag);
                    retValue = true;
                } else {
                    statusMap.remove(taskId);
                }
                break;
            case 6:
                if ((Integer)statusMap.get(taskId) == 2
                        || (Integer)statusMap.get(taskId) == 3) {
                    statusMap.put(taskId, flag);
                    retValue = true;
                } else {
                    statusMap.remove(taskId);
                }
                break;
            case 7:
                if ((Integer)statusMap.get(taskId) == 6
                        || (Integer)statusMap.get(taskId) == 3) {
                    retValue = true;
                    statusMap.remove(taskId);
                } else {
                    statusMap.remove(taskId);
                }
                break;
            case 5:
                if ((Integer)statusMap.get(taskId) == 2) {
                    retValue = true;
                    statusMap.remove(taskId);
                } else {
                    statusMap.remove(taskId);
                }
                break;
            case 4:
                if ((Integer)statusMap.get(taskId) == 3) {
                    retValue = true;
                    statusMap.remove(taskId);
                } else {
                    statusMap.remove(taskId);
                }
                break;
            default:
                Log.warn("EIMVChannel", "unknow status:" + flag);
                break;
        }

        if (!retValue) {
            Log.debug("EIMVChannel", "-retValue error "
                    + " taskid:" + taskId + " status:" + flag);
        }

        return retValue;
    }

    /**
     * A value of 100 is sent as 99, so this path never reports completion; other values pass
     * through unchanged.
     */
    public void reportProgress(int taskId, int progress) {
        if (this.cancelled) {
            return;
        }
        if (progress == maxProgress) {
            progress = maxProgress - 1;
        }
        conn.updateTransfer(22, taskId, progress);
    }

    /**
     * Acts only for tasks still present in progressMap. It drops the entry, lets stopTimer end the
     * timer if no entries remain, and sends the final code, so a second report for the same task
     * is silent.
     */
    private void reportTransfer(int msgType, int taskId) {
        if (progressMap.get(taskId) == null) {
            return;
        }

        progressMap.remove(taskId);

        stopTimer();
        conn.updateTransfer(msgType,  taskId, minProgress);
    }

    /**
     * Each packet starts with four little-endian shorts (a field that must be 1, status, media
     * type and task id) and four skipped bytes; what follows depends on type. A packet with any
     * negative header field is dropped before any state changes.
     */
    @Override
    public void processMessage(int type, RdpPacket data) {
        int typeLen = data.readShortLe();
        int status = data.readShortLe();
        int mediaType = data.readShortLe();
        int taskId = data.readShortLe();
        data.skip(4);
        if (typeLen != 1 || status < 0 || mediaType < 0 || taskId < 0) {
            Log.warn("EIMVChannel", "rdp eim packet is invalid");
            return;
        }
        // Each valid packet resets the task's count to 0 while the timer runs, so the 30-tick
        // timeout measures silence rather than total time.
        if (timerRunning) {
            progressMap.put(taskId, minProgress);
        }

        switch (type) {
            case 1:
                Log.info("EIMVChannel", "taskid:" + taskId + " MsgConstants.NVC_RDP_EIM_INIT");
                createEim();
                return;
            case 3:
                Log.info("EIMVChannel", "taskid:" + taskId + " MsgConstants.NVC_RDP_EIM_OPEN");
                // Open succeeds only for a new id. A duplicate open removes the existing entry and
                // sends preview code 31; the following cancelTask then finds no entry and returns.
                if(updateTaskStatus(taskId, 1)) {
                    handlePreview(data.readShortLe(), taskId);
                } else {
                    conn.previewPicture(31, taskId);
                    cancelTask(taskId);
                    Log.warn("EIMVChannel", "taskid:" + taskId + " type:" + type + " error!");
                }

                return;

            case 6:
                    Log.info("EIMVChannel", "taskid:" + taskId + " MsgConstants.NVC_RDP_EIM_CHECK_ACK");
                    handleFileCheck(data.readShortLe(), taskId);
                return;

            case 15:
                int progress = data.readShortLe();
                reportProgress(taskId, progress);
                return;
            case 9:
                Log.info("EIMVChannel", "taskid:" + taskId + " MsgConstants.NVC_RDP_EIM_TRANS_END");
                // Status 7 is accepted only from 6 or 3, and the task leaves statusMap either way;
                // the report is code 24 on success and 25 otherwise.
                if(updateTaskStatus(taskId, 7)) {
                    reportTransfer(24, taskId);
                } else {
                    reportTransfer(25, taskId);
                    Log.warn("EIMVChannel", "taskid:" + taskId + " type:" + type + " error!");
                }
                return;
            /*
             * 用户取消传输消息
             */
            case 4:
                Log.info("EIMVChannel", "taskid:" + taskId + " MsgConstants.NVC_RDP_EIM_TRANS_CANCEL");
                // Only an accepted step from status 3 clears the cancelled flag; code 29 is
                // reported in both cases.
                if(updateTaskStatus(taskId, 4)) {
                    this.cancelled = false;
                } else {
                    Log.warn("EIMVChannel", "taskid:" + taskId + " type:" + type + " error!");
                }
                reportTransfer(29, taskId);
                return;
            case 10:
                Log.info("EIMVChannel", "taskid:" + taskId + " MsgConstants.NVC_RDP_EIM_TRANS_FAILD");
                // The step's result is ignored: flag 5 removes a known task, and code 25 is
                // reported in both cases.
                updateTaskStatus(taskId, 5);
                reportTransfer(25, taskId);
                return;
            default:
                return;
        }
    }

}
