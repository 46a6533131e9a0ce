/*
 * Int constants for the three thread modes, numbered 0, 1 and 2.
 */
package com.garsadex.vpn.client.tablet.eventbus;

public class ThreadMode
{
    public static final int POSTING = 0;

    public static final int MAIN = 1;

    public static final int BACKGROUND = 2;
}
