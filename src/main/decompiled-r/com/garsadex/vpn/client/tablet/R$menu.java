/*
 * Integer ids of the app's menu resources, one constant per menu, numbered consecutively.
 */
package com.garsadex.vpn.client.tablet;

public final class R$menu {
    public static final int offline_service_menu = 2131361792;
    public static final int pre_login_menu = 2131361793;
    public static final int service_menu = 2131361794;
    public static final int service_menu_af = 2131361795;
    public static final int sso_menu = 2131361796;
}
