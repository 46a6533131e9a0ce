/*
 * Holds MDM registration state in static fields: a string map of file paths and settings, plus the
 * parsed registration plist. initConfig must run first, because it stores the Context behind the
 * crypt key and the file paths that the other methods read. Three files live in the app's files
 * directory: an encrypted registration plist, an encrypted XML config and an unencrypted
 * certificate. loadFile and saveFile go through Common with the key from PublicKeyEntery.
 * parseMdmCfgFile fills the plist dictionary that the URL and SSL getters read, and saveMdmCfg
 * writes all three files.
 */
package com.garsadex.vpn.client.service.mdm.config;

import android.content.Context;

import com.garsadex.vpn.client.service.utils.xml.XmlParser;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.CertTrustManager;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class MdmConfig {

    public final static String SUPPORT_MDM = "supportMDM";
    private static final String TAG = "MDM";

    // mdm cfg file
    private final static String MDM_CFG_FILE = "mdm.cfg";

    // mdm registe plist file
    private static final String MDM_REGISTER_PLIST_FILE_NAME = "mdm_register.plist";

    // cert file name
    private static final String MDM_CERT_FILE_NAME = "cert.p12";

    // mdm server addr
    public final static String MDM_SERVER_ADDR = "mdm_server_addr";

    // vpn token
    public final static String TOKEN = "token";

    // user uqid
    public final static String UQID = "uqid";

    // cert pass
    public final static String MDM_CERT_PASS = "user_pass";

    // device id
    public final static String DEVICE_ID = "device_id";

    // imei
    public final static String IMEI = "imei";

    // MDM Server url
    public final static String MDM_SERVER_URL = "mdm_server_url";

    // Registration url
    public final static String MDM_REGISTER_URL = "mdm_server_register";

    // MDM alert url
    public final static String MDM_ALERT_URL = "mdm_alert_url";

    // store all configs
    private final static Map mdmConfigMap = new HashMap();

    // mdm register plist file path and content
    public static final String MDM_REGISTER_PLIST_FILE_PATH = "mdm_register_plist_file_path";
    /**
     * Key for the decrypted plist text kept in memory. parseMdmCfgFile prefers it over reading the
     * file, and saveMdmCfg writes it back out encrypted.
     */
    public static final String MDM_REGISTER_PLIST_FILE_STRING = "mdm_register_plist_file_string";

    // mdm configuration file path
    public static final String MDM_CFG_FILE_PATH = "mdm_cfg_file_path";
    /**
     * Key for the path of the certificate file that saveCertFilePass writes and clearMdm deletes.
     */
    public static final String MDM_CERT_FILE_PATH = "mdm_cert_file_path";
    /**
     * Filled from the config's version element, or an empty string when that element is absent.
     */
    public static final String VERSION = "version";

    // mdm register dict
    private static NSDictionary mdmCfgDict = null;

    /**
     * Set by initConfig. loadFile and saveFile pass it to PublicKeyEntery to get the crypt key.
     */
    public static Context context = null;

    /**
     * Returns true when every existing file was removed; a missing file counts as success. The
     * in-memory map and the parsed plist are left unchanged.
     */
    public static boolean clearMdm() {
        boolean suc = true;
        File certFile = new File(MdmConfig.getProperty(MDM_CERT_FILE_PATH));
        if (certFile.exists()) {
            suc &= certFile.delete();
        }

        // once a delete has failed, the remaining files are kept
        File plistFile = new File(MdmConfig.getProperty(MDM_REGISTER_PLIST_FILE_PATH));
        if (plistFile.exists()) {
            suc = suc && plistFile.delete();
        }

        File cfgFile = new File(MdmConfig.getProperty(MDM_CFG_FILE_PATH));
        if (cfgFile.exists()) {
            suc = suc && cfgFile.delete();
        }

        return suc;
    }

    /**
     * Scans the PayloadContent entries in order and returns the first CheckInURL as text. Returns
     * null if no plist has been parsed or no entry has the key. Every entry must be a dictionary,
     * or the cast throws.
     */
    public static String getCheckInURL() {
        if (mdmCfgDict == null) {
            return null;
        }
        NSArray payloadContentArray = (NSArray) mdmCfgDict.objectForKey("PayloadContent");
        NSObject defaultContent = null;
        for (NSObject arrayObj : payloadContentArray.getArray()) {
            NSDictionary arrayDict = (NSDictionary) arrayObj;
            NSObject serverUrl = arrayDict.objectForKey("CheckInURL");
            if (serverUrl != null) {
                defaultContent = serverUrl;
                break;
            }
        }

        if (defaultContent != null) {
            return defaultContent.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns null for a key that was never set. The cast holds because setProperty only stores
     * strings.
     */
    public static String getProperty(String key) {
        return (String) mdmConfigMap.get(key);
    }

    /**
     * Builds a client SSL context from the certificate embedded in the parsed plist rather than
     * from the cert file. The certificate is the data in the second PayloadContent entry's own
     * PayloadContent, loaded as PKCS12 with that entry's Password, which defaults to empty.
     */
    public static SSLContext getSSLContext() {
        if (mdmCfgDict == null) {
            return null;
        }
        // These lookups sit outside the try, so a missing second entry or an unexpected type
        // throws to the caller instead of returning null.
        NSArray payloadContentArray = (NSArray) mdmCfgDict.objectForKey("PayloadContent");
        NSDictionary certDict = (NSDictionary) payloadContentArray.getArray()[1];
        NSData certData = (NSData) certDict.objectForKey("PayloadContent");
        InputStream certStream = new ByteArrayInputStream(certData.bytes());
        String certPassStr = ((NSString) certDict.getOrDefault("Password", new NSString("")))
                .getContent();

        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(certStream, certPassStr.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
            // The same password opens both the keystore and its private keys, so the two must
            // match.
            kmf.init(ks, certPassStr.toCharArray());

            KeyManager[] km = kmf.getKeyManagers();
            TrustManager[] tm = { new CertTrustManager() };
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(km, tm, new SecureRandom());

            return sslContext;
        } catch (Exception e) {
            // Any keystore or TLS setup error ends with a null return.
            Log.a(TAG, "init sslContext fail", e.getCause());
        }

        return null;
    }

    /**
     * Same scan as getCheckInURL, but it returns the first ServerURL.
     */
    public static String getServerURL() {
        if (mdmCfgDict == null) {
            return null;
        }
        NSArray payloadContentArray = (NSArray) mdmCfgDict.objectForKey("PayloadContent");
        NSObject defaultContent = null;
        for (NSObject arrayObj : payloadContentArray.getArray()) {
            NSDictionary arrayDict = (NSDictionary) arrayObj;
            NSObject serverUrl = arrayDict.objectForKey("ServerURL");
            if (serverUrl != null) {
                defaultContent = serverUrl;
                break;
            }
        }

        if (defaultContent != null) {
            return defaultContent.toString();
        } else {
            return null;
        }
    }

    /**
     * Always sets the three file paths under the app's files directory, then loads whichever of
     * the plist and config files exist. Returns false only when the plist fails to load or parse,
     * or the config file cannot be read. Returns true when neither file exists.
     */
    public static boolean initConfig(Context curContext) {
        int startSubStringIndex = -1;
        String alertUrl = "";
        context = curContext;
        String configPath = context.getFilesDir().getAbsolutePath();

        setProperty(MDM_REGISTER_PLIST_FILE_PATH, configPath + "/" + MDM_REGISTER_PLIST_FILE_NAME);
        setProperty(MDM_CERT_FILE_PATH, configPath + "/" + MDM_CERT_FILE_NAME);
        setProperty(MDM_CFG_FILE_PATH, configPath + "/" + MDM_CFG_FILE);

        File plistFile = new File(getProperty(MDM_REGISTER_PLIST_FILE_PATH));
        if (plistFile.exists()) {
            // When loadFile succeeds, caching the text lets parseMdmCfgFile skip a second read and
            // decrypt.
            setProperty(MDM_REGISTER_PLIST_FILE_STRING, loadFile(MdmConfig
                    .getProperty(MDM_REGISTER_PLIST_FILE_PATH)));
            if (!parseMdmCfgFile()) {
                return false;
            }

            setProperty(MDM_SERVER_URL, getServerURL());

            String serverUrl = getProperty(MDM_SERVER_URL);
            if (serverUrl != null) {
                // For a server URL of the form X/por/Y, everything before the first /por/ is kept,
                // giving X/por/mdm_alert.mdm.
                startSubStringIndex = serverUrl.indexOf("/por/");
                alertUrl = serverUrl.subSequence(0, startSubStringIndex).toString();
                alertUrl += "/por/mdm_alert.mdm";
                setProperty(MDM_ALERT_URL, alertUrl);
            }
        }

        File cfgFile = new File(getProperty(MDM_CFG_FILE_PATH));
        if (cfgFile.exists()) {
            String mdmCfgContent = loadFile(getProperty(MDM_CFG_FILE_PATH));
            if (mdmCfgContent == null) {
                return false;
            }

            Map mdmCfg = XmlParser.parse2(mdmCfgContent);
            mdmCfg = (Map) mdmCfg.get("mdm_cfg");
            // Reads back the elements that saveMdmCfg writes: vpn_addr goes to MDM_SERVER_ADDR,
            // cert_pass to MDM_CERT_PASS, and the others to keys of the same meaning.
            setProperty(MDM_SERVER_ADDR, (String) mdmCfg.get("vpn_addr"));
            setProperty(TOKEN, (String) mdmCfg.get("token"));
            setProperty(UQID, (String) mdmCfg.get("uqid"));
            setProperty(MDM_CERT_PASS, (String) mdmCfg.get("cert_pass"));
            setProperty(DEVICE_ID, (String) mdmCfg.get("device_id"));
            setProperty(IMEI, (String) mdmCfg.get("imei"));
            // Only version falls back to an empty string when absent; the other values may be
            // stored as null.
            setProperty(VERSION, mdmCfg.get("version") == null ? "" : (String) mdmCfg
                    .get("version"));
        }

        return true;
    }

    /**
     * Reads the whole file with one read sized by available(), decrypts it with the
     * Context-derived key and decodes it with the default charset. Returns null for a missing,
     * unreadable or undecryptable file. An empty file gives a zero-length buffer, read returns 0,
     * and the method returns null.
     */
    public static String loadFile(String fileName) {
        InputStream inputStream = null;
        byte[] bytes = null;

        try {
            inputStream = new FileInputStream(fileName);
            bytes = new byte[inputStream.available()];
            int len = inputStream.read(bytes);
            if (len > 0) {
                byte[] passByte = Common.decrypt(bytes, PublicKeyEntery.getCryptKey(context));
                if (passByte != null) {
                    return new String(passByte, Charset.defaultCharset());
                }

                Log.a(TAG, "Decrypt failed :" + fileName);
                return null;
            }

            Log.a(TAG, "Read use and password  file failed! " + fileName);
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the parsed dictionary first, so any failure leaves the getters returning null rather
     * than stale data.
     */
    public static boolean parseMdmCfgFile() {
        String registerPlistFile = MdmConfig.getProperty(MDM_REGISTER_PLIST_FILE_PATH);
        String strPlist = null;
        mdmCfgDict = null;

        // Uses the cached plist text when present; otherwise it reads and decrypts the file.
        if (MdmConfig.getProperty(MDM_REGISTER_PLIST_FILE_STRING) == null) {
            File file = new File(registerPlistFile);
            if (!file.exists()) {
                return false;
            }
            strPlist = loadFile(registerPlistFile);
            if (strPlist == null) {
                return false;
            }
        } else {
            strPlist = MdmConfig.getProperty(MDM_REGISTER_PLIST_FILE_STRING);
        }

        try {
            // The root must be a dictionary; otherwise the cast fails inside the try and false is
            // returned.
            mdmCfgDict = (NSDictionary) PropertyListParser.parse(strPlist.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * True only when all three files exist; their contents are not checked.
     */
    public static boolean registerConfigExist() {
        String registerPlistFile = MdmConfig.getProperty(MDM_REGISTER_PLIST_FILE_PATH);
        String cfgFile = MdmConfig.getProperty(MDM_CFG_FILE_PATH);
        String certFile = MdmConfig.getProperty(MDM_CERT_FILE_PATH);

        File file = new File(registerPlistFile);
        File cfg = new File(cfgFile);
        File cert = new File(certFile);
        if (!file.exists() || !cfg.exists() || !cert.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Writes the certificate bytes from the second PayloadContent entry to the cert file
     * unencrypted. It then stores that entry's Password, default empty, as MDM_CERT_PASS for
     * saveMdmCfg to put into the config.
     */
    private static boolean saveCertFilePass() {
        if (mdmCfgDict == null) {
            return false;
        }

        NSArray payloadContentArray = (NSArray) mdmCfgDict.objectForKey("PayloadContent");
        NSDictionary certDict = (NSDictionary) payloadContentArray.getArray()[1];
        NSData certData = (NSData) certDict.objectForKey("PayloadContent");

        Log.c("MDM", "cert data length:" + certData.bytes().length);

        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(new File(
                    MdmConfig.getProperty(MdmConfig.MDM_CERT_FILE_PATH)));

            outputStream.write(certData.bytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The password is set only after a successful write, so a failed write leaves the previous
        // value in the map.
        setProperty(MdmConfig.MDM_CERT_PASS,
                certDict.getOrDefault("Password", new NSString("")).toString());
        return true;
    }

    /**
     * Encrypts the content and overwrites fileName. Returns false when encryption yields null or
     * the file cannot be written. In the encryption case the file is never opened and stays
     * untouched.
     */
    public static boolean saveFile(String fileName, String strContent) {
        byte[] bytes = null;
        OutputStream outputStream = null;

        try {
            String key = PublicKeyEntery.getCryptKey(context);
            bytes = Common.encrypt(strContent.getBytes(Charset.defaultCharset()), key);
            if (bytes == null) {
                Log.a(TAG, "Encrypt failed :" + fileName);
                return false;
            }

            // Passing false for append truncates any earlier content of the file.
            outputStream = new FileOutputStream(fileName, false);

            outputStream.write(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * The certificate is saved first because that step sets MDM_CERT_PASS, which the config XML
     * below embeds. The cached plist text comes next, then the config. Each step stops the method
     * on failure, so files written earlier stay on disk.
     */
    public static boolean saveMdmCfg(String vpnAddr, String uqid, String token) {
        if (!saveCertFilePass()) {
            return false;
        }

        String key = MDM_REGISTER_PLIST_FILE_PATH;
        String value = getProperty(MDM_REGISTER_PLIST_FILE_STRING);
        if (!saveFile(getProperty(key), value)) {
            return false;
        }

        StringBuilder strMdmCfgBuilder = new StringBuilder();
        strMdmCfgBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

        strMdmCfgBuilder.append("<mdm_cfg>\n");
        strMdmCfgBuilder.append("<vpn_addr>");
        strMdmCfgBuilder.append(vpnAddr);

        strMdmCfgBuilder.append("</vpn_addr>\n");
        strMdmCfgBuilder.append("<uqid>");
        strMdmCfgBuilder.append(uqid);

        strMdmCfgBuilder.append("</uqid>\n");
        strMdmCfgBuilder.append("<token>");
        strMdmCfgBuilder.append(token);

        strMdmCfgBuilder.append("</token>\n");
        strMdmCfgBuilder.append("<cert_pass>");
        strMdmCfgBuilder.append(getProperty(MDM_CERT_PASS));

        strMdmCfgBuilder.append("</cert_pass>\n");
        strMdmCfgBuilder.append("<version>");
        strMdmCfgBuilder.append(getProperty(VERSION));

        strMdmCfgBuilder.append("</version>\n");

        // DEVICE_ID, IMEI and VERSION come from the map, so they keep whatever value initConfig or
        // other code last stored.
        strMdmCfgBuilder.append("<device_id>");
        strMdmCfgBuilder.append(getProperty(DEVICE_ID));
        strMdmCfgBuilder.append("</device_id>\n");

        strMdmCfgBuilder.append("<imei>");
        strMdmCfgBuilder.append(getProperty(IMEI));
        strMdmCfgBuilder.append("</imei>\n");
        strMdmCfgBuilder.append("</mdm_cfg>");

        String fileName = MdmConfig.getProperty(MdmConfig.MDM_CFG_FILE_PATH);
        if (!saveFile(fileName, strMdmCfgBuilder.toString())) {
            return false;
        }

        // TOKEN is updated only after both files are written. vpnAddr and uqid go into the file
        // but are not copied into the map here.
        setProperty(TOKEN, token);
        return true;
    }

    /**
     * A null value is stored as given and later reads back as absent through getProperty.
     */
    public static void setProperty(String key, String value) {
        mdmConfigMap.put(key, value);
    }
}
