package com.garsadex.vpn.client.tablet;

import com.garsadex.vpn.client.tablet.resource.BaseAuthActivity;

/** The authentication screen, started by the connect screen with the gateway's login options; the log-in issue completes it. */
public class AuthActivity extends BaseAuthActivity {
}
