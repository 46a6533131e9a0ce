/*
 * Holds the event topic name used for the user logout event.
 */
package com.garsadex.vpn.client.tablet.utils;

public class EventTopic
{
    /* 用户登出Topic */
    public static final String TOPIC_LOGOUT = "topic_logut";
}
