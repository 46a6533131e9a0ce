/*
 * Integer ids of the app's XML resources, numbered consecutively.
 */
package com.garsadex.vpn.client.tablet;

public final class R$xml {
    public static final int admin_xml = 2131689472;
    public static final int file_paths = 2131689473;
}
