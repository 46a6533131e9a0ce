/*
 * Runs each transfer in the calling thread. Download and upload move the file in 64 KiB pieces
 * through ShadowESCommon.call, resuming from the length of the NAME.~EFD part file and reporting
 * progress after each piece. Starting a job first passes a four-line cookie (direction, storage
 * id, remote path, local path), which efsResume splits back. efsPause ends the job, so the loop's
 * next running check throws.
 */
package stubs.natives;

import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.easyfile.common.EFSException;
import com.garsadex.vpn.client.service.easyfile.common.EFSPathFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the transfer natives of the file engine (libefs, not in the tree): a download or upload copies the
 * bytes to or from the stand-in gateway's file store in pieces, reporting progress and a resume cookie; a paused or
 * cancelled job stops with 124 and its part file (NAME.~EFD) stays for the resume.
 */
@Implements(className = "com.garsadex.vpn.client.service.easyfile.TransferFM")
public class ShadowTransferFM {
    private static final int PIECE = 64 * 1024;

    @RealObject
    private TransferFM transfers;

    private static EFSPathFile remote(String storage, String path) {
        EFSPathFile file = new EFSPathFile();
        file.mRappStorageId = Integer.parseInt(storage);
        file.mPathFile = path;
        return file;
    }

    private static long size(EFSPathFile file) throws EFSException {
        return Long.parseLong(new String(ShadowESCommon.call("size", file, "", new byte[0]), StandardCharsets.UTF_8));
    }

    private void download(int job, EFSPathFile file, String localPath) throws EFSException {
        File part = new File(localPath + ".~EFD");
        long total = size(file);
        try (FileOutputStream out = new FileOutputStream(part, true)) {
            for (long done = part.length(); done < total || done == 0; ) {
                if (!ShadowESCommon.running(job)) {
                    throw new EFSException("124");
                }
                byte[] piece = ShadowESCommon.call("get", file, "&offset=" + done + "&length=" + PIECE, new byte[0]);
                out.write(piece);
                done += piece.length;
                transfers.progressCallBack(job, (int) total, (int) done, null);
                if (total == 0) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new EFSException("113");
        }
        if (!part.renameTo(new File(localPath))) {
            throw new EFSException("113");
        }
    }

    private void upload(int job, EFSPathFile file, String localPath, boolean overwrite) throws EFSException {
        EFSPathFile part = remote(String.valueOf(file.mRappStorageId), file.mPathFile + ".~EFD");
        try (RandomAccessFile in = new RandomAccessFile(localPath, "r")) {
            long total = in.length();
            for (long done = size(part); done < total || done == 0; ) {
                if (!ShadowESCommon.running(job)) {
                    throw new EFSException("124");
                }
                byte[] piece = new byte[(int) Math.min(PIECE, total - done)];
                in.seek(done);
                in.readFully(piece);
                ShadowESCommon.call("put", file, "&offset=" + done, piece);
                done += piece.length;
                transfers.progressCallBack(job, (int) total, (int) done, null);
                if (total == 0) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new EFSException("116");
        }
        ShadowESCommon.call("done", file, "&overwrite=" + (overwrite ? 1 : 0), new byte[0]);
    }

    @Implementation
    protected void efsDownload(int jobid, EFSPathFile remoteFile, String localPath, String notify_function,
            String notify_extended_data, boolean isOverwrite) throws EFSException {
        transfers.cookieCallback(jobid, "get\n" + remoteFile.mRappStorageId + "\n" + remoteFile.mPathFile + "\n" + localPath, null);
        download(jobid, remoteFile, localPath);
    }

    @Implementation
    protected void efsUpload(int jobid, EFSPathFile remoteFile, String localPath, String notify_function,
            String notify_extended_data, boolean isOverwrite) throws EFSException {
        transfers.cookieCallback(jobid, "put\n" + remoteFile.mRappStorageId + "\n" + remoteFile.mPathFile + "\n" + localPath, null);
        upload(jobid, remoteFile, localPath, isOverwrite);
    }

    @Implementation
    protected void efsResume(int jobid, String recovery_file_path, String notify_function, String notify_extended_data,
            boolean isOverwrite) throws EFSException {
        String[] cookie = recovery_file_path.split("\n");
        if (cookie.length != 4) {
            throw new EFSException("110");
        }
        if (cookie[0].equals("get")) {
            download(jobid, remote(cookie[1], cookie[2]), cookie[3]);
        } else {
            upload(jobid, remote(cookie[1], cookie[2]), cookie[3], isOverwrite);
        }
    }

    @Implementation
    protected void efsPause(int jobid) {
        ShadowESCommon.end(jobid);
    }
}
