/*
 * Holds the process-wide list of single-sign-on resources and updates their account on the server.
 * loadItems fetches a page through DataManager, pulls out the ssoStore script array with regular
 * expressions and keeps only remote app entries. updateSsoInfo then posts new credentials for
 * items chosen by their position in that list and, on a zero reply, writes the user name into
 * those items. loadItems must therefore run before updateSsoInfo.
 */
package com.garsadex.vpn.client.service.setting;

import com.garsadex.vpn.client.service.data.DataManager;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SsoSetting
{
    /**
     * Single shared instance, created lazily under the class lock in getInstance.
     */
    private static SsoSetting instance;
    private ArrayList items = null;
    
    public static synchronized SsoSetting getInstance()
    {
        if (instance == null)
        {
            instance = new SsoSetting();
        }
        return instance;
    }
    
    public boolean hasItems()
    {
        // False both before any load and after a load that found nothing.
        return items == null ? false : items.size() == 0 ? false : true;
    }
    
    public ArrayList getItems()
    {
        return items;
    }
    
    public void loadItems()
    {
        // The list is replaced before the request, so a failed fetch or parse leaves it empty
        // rather than holding earlier entries.
        items = new ArrayList();
        try
        {
            String data = (String) DataManager.getInstance().requestPost("/por/perssoinfo.csp?type=cs", null);
            // Line breaks are removed so an array spanning several lines can match (.*) in one
            // piece.
            Pattern p = Pattern.compile("\r|\n");
            Matcher m = p.matcher(data);
            data = m.replaceAll("");
            p = Pattern.compile("var\\s*ssoStore\\s*=\\s*\\[(.*)\\]\\s*;\\s*var\\s*objTable");
            m = p.matcher(data);
            if (m.find())
            {
                data = m.group(1);
                // Each object must list id, name, account, type and service in that order, with
                // quoted values. A non-integer id or type throws, which ends parsing but keeps the
                // items already added.
                p = Pattern.compile("\\{\\s*id\\s*:\\s*\"(.*?)\"\\s*,\\s*name\\s*:\\s*\"(.*?)\"\\s*,\\s*account\\s*:\\s*\"(.*?)\"\\s*,\\s*type\\s*:\\s*\"(.*?)\"\\s*,\\s*service\\s*:\\s*\"(.*?)\"\\s*\\}");
                m = p.matcher(data);
                while (m.find())
                {
                    SsoSetting$SsoItem item = new SsoSetting$SsoItem();
                    item.rcId = Integer.parseInt(m.group(1).trim());
                    item.rcName = m.group(2);
                    item.account = m.group(3);
                    item.rcType = Integer.parseInt(m.group(4).trim());
                    item.service = m.group(5);
                    // Only remote app entries are kept, so positions in items count remote app
                    // entries alone.
                    if (item.service.equalsIgnoreCase("REMOTEAPP"))
                    {
                        items.add(item);
                    }
                }
            }
            else
            {
                Log.error("SsoSetting", "matcher find failed");
            }
        }
        catch (Exception e)
        {
            Log.error("SsoSetting", "", e);
        }
    }
    
    public int updateSsoInfo(String userName, String pwd, ArrayList selectedIndex)
    {
        Map posts = new HashMap();
        posts.put("ssoName", userName);
        posts.put("ssoPwd", pwd);
        int len = selectedIndex.size();
        posts.put("len", "" + len);
        for (int i = 0; i < len; ++i)
        {
            // Each selected item is sent as rcId_0, rcId_1 and so on, with len giving the count.
            // For example, positions [2, 0] send the rcIds of items 2 and 0.
            posts.put("rcId_" + i, "" + (((SsoSetting$SsoItem) items.get((Integer) selectedIndex.get(i))).rcId));
        }
        String ret = (String) DataManager.getInstance().request("/por/chgSsoInfo.csp?type=cs", posts, "POST");
        if (ret == null)
        {
            return -1;
        }
        
        // Line breaks are stripped and the reply must be digits only. A null or non-numeric reply
        // gives -1.
        ret = ret.trim().replaceAll("\\r", "").replaceAll("\\n", "");
        if (!ret.matches("^\\d+$"))
        {
            return -1;
        }
        
        int result = Integer.parseInt(ret);
        // Zero means success, so the local accounts are updated to match. Any other number is
        // returned without changes.
        if (result == 0)
        {
            for (int index : (ArrayList<Integer>) selectedIndex)
            {
                ((SsoSetting$SsoItem) items.get(index)).account = userName;
            }
        }
        return result;
    }
}
