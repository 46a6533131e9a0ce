/*
 * Tests the routes VpnRouteManager gives the tunnel builder. For each case, the gateway URL goes
 * into the global settings, one IP resource per range is loaded, and the routes a builder records
 * are read back. The expected lists show ranges merged into the fewest CIDR blocks, with loopback,
 * the gateway's own address and the broadcast address left out.
 */
package com.garsadex.vpn.l3vpn.service;

import static org.junit.Assert.assertEquals;

import android.net.VpnService;

import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import stubs.natives.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnRouteManagerTest {
	/** The routes the tunnel gets for L3 resources with these address ranges, the gateway being at gateway. */
	private static List<String> routes(String gateway, String... ranges) {
		// Set first, so the route manager can find the gateway address it must exclude.
		SettingCache.getInstance().putGlobal("global_host", gateway);
		StringBuilder rcs = new StringBuilder();
		for (int i = 0; i < ranges.length; i++) {
			rcs.append("<Rc id=\"").append(i + 1).append("\" name=\"n").append(i).append("\" type=\"2\" svc=\"IP\" host=\"")
					.append(ranges[i]).append("\" port=\"1~65535\" rc_grp_id=\"1\" attr=\"1\" proto=\"0\"/>");
		}
		RcSettings.getInstance().load("<Resource><Rcs>" + rcs + "</Rcs><RcGroups><Group id=\"1\" name=\"g\" show_note=\"0\"/>"
				+ "</RcGroups></Resource>");
		SvpnService service = Robolectric.buildService(SvpnService.class).create().get();
		VpnService.Builder builder = service.new Builder();
		VpnRouteManager.getInstance().addVpnRoutes(builder);
		// The shadow builder keeps every route it is given, in the order it was added.
		return ((ShadowVpnServiceBuilder) Shadow.extract(builder)).routes;
	}

	@Test
	public void overlappingRangesMergeIntoCidrBlocks() {
		assertEquals(Arrays.asList("10.0.0.0/24", "10.0.1.0/25"),
				routes("https://192.168.9.9", "10.0.0.128~10.0.1.127", "10.0.0.0~10.0.0.255"));
	}

	@Test
	public void loopbackAndTheGatewayAreLeftOut() {
		assertEquals(Arrays.asList("126.255.255.255/32", "192.168.1.0/29", "192.168.1.8/31", "192.168.1.11/32",
				"192.168.1.12/30", "192.168.1.16/28", "192.168.1.32/27", "192.168.1.64/26", "192.168.1.128/25"),
				routes("https://192.168.1.10:443", "126.255.255.255~127.0.0.5", "192.168.1.0~192.168.1.255"));
		// a gateway address with a path, and the broadcast address
		assertEquals(Arrays.asList("192.168.1.8/31", "192.168.1.11/32"), routes("https://192.168.1.10/portal", "192.168.1.8~192.168.1.11"));
		assertEquals(Arrays.asList("255.255.255.252/31", "255.255.255.254/32"), routes("https://192.168.1.10", "255.255.255.252~255.255.255.255"));
	}
}
