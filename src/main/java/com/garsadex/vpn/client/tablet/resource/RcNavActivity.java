package com.garsadex.vpn.client.tablet.resource;

import android.app.Activity;

/** The resource screen after login; the resource screen issue completes it. */
public class RcNavActivity extends Activity {
}
