/*
 * Fetches the app store catalogue over HTTP and turns its XML into AppDownloadInfo objects. It
 * also downloads single files and reports on connectivity. fetchAppList posts to the global host
 * with the cached session value as a cookie, then hands the reply to parseAppListXml. That parser
 * writes the store host back into SettingCache as a side effect and groups the entries by install
 * state. downloadFile streams a URL to disk, sending the same session value as a header, and the
 * two network helpers read the active network from the system ConnectivityManager.
 */
package com.garsadex.vpn.client.service.appstore;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.network.HttpSender;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches the list of available applications from the server
 * and also handles downloading of individual app packages.
 */
public class AppListFetcher {

    /**
     * Queries the server and returns all applications available for this device.
     *
     * @return list of {@link AppDownloadInfo} or null on failure
     */
    public static List fetchAppList()
    {
        HttpConnect connector = new HttpConnect();
        
        String cipher = SystemConfiguration.getInstance().getAuthCipher();
        
        boolean tablet = AppUtils.isTabletApp();
  
        // mobiletype is 1 for a tablet build and 2 otherwise, so with a host value H a phone
        // requests H/por/applist.csp?mobiletype=2.
        String endpoint = (String)SettingCache.getInstance().getGlobal("global_host")
        		+ "/por/applist.csp?mobiletype=" + ((tablet)?"1":"2");
        
        String host = (String)SettingCache.getInstance().getGlobal("global_host");
        
        String cookie = (String)SettingCache.getInstance().getSetting("twfid.twfid");
        
        // Only whether a session value exists is logged; the value itself is masked.
        Log.debug("AppStore", "twfid ====" + (cookie != null ? "***" : "null"));
        
        // The cached session value goes out as the TWFID cookie for the global host.
        connector.setCookie(host, "TWFID", cookie);
        
        String xml = null;

        // fetch app list
        try
        {
            // Any exception from the request ends the fetch with null, the same result as an empty
            // reply, so callers cannot tell the two apart.
            xml =  connector.requestStringWithURL(endpoint, null, "POST", cipher);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();;
            return null;
        }
        
        // Null or empty text returns null without parsing; callers treat null as a failed load.
        if(xml == null || "".equals(xml) == true) {
            return null;
        } else {
            
            // The whole reply is written to the debug log before parsing.
            Log.debug("AppStore", xml);
            
            return parseAppListXml(xml);
        }
    }

