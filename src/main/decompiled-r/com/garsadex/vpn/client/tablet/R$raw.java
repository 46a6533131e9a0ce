/*
 * Integer ids of the raw resources the app bundles, one constant per file, numbered consecutively.
 */
package com.garsadex.vpn.client.tablet;

public final class R$raw {
    public static final int conf = 2131427328;
    public static final int keymap = 2131427329;
    public static final int login_auth = 2131427330;
    public static final int module = 2131427331;
    public static final int rclist = 2131427332;
}
