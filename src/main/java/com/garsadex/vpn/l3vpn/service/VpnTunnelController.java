package com.garsadex.vpn.l3vpn.service;

import android.os.ParcelFileDescriptor;

public interface VpnTunnelController {
	/**
	 * open vpn tunnel.
	 * 
	 * @param virtualHost
	 *            virtual ip address.
	 * @return tun device file descriptor.
	 */
	ParcelFileDescriptor openTun(String virtualHost);

	/**
	 * protect socket.
	 * 
	 * @param socket
	 */
	void protectSocket(int socket);

	/**
	 * update virtual ip.
	 * 
	 * @param virtualHost
	 *            ip address.
	 * @return new vpn tunnel file descriptor.
	 */
	ParcelFileDescriptor updateTunIp(String virtualHost);
}
