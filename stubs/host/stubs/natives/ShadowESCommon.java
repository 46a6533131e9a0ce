package stubs.natives;

import com.garsadex.vpn.client.service.easyfile.common.EFSConfig;
import com.garsadex.vpn.client.service.easyfile.common.EFSException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the session part of the file engine (libefs, not in the tree): startup takes the gateway, the
 * session and the local root (made if missing), jobs get numbers, cancel ends a job, cleanup ends them all.
 */
@Implements(className = "com.garsadex.vpn.client.service.easyfile.ESCommon")
public class ShadowESCommon {
    private static EFSConfig engine;
    private static int lastJob;
    private static final Set<Integer> jobs = new HashSet<>();

    @Implementation
    protected synchronized void efsStartup(EFSConfig config) throws EFSException {
        if (config.mSession == null || config.mVpnIp == null) {
            throw new EFSException("1");
        }
        new File(config.mLocalRootPath).mkdirs();
        engine = config;
    }

    @Implementation
    protected synchronized void efsCleanup() {
        engine = null;
        jobs.clear();
    }

    @Implementation
    protected synchronized void efsUpdateSession(String sessionId, int vpnPort) throws EFSException {
        if (engine == null) {
            throw new EFSException("1");
        }
        engine.mSession = sessionId;
        engine.mVpnPort = vpnPort;
    }

    @Implementation
    protected synchronized int efsCreateJob(int jobType) throws EFSException {
        if (engine == null) {
            throw new EFSException("1");
        }
        jobs.add(++lastJob);
        return lastJob;
    }

    @Implementation
    protected synchronized void efsDestroyJob(int handle) {
        jobs.remove(handle);
    }

    @Implementation
    protected synchronized void efsCancel(int jobId) throws EFSException {
        if (!jobs.contains(jobId)) {
            throw new EFSException("2");
        }
        jobs.remove(jobId);
    }
}