    /**
     * Parses the app list XML returned by the server.
     */
    private static List parseAppListXml(String xml)
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try
        {
            // refuse DOCTYPE declarations so no external entities get resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch(ParserConfigurationException e)
        {
            // not supported by this parser
        }
    
        // Apps are grouped by install state: 2 goes to fresh, 0 to updated and 1 to stale. Any
        // other state, such as 3 or 4, leaves the app out of the result.
        ArrayList fresh = new ArrayList();
        ArrayList stale = new ArrayList();
        
        ArrayList updated = new ArrayList();
        
        try
        {
            // Malformed XML throws inside this try and is caught below, so the method returns null
            // rather than a partial list.
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            
            // root element node
            Element rootElement = docBuilder.parse(
                    new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
            
            String urlPrefix = null;

            // getElementsByTagName searches the whole tree, so a url element at any depth counts,
            // and only the first one found is used.
            NodeList urlElements = rootElement.getElementsByTagName("url");

            // Without a url element the store host falls back to global_host. Either way,
            // global_appstore_host is overwritten each time parsing gets this far.
            if(urlElements == null || urlElements.getLength() <= 0)
            {
                urlPrefix = (String)SettingCache.getInstance().getGlobal("global_host");
                SettingCache.getInstance().putGlobal("global_appstore_host", urlPrefix);
            } else {
                urlPrefix = urlElements.item(0).getTextContent();
                SettingCache.getInstance().putGlobal("global_appstore_host", urlPrefix);
            }
            
            
            // App elements at any depth are read, and each one becomes exactly one
            // AppDownloadInfo.
            NodeList apps = rootElement.getElementsByTagName("App");
           
            for(int i = 0; i < apps.getLength(); i++) {
                
                Element app = (Element)apps.item(i);
                
                NodeList properties = app.getChildNodes();
                
                AppDownloadInfo newApp = new AppDownloadInfo();
                
                // Only direct child elements are read: text and whitespace nodes are skipped,
                // unknown tags are ignored, and a repeated tag overwrites the earlier value.
                for(int pi = 0; pi < properties.getLength(); pi++) {
                    
                    if(!(properties.item(pi) instanceof Element)) continue;
                    Element property = (Element)properties.item(pi);
                    String name = property.getTagName();
                    
                    // app_mark is stored as the version with a mark_ prefix, so 7 becomes mark_7,
                    // and AppManager2.mergeApps later matches apps on app id plus this version. A
                    // non-numeric time value throws NumberFormatException, which aborts the whole
                    // parse and returns null.
                    if("app_id".equals(name)) {
                        // app id
                        newApp.setAppId(property.getTextContent());
                    } else if("app_name".equals(name)) {
                        // app name
                        newApp.setTitle(property.getTextContent());
                    } else if("app_mark".equals(name)) {
                        // app mark
                        newApp.setVersion("mark_" + property.getTextContent());
                    } else if("pkg_name".equals(name)) {
                        // pkg name
                        newApp.setPackageName(property.getTextContent());
                    } else if("version".equals(name)) {
                        // version
                        newApp.setVersionName(property.getTextContent());
                    } else if("size".equals(name)) {
                        // apk size
                        newApp.setSizeText(property.getTextContent());
                    } else if("time".equals(name)) {
                        // app timestamp
                        newApp.setTimestamp(Long.parseLong(property.getTextContent()));
                    } else if("note".equals(name)) {
                        // app note
                        newApp.setNote(property.getTextContent());
                    }
                }
                
                // This must run after all properties are set, because the grouping below reads the
                // state it computes.
                newApp.checkInstallState();
                
                switch(newApp.getInstallState())
                {
                case 0:
	                updated.add(newApp);
	                break;
	
	            case 1:
	                stale.add(newApp);
	                break;
	
	            case 2:
	                fresh.add(newApp);
	                break;
                }
            }
   
            // Each group is sorted newest timestamp first, then the groups are joined as fresh,
            // updated, stale. For example, apps in states 1, 2 and 0 come out as the state-2 app,
            // then the state-0 app, then the state-1 app, whatever their times.
            AppTimeComparator appComparator = new AppTimeComparator();
            Collections.sort(fresh, appComparator);
            Collections.sort(updated, appComparator);
            Collections.sort(stale, appComparator);

            List result = new ArrayList();
            
            result.addAll(fresh);
            result.addAll(updated);
            result.addAll(stale);
            
            return result;

        }
        catch(Exception e)
        {
            e.printStackTrace();;
            Log.error("AppStore", "parse app list xml failed");
        }
        
        return null;
    }


    /**
     * Downloads a file from the given URL to the specified local path.
     *
     * @param fileURL
     *            the full download URL
     * @param saveDir
     *            absolute local file path to save to
     * @return true if download succeeded and file is non-empty
     */
    
    public static boolean downloadFile(String fileURL, String saveDir)
    {
    
        // For this request the session value travels as a TWFID header rather than a cookie, and
        // it may be null.
        Map<String, String> headers = new HashMap<String, String>();
        String twfid = (String)SettingCache.getInstance().getSetting("twfid.twfid");
        headers.put("TWFID", twfid);
        
        File filePath = new File(saveDir);
        // received counts the bytes written, so an empty body can be treated as a failure.
        int received = 0;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        
        try 
        {
            HttpSender httpSender = new HttpSender();
            inputStream = httpSender.requestStream(fileURL, headers, null, "UTF-8");
            // Returning here happens before any file is opened, so an existing file at saveDir is
            // left untouched.
            if(inputStream == null) return false;
            
            // Opening the stream creates or truncates the target file.
            outputStream = new FileOutputStream(filePath);
            
            int bufferSize = 1024;
            // The body is copied in 1 KB chunks until read returns -1.
            byte[] buffer = new byte[bufferSize];
            int n = 0;
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
                received += n;
            }
            
            // The streams are closed before the size check, and the finally block closes them
            // again; closing a stream that is already closed has no effect.
            inputStream.close();
            outputStream.close();
            
            // A zero-byte download falls through to the failure path below.
            if(received > 0) {
                return true;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if(inputStream != null) inputStream.close(); } catch (Exception e) { }
            try { if(outputStream != null) outputStream.close(); } catch (Exception e) { }
        }
        
        // This is reached on exceptions and on empty downloads. It removes the partial or empty
        // file so that a later existence check, such as the one in IconLoadTask, does not find it.
        filePath.delete();
        
        return false;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; otherwise it
     * logs and returns false.
     */
    public static boolean isNetworkAvailable()
    {
        ConnectivityManager connMgr = (ConnectivityManager)SFApplication.getAppContext().getSystemService("connectivity");
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected())
            return true;
        Log.info("AppStore", "Detected network type: None.");
        return false;
    }

    /**
     * Logs the current active network type (Wi-Fi or cellular) for diagnostics.
     *
     * @return true if connected via Wi-Fi
     */
    public static boolean logNetworkType()
    {
        ConnectivityManager cm = (ConnectivityManager)SFApplication.getAppContext().getSystemService("connectivity");
            
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected())
        {
            int networkType = networkInfo.getType();
            int subType = networkInfo.getSubtype();
            // Type 1 is ConnectivityManager.TYPE_WIFI; any other connected type is logged as
            // mobile and returns false.
            if(networkType == 1)
            {
                Log.info("AppStore", "Detected network type: Wifi.");
                return true;
            } else
            {
                String typeName = networkInfo.getSubtypeName();
                String generation;
                // Subtypes 1 and 2 are labelled 2G, and every other subtype, for example 3, is
                // labelled 3G.
                if(subType == 1 || subType == 2)
                    generation = " (2G)";
                else
                    generation = " (3G)";
               
                Log.info("AppStore", "Detected network type: " + typeName + generation);
            }
        }
       
        // This is also reached when there is no connected network, so false does not tell mobile
        // apart from offline.
        return false;
    }
}
