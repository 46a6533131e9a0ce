/*
 * Declares integer IDs for custom XML attributes that views read from layouts and themes. These
 * values only identify which attribute a caller asks for; they are not the attribute values
 * themselves.
 */
package com.garsadex.vpn.client.tablet;

public final class R$attr {
        /**
         * IDs run from 0x7f020000 to 0x7f02001e in name order with no gaps. Every entry here
         * shares the 0x7f02 high half, and the low half is the entry index, so centered is 0 and
         * unselectedColor is 0x18, that is 24.
         */
        public static final int centered=0x7f020000;
        public static final int clipPadding=0x7f020001;
        public static final int fadeDelay=0x7f020002;
        public static final int fadeLength=0x7f020003;
        public static final int fades=0x7f020004;
        public static final int fillColor=0x7f020005;
        public static final int footerColor=0x7f020006;
        public static final int footerIndicatorHeight=0x7f020007;
        public static final int footerIndicatorStyle=0x7f020008;
        public static final int footerIndicatorUnderlinePadding=0x7f020009;
        public static final int footerLineHeight=0x7f02000a;
        public static final int footerPadding=0x7f02000b;
        public static final int gapWidth=0x7f02000c;
        public static final int linePosition=0x7f02000d;
        public static final int lineWidth=0x7f02000e;
        public static final int pageColor=0x7f02000f;
        public static final int radius=0x7f020010;
        public static final int selectedBold=0x7f020011;
        public static final int selectedColor=0x7f020012;
        public static final int snap=0x7f020013;
        public static final int strokeColor=0x7f020014;
        public static final int strokeWidth=0x7f020015;
        public static final int titlePadding=0x7f020016;
        public static final int topPadding=0x7f020017;
        public static final int unselectedColor=0x7f020018;
        /**
         * The last six IDs, 25 through 30, follow the same index rule, and 0x7f02001e, entry 30,
         * is the highest in the class.
         */
        public static final int vpiCirclePageIndicatorStyle=0x7f020019;
        public static final int vpiIconPageIndicatorStyle=0x7f02001a;
        public static final int vpiLinePageIndicatorStyle=0x7f02001b;
        public static final int vpiTabPageIndicatorStyle=0x7f02001c;
        public static final int vpiTitlePageIndicatorStyle=0x7f02001d;
        public static final int vpiUnderlinePageIndicatorStyle=0x7f02001e;
}
