package stubs.natives;

import com.garsadex.vpn.client.service.easyfile.common.EFSCpMovePathFile;
import com.garsadex.vpn.client.service.easyfile.common.EFSException;
import com.garsadex.vpn.client.service.easyfile.common.EFSPathFile;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the cloud folder natives of the file engine (libefs, not in the tree): each one is a request to the
 * stand-in gateway's file store; list and find answer the XML the client parses.
 */
@Implements(className = "com.garsadex.vpn.client.service.easyfile.CloudFM")
public class ShadowCloudFM {
    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static byte[] names(String[] names) {
        return String.join("\n", names).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected String efsList(EFSPathFile where, int isHidden) throws EFSException {
        return new String(ShadowESCommon.call("list", where, "", new byte[0]), StandardCharsets.UTF_8);
    }

    @Implementation
    protected String efsFind(int jobId, EFSPathFile where, String info) throws EFSException {
        String found = new String(ShadowESCommon.call("find", where, "&key=" + encode(info), new byte[0]), StandardCharsets.UTF_8);
        if (!ShadowESCommon.running(jobId)) {
            throw new EFSException("124");
        }
        return found;
    }

    @Implementation
    protected void efsMakeDir(EFSPathFile where, String info) throws EFSException {
        ShadowESCommon.call("mkdir", where, "&name=" + encode(info), new byte[0]);
    }

    @Implementation
    protected void efsRename(EFSPathFile where, String first, String second) throws EFSException {
        ShadowESCommon.call("rename", where, "&name=" + encode(first) + "&to=" + encode(second), new byte[0]);
    }

    @Implementation
    protected void efsDelete(EFSPathFile where, String[] fileName) throws EFSException {
        ShadowESCommon.call("delete", where, "", names(fileName));
    }

    private static String copyOrMove(String op, int jobid, EFSCpMovePathFile path, boolean overwrite) throws EFSException {
        if (!ShadowESCommon.running(jobid)) {
            throw new EFSException("124");
        }
        ShadowESCommon.call(op, path.mSrcPathinfo, "&tostorage=" + path.mDstPathinfo.mRappStorageId + "&topath="
                + encode(path.mDstPathinfo.mPathFile) + "&overwrite=" + (overwrite ? 1 : 0), names(path.mFileNamelist));
        return op + " " + path.mFileNamelist.length;
    }

    @Implementation
    protected String efsCopy(int jobid, EFSCpMovePathFile path, boolean overwrite, String uuid) throws EFSException {
        return copyOrMove("copy", jobid, path, overwrite);
    }

    @Implementation
    protected String efsMove(int jobid, EFSCpMovePathFile path, boolean overwrite, String uuid) throws EFSException {
        return copyOrMove("move", jobid, path, overwrite);
    }
}
