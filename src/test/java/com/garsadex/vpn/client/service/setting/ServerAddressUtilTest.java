/*
 * Checks that a host name in a server address is swapped for the address the DNS map gives it,
 * with scheme, port and path kept.
 */
package com.garsadex.vpn.client.service.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class ServerAddressUtilTest {
	private static final Map<String, String> DNS = Collections.singletonMap("intranet", "127.0.0.5");

	@Test
	public void namesResolveThroughTheGatewayDnsMapOrNotAtAll() {
		assertEquals("https://127.0.0.5:8443/app", ServerAddressUtil.resolveHost("https://intranet:8443/app", DNS));
		// An address that is already numeric comes back bare, its port and path dropped.
		assertEquals("127.0.0.6", ServerAddressUtil.resolveHost("127.0.0.6:80/x", DNS));
		assertEquals("127.0.0.5:8080/x", ServerAddressUtil.resolveHost("intranet:8080/x", DNS));
		assertNull(ServerAddressUtil.resolveHost("https://unknown.example/app", DNS));
	}
}
