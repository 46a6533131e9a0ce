/*
 * Checked exception for protocol and socket-state failures during connection setup.
 */
package com.garsadex.vpn.rdp.proto;

public class RdpException extends Exception {
	public RdpException() {
		super();
	}

	public RdpException(String message) {
		super(message);
	}
}
