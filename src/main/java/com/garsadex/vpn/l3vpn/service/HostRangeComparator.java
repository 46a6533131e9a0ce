/*
 * Orders host-range maps for Collections.sort by passing their "host_from" and "host_to" strings
 * to VpnRouteManager.compareRange, so ranges sort by start address and then by end address.
 */
package com.garsadex.vpn.l3vpn.service;

import java.util.Comparator;
import java.util.Map;

class HostRangeComparator
implements Comparator
{

    @Override
    public int compare(Object obja, Object objb)
    {
        Map mapa = (Map)obja;
        Map mapb = (Map)objb;
        String strstarta = (String)mapa.get("host_from");
        String strenda = (String)mapa.get("host_to");
        String strstartb = (String)mapb.get("host_from");
        String strendb = (String)mapb.get("host_to");
        // Uses the manager's own conversion, so a string that fails to parse counts as -1 and
        // sorts first.
        int rt = routeManager.compareRange(strstarta,strenda,strstartb,strendb);
        return rt;
    }

	
    final VpnRouteManager routeManager;
    
    HostRangeComparator(VpnRouteManager vpnRouteManager)
    {
    	routeManager = vpnRouteManager;
    }
}
