/*
 * Keeps the client's authorization state as a process-wide singleton and drives the periodic
 * authorization check. The constructor sets the client rank and copies two key files from the APK
 * assets into the app files directory. checkAuthorization starts the RecordTimer, whose
 * AuthorCheckTimerTask runs each check and posts the code through sendAuthorCheck to AuthorHandler
 * on the main looper. That handler reads and writes networkErrorShortened, checkInterval,
 * authTimer and context directly, and setAuthorizationResult changes the timer interval.
 * updateEmmPubKey downloads a newer key file and swaps it in through a temporary file.
 */
package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.init.AppState;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.model.Model;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.RecordTimer;
import com.garsadex.vpn.client.service.utils.TimerListener;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AuthorManager {

    // key file
    private static final String KEY_FILE_NAME = "emm_pubkey_svpn.enc.key";
    private static final String KEY_FILE_OLD_NAME = "emm_pubkey_sxf.key";

    /**
     * getMessageByCode maps result codes to these texts. AuthorHandler shows a toast only for a
     * non-empty text, so while they stay empty nothing is shown.
     */
    public static String okMessage = "";
    public static String sessionMessage = "";
    public static String clientRankLowMessage = "";
    public static String authExpiredMessage = "";
    public static String channelStoppedMessage = "";
    public static String randomErrorMessage = "";
    public static String defaultMessage = "";
    public static String unknownMessage = "";


    private int authorizationCount;
    /**
     * Last code from setAuthorizationResult; resendAuthorizationResult posts it again.
     */
    private int authorizationResult;
    public String hostUrl;

    /**
     * True while a network error has cut the timer interval to one minute; AuthorHandler sets and
     * clears it.
     */
    boolean networkErrorShortened = false;
    /**
     * Set by setAuthorizationResult. While it is false, checkAuthorization starts the timer only
     * if the PAST_AUTH_EMM cookie is present.
     */
    private boolean mdmRegistered = false;
    /**
     * Gate for checkAuthorization; nothing is started while this is false.
     */
    private boolean emmAuthorized = false;

    // default 1 hour
    long checkInterval = 1000 * 60 * 60;
    /**
     * Counts consecutive network errors seen while the server is reachable; AuthorCheckTimerTask
     * maintains it.
     */
    int networkErrorCount = 0;

    private final TimerListener authorCheckCallback = new AuthorCheckTimerTask(this);
    /**
     * Bound to the main looper, so check results, toasts and the logout Handler all run on the UI
     * thread.
     */
    AuthorHandler uiHandler = new AuthorHandler(this, Looper.getMainLooper());
    RecordTimer authTimer = new RecordTimer();

    public AuthorCheckResult authorResult = new AuthorCheckResult();

    /**
     * Application context used for assets, the files directory and toasts.
     */
    Context context = SFApplication.getAppContext();;

    /**
     * Field initializers, including context, run before this body, so extractKeyFiles can use
     * context. clientRank has no initializer, so the value set here is not overwritten later.
     */
    AuthorManager() {
        initClientRank();
        extractKeyFiles();
    }

    /**
     * Copies the asset name into dest in 1 KB chunks and returns true once the stream is drained.
     * If opening, reading or writing throws, it logs and returns false, and a partly written dest
     * stays on disk.
     */
    private boolean extractAssetFile(Context context, File dest, String name) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(name);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int readed;
            while ((readed = in.read(buffer)) > 0) {
                out.write(buffer, 0, readed);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                Log.error("AuthorManager", e.getMessage());
            }
        }
        Log.error("AuthorManager", "Extract key file failed");
        return false;
    }

    /**
     * Returns true without copying when the file exists and force is false. Otherwise it deletes
     * any existing copy, extracts the asset afresh and makes the file readable.
     */
    private boolean prepareKeyFile(String name, boolean force /*force to rewrite*/) {
        File expectKeyFile = new File(context.getFilesDir(), name);
        if (expectKeyFile.exists() && !force /*exist*/) {
            return true;
        }
        // clear broken old asset file, if exist
        expectKeyFile.delete();
        if (!extractAssetFile(context, expectKeyFile, name)) {
            return false;
        }

        // A setReadable failure counts as a failed preparation even though the copy succeeded.
        if (!expectKeyFile.setReadable(true)) {
            Log.error("AuthorManager", "set read able failed");
            return false;
        }
        return true;
    }

    /**
     * Class-holder singleton: the instance is built on the first access to
     * AuthorManagerHolder.instance.
     */
    public static final AuthorManager getInstance() {
        return AuthorManagerHolder.instance;
    }

    private void initClientRank() {
        clientRank = 1;
        Log.debug("AuthorManager", "init clent rank to " + clientRank);
    }  // init client rank

    /**
     * Reads the PAST_AUTH_EMM cookie for the stored global host. Only the exact value "1" counts,
     * so a missing cookie gives false.
     */
    private boolean isPastAuthEmm() {
        String url = (String) SettingCache.getInstance().getGlobal("global_host");
        HttpConnect httpConnect = new HttpConnect();

        String isPastAuthEmm = httpConnect.getCookie(url, "PAST_AUTH_EMM");
        return TextUtils.equals(isPastAuthEmm, "1");
    }

    /**
     * Posts DelayedLogoutTask with zero delay on the calling thread's looper, so it runs after the
     * current message ends. AuthorHandler calls this on the main looper.
     */
    final void scheduleLogout() {
        new Handler().postDelayed(new DelayedLogoutTask(this), 0);
    }

    /**
     * Both files are attempted even if the first fails; the constructor ignores the combined
     * result.
     */
    private boolean extractKeyFiles() {
        boolean result1 = prepareKeyFile(KEY_FILE_NAME, false);
        boolean result2 = prepareKeyFile(KEY_FILE_OLD_NAME, false);
        return result1 && result2;
    }

    // client rank
    private int clientRank;

    /**
     * get client rank
     * @return client rank
     */
    public int getClientRank() {
        return clientRank;
    }

    /**
     * check author result
     * @return the given code, or an error code if the stored result is outdated or its random does not match
     */
    public int checkAuthorResult(AuthorCheckResult _result, int errorCode) {
        // Only a result stored through setResult since the last call is compared, and clearing the
        // flag makes each stored result count once. Example: for errorCode 1, a stored timeStamp
        // of 200 against a given 150 returns -2. With equal timestamps but random 7 against 9 it
        // returns -6. Otherwise errorCode is returned unchanged.
        int result = errorCode;
        if (!authorResult.updated) {
            return result;
        }

        authorResult.updated = false;
        // means out of date result
        if (result == 1 && authorResult.timeStamp > _result.timeStamp) {
            return -2;
        }
        // invalid random
        if (authorResult.random != _result.random) {
            Log.error("AuthorManager", "author check random error");
            result = -6;
        }
        return result;
    }

    /**
     * send emm check message to ui thread
     */
    public void sendAuthorCheck(int errorCode) {
        // Posting through the handler moves handling onto the main looper, whichever thread calls
        // this, the timer thread included.
        Message message = uiHandler.obtainMessage(0);
        message.arg1 = errorCode;
        uiHandler.sendMessage(message);
    }

    public void setAuthorizationResult(int code, int timeoutMinutes, int allowCount) {
        // Converts minutes to milliseconds in int: 60 minutes gives 3,600,000. From 35,792 minutes
        // up the product wraps around.
        int timeMillis = timeoutMinutes * 1000 * 60;

        this.authorizationResult = code;
        // updateInterval is called, with a first argument of 0, only when the interval actually
        // changes.
        if (this.checkInterval != timeMillis) {
            this.checkInterval = timeMillis;
            authTimer.updateInterval(0, this.checkInterval);
        }
        // A count of zero or less keeps the previous count.
        if (allowCount > 0) {
            this.authorizationCount = allowCount;
        }
        Log.info("AuthorManager", "setAuthorizationResult: " + code + "|" + timeMillis + "|" + allowCount);
        // Any server result, whatever its code, marks MDM registration as done.
        setMdmRegistered(true);
    }

    public void applyAuthResult(AuthResult result) {
        setAuthorizationResult(result.code, result.minutes, result.count);
    }

    public void setMdmRegistered(boolean registered) {
        mdmRegistered = registered;
    }

    /**
     * Maps a result code to its display text. Codes 1, -4 and -5 give the empty string, so no
     * toast appears. Any code not listed, such as the logout code 7 from AuthorCheckTimerTask,
     * gives unknownMessage.
     */
    public String getMessageByCode(int code) {
        String result = "";
        switch (code) {
            case 2:
                result = sessionMessage;
                break;
            case -2:
                result = clientRankLowMessage;
                break;
            case -3:
                result = channelStoppedMessage;
                break;
            case -1:
                result = authExpiredMessage;
                break;
            case -6:
                result = randomErrorMessage;
                break;
            case 0:
                result = okMessage;
                break;
            case 1:
            case -4:
            case -5:
                // no message
                break;
            default:
                result = unknownMessage;
                    break;
        }
        return result;
    }

    /**
     * This method would stop Emm Author timer task
     */
    public void stopAuthorCheck() {
        // Clears both flags, so a later checkAuthorization does nothing until they are set again.
        // It then removes the sticky Model event from the event bus.
        setMdmRegistered(false);
        setEmmAuthorized(false);
        authTimer.stop();
        AppState.getInstance().getEventManager().getEventBus().removeStickyEvent(Model.class);
    }

    public void setEmmAuthorized(boolean emmAuthorized) {
        this.emmAuthorized = emmAuthorized;
    }

    /**
     * Checks if authorization is required and starts emm timer
     * @return always false
     */
    public boolean checkAuthorization() {
        Log.info("AuthorManager", "authorization checked　/ mIsMdmRegistered : " + mdmRegistered + "/" + emmAuthorized);

        // Without EMM authorization no timer is started.
        if (!emmAuthorized) {
            return false;
        }

        // A missing registration is tolerated only when the server cookie shows a past EMM
        // authorization. Otherwise -5 is posted, which AuthorHandler treats as allowed use without
        // logout.
        if (!mdmRegistered) {
            // check for cookie request when mdm registration failed
            boolean isPastAuth = isPastAuthEmm();
            Log.info("AuthorManager", "isPastAuthEmm: " + isPastAuth);

            if (!isPastAuth) {
                sendAuthorCheck(-5);
                return false;
            }
        }
        AuthorManager.getInstance().startAuthorTimer();
        return false;
    }

    /**
     * Sends a GET to the global host domain and reports whether it answered HTTP 200. times is
     * passed as the connect timeout, which the HttpRequest library takes in milliseconds, so the
     * caller's 30 means 30 ms. Any exception gives false.
     */
    public boolean detectVpnServer(int times) {
        boolean result = false;
        try {
            String host = (String) SettingCache.getInstance().getGlobal("global_host_domain");
            com.github.kevinsawicki.http.HttpRequest ping = com.github.kevinsawicki.http.HttpRequest.get((CharSequence) host);
            if (host.startsWith("https://")) {
                ping.trustAllCerts();
                ping.trustAllHosts();
            }

            ping.connectTimeout(times);
            result = ping.ok();
            Log.info("AuthorManager", "detect vpn url " + host + " " + ping.code());
        } catch (Exception e) {
            Log.error("AuthorManager", "check connect server error:" + e.getMessage());
        }
        return result;
    }

    /** 重新发送验证结果 */
    public void resendAuthorizationResult() {
        // Posts the last stored code to the main-looper handler again, so its toast and logout
        // handling run once more.
        sendAuthorCheck(authorizationResult);
    }

    public void startAuthorTimer() {
        // The first check runs 1 second after start, then every checkInterval milliseconds, one
        // hour by default.
        authTimer.start(authorCheckCallback, 1000, checkInterval);
    }

    /**
     * Downloads the key file from the host's /com/ path and writes it to a .tmp file. It then
     * deletes the current key file, renames the temp file in its place and returns true. Any
     * exception before the swap returns false and leaves the current key file as it was.
     */
    public boolean updateEmmPubKey() {
        String svpnHost = (String) SettingCache.getInstance().getGlobal("global_host_domain");
        String host = svpnHost + "/com/" + KEY_FILE_NAME;
        try {
            HttpConnect httpConnect = new HttpConnect();
            byte[] keyData = httpConnect.requestBytesWithURL(host, null, null, "GET", null);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(keyData);

            com.github.kevinsawicki.http.HttpRequest.get((CharSequence) host);

            File tmpFile = new File(context.getFilesDir(), KEY_FILE_NAME + ".tmp");
            // A temp file left from an earlier attempt is removed first.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tmpFile));
            byte[] buffer = new byte[8192];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // If close fails, the temp file may be incomplete, so the swap is skipped.
            try {
                outputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            tmpFile.setReadable(true);
            File keyFile = new File(context.getFilesDir(), KEY_FILE_NAME);
            if (keyFile.exists()) {
                keyFile.delete();
            }
            tmpFile.renameTo(keyFile);
            Log.info("AuthorManager", "update author key success");

        } catch (Exception e) {
            Log.error("AuthorManager", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns the same field as getClientRank.
     */
    public int getClientRankValue() {
        return clientRank;
    } // get client rank
}
