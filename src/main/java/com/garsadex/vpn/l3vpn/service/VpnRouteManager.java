package com.garsadex.vpn.l3vpn.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.VpnService;

import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.DeviceUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VpnRouteManager {
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static VpnRouteManager instance = null;
    private static final String	TAG  = "b";
    /**
     * Rule maps collected by loadIpRules. Replaced with a fresh list on every addVpnRoutes call
     * and set to null by resetState, so matchesRule only works after addVpnRoutes has run.
     */
    private ArrayList	ruleList = null;
    /** DNS servers already added */
    private ArrayList dnsServers = null;
    /**
     * Becomes true once a configured server or the fallback pair has been added. It stays true
     * across addDnsRoutes calls until resetState, so the fallback is added at most once per reset.
     */
    private boolean dnsRouteAdded = false;
    
    final int compareRange(String dsrcstart,String dsrcEnd,String ddstStart,String ddstEnd) {
        long srcStart = ipToLong(dsrcstart);
        long dstStart = ipToLong(ddstStart);
        long srcEnd = ipToLong(dsrcEnd);
        long dstEnd = ipToLong(ddstEnd);

        if((srcStart == dstStart) && (srcEnd == dstEnd))
            return 0;
        else if(srcStart == dstStart)
        {
            if(srcEnd < dstEnd)
                return -1;
            else
                return 1;
        } else
        {
            if(srcStart < dstStart)
                return -1;
            else
                return 1;
        }
        
    }
    
    public static synchronized VpnRouteManager getInstance()
    {
        if(instance == null)
            instance = new VpnRouteManager();
        return instance;
    }

    private String formatIp(long ip)
    {
        String text = new String();
        text = text + (ip >> 24 & 255L);
        text = text + ".";
        text = text + (ip >> 16 & 255L);
        text = text + ".";
        text = text + (ip >> 8 & 255L);
        text = text + ".";
        text = text + (ip >> 0 & 255L);
        return text;
    }
    
    /**
     * Extract host from an URI
     * 
     * @param strHost URI, host with port or path, UNC path or dotted IPv4 address
     * 
     * @return String or null if the host is invalid
     */
    private String extractHost(String strHost) {
        if (strHost == null)
            return null;
        String s = strHost;
        //URI: Uniform Resource Identifier; URL: Uniform Resource Locator
        if (s.indexOf("://") != -1) {
            try {
                URI uri = new URI(s);
                return uri.getHost();
            } catch (URISyntaxException e) {
                return null;
            }
        }
        if (s.indexOf(":") != -1 || s.indexOf("/") != -1) {
            String[] ary = s.split("[:/]");
            return ary[0];
        }
        // Handles a UNC path such as \\server\share: it takes the text after the two leading
        // backslashes up to the next backslash, or up to the end if there is none.
        if (s.indexOf("\\\\") != -1) {
            int i = s.indexOf("\\\\") + 2;
            int j = s.indexOf("\\", i);
            if (j != -1)
                return s.substring(i, j);
            return s.substring(i);
        }
        // A bare value is accepted only as four groups of one to three digits. The digit values
        // are not range-checked here, and anything else, such as a plain name, returns null.
        if (s.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}"))
            return s;
        return null;
    }
    
    /**
     * Sorts the list in place and returns that same list. mergeRanges needs this start-then-end
     * order.
     */
    private ArrayList sortByRange(ArrayList arraylist)
    {
        Collections.sort(arraylist, new HostRangeComparator(this));
        return arraylist;
    }
    
    private ArrayList excludeRange(ArrayList ranges, String excludeFrom, String excludeTo)
    {
        ArrayList result = new ArrayList();
        boolean excluding = true;
        int i = 0;
        for(; i < ranges.size() && excluding; i++)
        {
            Map map = (Map)ranges.get(i);
            String rangeFrom = (String)map.get("host_from");
            String rangeTo = (String)map.get("host_to");
            // This branch handles a range that contains the exclusion's start address.
            if(ipToLong(rangeFrom) <= ipToLong(excludeFrom) && ipToLong(rangeTo) >= ipToLong(excludeFrom))
            {
                // The range ends inside the exclusion, so only the part below excludeFrom
                // survives, if there is any.
                if(ipToLong(rangeTo) <= ipToLong(excludeTo))
                {
                	if (ipToLong(excludeFrom) - 1 >= ipToLong(rangeFrom))  
                    {
                		HashMap below = new HashMap();
                		below.put("host_from", rangeFrom);
                		below.put("host_to", formatIp(ipToLong(excludeFrom) - 1));
                		result.add(below);
                    }
                    continue;
                }
                if(ipToLong(excludeFrom) - 1 >= ipToLong(rangeFrom))
                {
                    HashMap lower = new HashMap();
                    lower.put("host_from", rangeFrom);
                    lower.put("host_to", formatIp(ipToLong(excludeFrom) - 1));
                    result.add(lower);
                }
                // Nothing of the range is left above excludeTo, so no upper piece is added.
                if(ipToLong(excludeTo) + 1 > ipToLong(rangeTo))
                    continue;
                HashMap upper = new HashMap();
                upper.put("host_from", formatIp(ipToLong(excludeTo) + 1));
                upper.put("host_to", rangeTo);
                result.add(upper);
            } else
            {
                // The range lies entirely inside the exclusion and is dropped.
                if(ipToLong(rangeFrom) >= ipToLong(excludeFrom) && ipToLong(rangeTo) <= ipToLong(excludeTo))
                    continue;
                // The range lies wholly below excludeFrom or wholly above excludeTo, so it is kept
                // as it is.
                if(ipToLong(rangeTo) < ipToLong(excludeTo) || ipToLong(rangeFrom) > ipToLong(excludeTo))
                {
                    HashMap whole = new HashMap();
                    whole.put("host_from", rangeFrom);
                    whole.put("host_to", rangeTo);
                    result.add(whole);
                    continue;
                }
                // What remains here starts inside the exclusion and ends at or past excludeTo, so
                // only the part above excludeTo is kept.
                if(ipToLong(excludeTo) + 1 <= ipToLong(rangeTo))
                {
                    HashMap above = new HashMap();
                    above.put("host_from", formatIp(ipToLong(excludeTo) + 1));
                    above.put("host_to", rangeTo);
                    result.add(above);
                }
            }
            excluding = false;
        }
        // Copies the ranges the loop did not reach, starting from the index where it stopped.
        for ( ;i<ranges.size();i++) {
            result.add(ranges.get(i));
        }
        return result;
    }
    
    private ArrayList removeIps(ArrayList ranges, ArrayList ips)
    {
        ArrayList result = new ArrayList();
        boolean removedWhole = false;
        for(int i = 0; i < ranges.size(); i++)
        {
            Map map = (Map)ranges.get(i);
            String from = (String)map.get("host_from");
            String to = (String)map.get("host_to");
            for(int j = 0; j < ips.size(); j++)
            {
                if(ipToLong(from) > ipToLong((String)ips.get(j)) || ipToLong(to) < ipToLong((String)ips.get(j)))
                    continue;
                // A single-address range that equals the address is dropped completely. The flag
                // stops its remainder from being added below.
                if(from.equals(to))
                {
                	Log.c(TAG, (new StringBuilder()).append("removeIpPoints,start=end,remove ip:").append((String)ips.get(j)).toString());
                	removedWhole = true;
                    continue;
                }
                if(ipToLong(from) <= ipToLong((String)ips.get(j)) - 1)
                {
                    HashMap below = new HashMap();
                    below.put("host_from", from);
                    below.put("host_to", formatIp(ipToLong((String)ips.get(j)) - 1));
                    result.add(below);
                }
                // The part below the address has been emitted, so the rest of the range now starts
                // just after it. Later addresses in the list are tested against this moved start.
                from = formatIp(ipToLong((String)ips.get(j)) + 1);
            }
            // The flag is cleared here so that it affects only the current range.
            if(removedWhole == true)
                removedWhole = false;
            else
            if (ipToLong(from) <= ipToLong(to))
            {
                HashMap rest = new HashMap();
                rest.put("host_from", from);
                rest.put("host_to", to);
                result.add(rest);
            }
            
        } 
        return result;
    }
    
    
    @SuppressLint({"NewApi", "NewApi"})
    @TargetApi(14)
	private void addRouteRange(String str11,String str12,VpnService.Builder builder)
    {
    	long from = ipToLong(str11);
    	long to = ipToLong(str12);
    	
    	// Catches any address that ipToLong rejected with -1, and any reversed range.
    	if(from < 0 || to < 0 || from > to){
    		Log.a(TAG, "Invalid arguments, start"+str11+",end"+str12);
    		return;
    	}
    	long end;
    	// When the range ends at the top address, that single address is left out of the routes.
    	if (to == 0xffffffffL){
    		end = to - 1;
    	}else{
    		end = to;
    	}
    	
    	// Counts the addresses that are still to be routed. Every block chosen below must fit
    	// inside this count.
    	long number = end - from + 1;
    	
    	while(from <= end){
    		// odd addresses get a single-host route
    		if (from%2 == 1){
    			
    			Log.d(TAG,"Host:"+ formatIp(from)+"subnetmask:32");
    			try{
    				builder.addRoute(formatIp(from), 32); 
    			}catch(IllegalArgumentException e){
    				Log.a(TAG,"Host:"+ formatIp(from)+"subnetmask:32");
    				e.printStackTrace();
    			}
    			from +=1;
    			number --;
    			continue;
    		}
    		
    		//find the largest aligned block that fits in the remaining range
    		int i = mPowersOfTwo.length -1;
    		// The search cannot go below index 0 here. from is even and at most end, so number is
    		// at least 1, and the one-address block at index 0 always qualifies.
    		while(i>=0){
    			if (from % mPowersOfTwo[i] == 0 && mPowersOfTwo[i] <= number){
    				break;
    			}else{
    				i--;
    			}
    		}
    		
    		Log.d(TAG,"Host:"+ formatIp(from)+"subnetmask:" +mPrefixLengths[i]);
    		try{
    			builder.addRoute(formatIp(from),mPrefixLengths[i]);
    		}catch(IllegalArgumentException e){
    			Log.a(TAG,"Host:"+ formatIp(from)+"subnetmask:"+mPrefixLengths[i]);
    			e.printStackTrace();
    		}
    		
    		from += mPowersOfTwo[i];
    		number -= mPowersOfTwo[i];
        	
    	}
		
	}
    
	
	
    /**
     * Appends each fixed address that is not already present, and only when the DeviceUtils device
     * check passes. A null argument is replaced by a local list, so the caller sees nothing added
     * in that case.
     */
    private void addHuaweiFixHosts(List<String> hostList) {
        if (hostList == null) {
            hostList = new ArrayList<String>();
        }
        if (DeviceUtils.isHuaweiDevice()) {
            Log.c(TAG,"check is  huawei rom. add fix host.");
            if (!hostList.contains("10.8.2.1")) {
                hostList.add("10.8.2.1");
            }
            if (!hostList.contains("10.8.2.2")) {
                hostList.add("10.8.2.2");
            }
            if (!hostList.contains("8.8.8.8")) {
                hostList.add("8.8.8.8");
            }
            if (!hostList.contains("208.67.222.222")) {
                hostList.add("208.67.222.222");
            }
            if (!hostList.contains("180.76.76.76")) {
                hostList.add("180.76.76.76");
            }
            if (!hostList.contains("223.5.5.5")) {
                hostList.add("223.5.5.5");
            }
        } else {
            Log.c(TAG,"not huawei rom. skip fix host.");
        }
    }
	
    /**
     * Index k holds 2 to the power k and pairs with prefix length 32-k in mPrefixLengths. The
     * largest entry is 2 to the 28, so no single route here is wider than a /4.
     */
    private static final long[] mPowersOfTwo = new long[] { 
    	0x00000001, 0x00000002,	0x00000004, 0x00000008,
    	0x00000010, 0x00000020, 0x00000040, 0x00000080,
    	0x00000100, 0x00000200, 0x00000400, 0x00000800, 
    	0x00001000, 0x00002000,	0x00004000, 0x00008000, 	
    	0x00010000, 0x00020000,	0x00040000, 0x00080000,
    	0x00100000, 0x00200000, 0x00400000, 0x00800000, 
    	0x01000000, 0x02000000,	0x04000000, 0x08000000, 
    	0x10000000};
    	
    /**
     * Must keep the same length and order as mPowersOfTwo, because addRouteRange indexes both
     * arrays with the same i.
     */
    private static final int[] mPrefixLengths = new int[] { 
    	32, 31, 30, 29, 
    	28, 27,	26, 25, 
    	24, 23, 22, 21,
    	20, 19,	18, 17,
    	16, 15, 14, 13,
    	12, 11, 10, 9,
    	8,  7,  6,  5,
    	4};
    	
    private long ipToLong(String str)
    {
        String parts[] = str.split("\\.");
        if(parts.length != 4)
        {
        	Log.a(TAG,"Invalid host ip "+str);
            return -1L;
        }
        long result = 0L;
        try
        {
            for(int i = 0; i < parts.length; i++)
                result = (result << 8) + (long)Integer.parseInt(parts[i]);
        }
        catch(NumberFormatException e)
        {
        	Log.a(TAG,"Invalid host ip "+str);
            return -1L;
        }

        return result;
    }
    
    private ArrayList mergeRanges(ArrayList sortedRanges)
    {
        ArrayList result = new ArrayList();
        int i = 0;
        while(i < sortedRanges.size()) 
        {
            Map range = (Map)sortedRanges.get(i);
            String from = (String)range.get("host_from");
            String to = (String)range.get("host_to");
            for(i++; i < sortedRanges.size(); i++)
                {
                    Map next = (Map)sortedRanges.get(i);
                    String nextFrom = (String)next.get("host_from");
                    String nextTo = (String)next.get("host_to");
                    // The outer loop resumes at this index, so the range that broke the run starts
                    // the next merged entry.
                    if(ipToLong(to) < ipToLong(nextFrom))
                    {
                    	break;
                    }
                    if(ipToLong(to) < ipToLong(nextTo))
                    	to = nextTo;
                }

            HashMap merged = new HashMap();
            merged.put("host_from", from);
            merged.put("host_to", to);
            result.add(merged);
        }
        return result;
    }

    /**
     * Returns zero or one entry, so removeIps receives an empty list when no global host is
     * configured.
     */
    private ArrayList getGlobalHostList()
    {
        ArrayList hosts = new ArrayList();
        String ghost = getGlobalHost();
        if(ghost!= null)
        	hosts.add(ghost);
        return hosts;
    }
    
	private void printHosts(ArrayList ranges)
	{
        for(int i = 0; i < ranges.size(); i++)
        {
            Log.c(TAG,"host_from"+ (String)((Map)ranges.get(i)).get("host_from"));
            Log.c(TAG,"host_to"+ (String)((Map)ranges.get(i)).get("host_to"));
        }

        Log.c(TAG,"\r\n");
		
	}
	
    private String getGlobalHost()
    {
        String host = (String)SettingCache.getInstance().getGlobal("global_host");
        String address = null;
        if(host == null || host.equals(""))
        	return null;
        
        String schemeParts[] = host.split("://");
        if(schemeParts.length >= 2){
        	address = schemeParts[1];
        }else{
        	address = schemeParts[0];        	
        }
        if(address == null || address.equals(""))
        	return null;
        
        String hostParts[] = address.split("[:/]");
        if(hostParts.length >= 0){
        	address = hostParts[0]; 
        	return address;
        }
        return null;
    }
    
    /**
     * Gathers rule maps of type 2 first and then type 1. Every non-null map is appended to
     * ruleList, so ruleList must already be a list. Each ip entry whose two ends pass extractHost
     * is rewritten in place with the extracted hosts and returned in the flat range list.
     */
    private ArrayList loadIpRules()
    {
        ArrayList ipList = new ArrayList();
        RcSettings rcsettings = RcSettings.getInstance();
        ArrayList rcs = new ArrayList();
        ArrayList ipLists = rcsettings.getRcsByType(2);
        if(ipLists != null && ipLists.size() > 0)
            rcs.addAll(ipLists);
        ArrayList remoteAppRcs = rcsettings.getRcsByType(1);
        if(remoteAppRcs != null && remoteAppRcs.size() > 0)
            rcs.addAll(remoteAppRcs);
        
        for(int i = 0; i < rcs.size(); i++)
        {
            Map map = (Map)rcs.get(i);
            if(map == null)
                continue;
            // The rule is stored even if it has no usable ips, so matchesRule still sees it.
            ruleList.add(map);
            ArrayList ips = (ArrayList)map.get("ips");
            if(ips == null || ips.size() == 0)
                continue;
            for(int j = 0; j < ips.size(); j++)
            {
                Map tmp = (Map)ips.get(j);
                String from = extractHost((String)tmp.get("host_from"));
                String to = extractHost((String)tmp.get("host_to"));
                if(from != null && to != null)
                {
                    tmp.put("host_from", from);
                    tmp.put("host_to", to);
                    ipList.add(tmp);
                }
            }

        }
        return ipList;
    }
    
    
    /**
     * Must run before matchesRule, because this is where ruleList is rebuilt.
     */
    @SuppressLint({"NewApi", "NewApi"})
    @TargetApi(14)
    public void addVpnRoutes(VpnService.Builder builder)
    {
        
        // global host addresses are kept out of the VPN routes
        ArrayList globalHosts = getGlobalHostList();
        ruleList = new ArrayList();
        if(ruleList == null)
        {
            Log.a(TAG, "Malloc ArrayList Failed!");
            return;
        }
        ArrayList ipList = loadIpRules();
        printHosts(ipList);
        // sddn
        String sddn = (String)SystemConfiguration.getInstance().getValue(3, "Other.sddn_enable");
        boolean ifSddn = false;
        // A missing setting counts as off, and any value other than "0" counts as on.
        if(sddn == null ||sddn.equals("0")){
        	ifSddn = false;
        }else{
        	ifSddn = true;
        }

        if (ifSddn) {
            ArrayList ipAll = new ArrayList();
            HashMap ipitm2 = new HashMap();
            ipitm2.put("host_from", "1.1.1.1");
            ipitm2.put("host_to", "255.255.255.255");
            ipAll.add(ipitm2);
            ArrayList withoutLoopback   = excludeRange(ipAll, "127.0.0.0", "127.255.255.255");
            ipAll = removeIps(withoutLoopback,globalHosts);
            Log.c("wtr test", "ipAll.size= " + ipAll.size());
            for(int i = 0; i<ipAll.size(); i++ ){
            	Map map1 = (Map)ipAll.get(i);
            	String start = (String)map1.get("host_from");
            	String end = (String)map1.get("host_to");
            	addRouteRange(start,end,builder);
            }
        }
        else
        {
        	//Sort
            sortByRange(ipList);
            //Merge
            ArrayList ipList2 = mergeRanges(ipList);
            //Exclude 127.0.0.0 to 127.255.255.255
            ArrayList withoutLoopback   = excludeRange(ipList2, "127.0.0.0", "127.255.255.255");
            // The order is sort, merge, exclude loopback, then remove the global host. mergeRanges
            // depends on the sort.
            ArrayList ipLists = removeIps(withoutLoopback,globalHosts);
        	for(int i = 0; i < ipLists.size(); i++){
        		Map map1 = (Map)ipLists.get(i);
        		String start = (String)map1.get("host_from");
        		String end = (String)map1.get("host_to");
        		addRouteRange(start,end,builder);
        		Log.c(TAG,"From:"+start+"To:"+end);
        	}
        }
    }
    
    /**
     * Returns true at the first rule whose address range contains addr and whose protocol and port
     * conditions pass. ruleList must have been built by addVpnRoutes.
     */
    public boolean matchesRule(String addr, int port, int proto)
    {
        boolean ret = false;
        Map tmp;
        for(int i = 0; i < ruleList.size(); i++)
        {
            tmp = (Map)ruleList.get(i);
            ArrayList ips = (ArrayList)tmp.get("ips");
            ArrayList ports = (ArrayList)tmp.get("ports");
            if(ips == null || ports == null)
                continue;
            // A "proto" value of -1 means the rule matches any protocol.
            int portProto = Integer.parseInt((String)tmp.get("proto"));
            String svc = (String)tmp.get("svc");
            boolean vipAll;
            if(svc != null && svc.equals("vipall"))
                vipAll = true;
            else
                vipAll = false;
            // A "vipall" rule skips the protocol check and matches on address alone. A negative
            // port also skips the protocol check.
            if(vipAll)
            	;
            else if(port >= 0 && portProto != -1 && portProto != proto && true)
                continue;
            // The ips and ports lists are paired by index, so a rule whose lists differ in length
            // is skipped.
            if(ips.size() != ports.size())
                continue;
            for(int j = 0; j < ips.size(); j++)
            {
                Map ipItm = (Map)ips.get(j);
                tmp = (Map)ports.get(j);
                String startTmp = extractHost((String)ipItm.get("host_from"));
                String endTmp = extractHost((String)ipItm.get("host_to"));
                if(startTmp == null || endTmp == null)
                    continue;
                String portFrom = (String)tmp.get("port_from");
                String portTo = (String)tmp.get("port_to");
                if(ipToLong(startTmp) > ipToLong(addr) || ipToLong(endTmp) < ipToLong(addr))
                    continue;
                if(vipAll || port < 0)
                {	
                	ret = true;
                    break;
                }
                // For proto 2 the port range is not consulted once the address matches.
                if(proto == 2){	
                	ret = true;
                    break;
                }
                // Both port bounds are parsed only when a port comparison is actually needed.
                int lowPort = Integer.parseInt(portFrom);
                int highPort = Integer.parseInt(portTo);
                if(lowPort <= port && highPort >= port)
                {	ret = true;
                    break;
                }
            }
            if(ret == true){
            	break;
            }
        }
        return ret;
    }
    
    /**
     * Clears the rule list, the record of added DNS servers and the fallback flag, so the next
     * addDnsRoutes can add its servers and fallback again.
     */
    public void resetState() {
    	dnsRouteAdded = false;
        ruleList = null;
        dnsServers = null;
    	
    }
    /**
     * Adds each configured DNS server together with a /32 route to it. A server is recorded only
     * when both builder calls succeed.
     */
    @TargetApi(14)
    public void addDnsRoutes(VpnService.Builder builder)
    {
        String dnsServer = SvpnServiceManager.getInstance().getDnsServer();
        if(dnsServers == null)
            dnsServers = new ArrayList();
        if(dnsServers == null)
        {
            Log.a(TAG, "new Dns Arraylist failed!");
            return;
        }
        // The manager's server string holds one address per CRLF-separated line. Empty lines are
        // skipped.
        String serverAry[] = dnsServer.split("\r\n");
        for(int i = 0; i < serverAry.length; i++)
        {
            // A server recorded by an earlier call is skipped until resetState clears dnsServers.
            if(serverAry[i].equals("") || dnsServers.contains(serverAry[i]))
                continue;
            try
            {
                builder.addDnsServer(serverAry[i]);
                Log.c(TAG, (new StringBuilder()).append("add Dns server").append(serverAry[i]).append("success!").toString());
            }
            catch(IllegalArgumentException e)
            {
            	Log.c(TAG, (new StringBuilder()).append("add Dns server").append(serverAry[i]).append("failed!").toString());
            	continue;
            }
            try
            {
                builder.addRoute(serverAry[i], 32);
                Log.c(TAG, (new StringBuilder()).append("DNS Routes add").append(serverAry[i]).append("success!").toString());
            }
            catch(IllegalArgumentException e)
            {
            	Log.c(TAG, (new StringBuilder()).append("DNS Routes add").append(serverAry[i]).append("failed!").toString());
            	continue;
            }
            dnsServers.add(serverAry[i]);
            dnsRouteAdded = true;
        }

        // The fallback pair is added only when no server has been recorded since the last reset.
        if(!dnsRouteAdded)
        {
            builder.addDnsServer("8.8.8.8");
            builder.addRoute("8.8.8.8", 32);
            dnsServers.add("8.8.8.8");
            builder.addDnsServer("114.114.114.114");
            builder.addRoute("114.114.114.114", 32);
            dnsServers.add("114.114.114.114");
            Log.c(TAG, "DNS Routes add default!");
            dnsRouteAdded = true;
        }
        List<String> hostList = new ArrayList<String>();
        // The list comes back empty unless the device check passes, in which case each extra
        // address gets both a DNS server entry and a /32 route.
        addHuaweiFixHosts(hostList);
        int listSize = hostList.size();
        for (int i = 0; i < listSize; i++) {
            builder.addDnsServer(hostList.get(i));
            builder.addRoute(hostList.get(i), 32);
        }
    }

   
}
