/*
 * Integer ids of the app's style resources, one constant per style, numbered consecutively.
 * Android resource tooling turns the dots of a style name into underscores, so
 * Frame_VpnAddress_Dropdown names the style written Frame.VpnAddress.Dropdown. The dotted prefix
 * of such a name also marks its implied parent style.
 */
package com.garsadex.vpn.client.tablet;

public final class R$style {
    public static final int Button = 2131558400;
    public static final int Button_Connect = 2131558401;
    public static final int Button_Spinner = 2131558402;
    public static final int Button_TabInner = 2131558403;
    public static final int Checkbox = 2131558404;
    public static final int Checkbox_Normal = 2131558405;
    public static final int Frame = 2131558406;
    public static final int Frame_VpnAddress = 2131558407;
    public static final int Frame_VpnAddress_Dropdown = 2131558408;
    public static final int Frame_VpnAddress_Input = 2131558409;
    public static final int Frame_VpnAddress_Text = 2131558410;
    public static final int Text = 2131558411;
    public static final int Text_CertTips = 2131558412;
    public static final int Text_Copyright = 2131558413;
    public static final int Text_Copyright_Large = 2131558414;
    public static final int Text_Copyright_Small = 2131558415;
    public static final int Text_TabButton = 2131558416;
    public static final int Translucent_NoTitle = 2131558417;
    public static final int garsadex_TransparentDialog = 2131558418;
}
