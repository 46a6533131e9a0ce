/*
 * Runnable that shuts down the VPN through its SvpnServiceManager. mIsRun is cleared only after
 * the stop, resource release and route-monitor calls have returned.
 */
package com.garsadex.vpn.l3vpn.service;

class VpnStopTask
    implements Runnable
{

    @Override
    public void run()
    {
    	serviceManager.svpnStop();
    	serviceManager.resetResource();
        serviceManager.stopRouteMon();
        serviceManager.mIsRun = false;
    }

    final SvpnServiceManager  serviceManager;

    VpnStopTask(SvpnServiceManager manager)
    {
        super();
        serviceManager = manager;
    }
}
