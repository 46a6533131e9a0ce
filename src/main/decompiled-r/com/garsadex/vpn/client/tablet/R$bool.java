/*
 * Holds integer IDs of boolean resources for lookup through Android's Resources.getBoolean; each
 * packs 0x7f, the shared type byte 03 and an index from zero.
 */
package com.garsadex.vpn.client.tablet;

public final class R$bool {
        public static final int default_circle_indicator_centered=0x7f030000;
        public static final int default_circle_indicator_snap=0x7f030001;
        public static final int default_line_indicator_centered=0x7f030002;
        public static final int default_title_indicator_selected_bold=0x7f030003;
        public static final int default_underline_indicator_fades=0x7f030004;
}
