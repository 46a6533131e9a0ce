/*
 * Holds integer IDs for string-array resources, which code can pass to Android's Resources lookups
 * to fetch the arrays themselves.
 */
package com.garsadex.vpn.client.tablet;

public final class R$array {
    /**
     * Each ID packs package byte 0x7f, a type byte shared by this class and an index from zero, so
     * es_error_type is entry 0.
     */
    public static final int es_error_type=0x7f010000;
    public static final int es_local_error_type=0x7f010001;
    public static final int hid_auth_collect_msg=0x7f010002;
    public static final int hid_auth_result_msg=0x7f010003;
    public static final int open_document_result=0x7f010004;
    public static final int rdp_logon_status=0x7f010005;
    public static final int rdp_record_status=0x7f010006;
    public static final int rdp_setting_lossy_options=0x7f010007;
    public static final int rdp_setting_merge_options=0x7f010008;
    public static final int user_pswd_edit_error=0x7f010009;
    public static final int user_tel_edit_error=0x7f01000a;
}
