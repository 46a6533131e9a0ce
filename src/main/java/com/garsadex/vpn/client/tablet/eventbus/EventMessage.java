/*
 * A mutable pair of strings, a topic and a content, carried together as one event. The constructor
 * sets both, the setters can replace either later, and no value is checked, so either may be null.
 */
package com.garsadex.vpn.client.tablet.eventbus;

public class EventMessage
{
    private String mEventTopic;

    private String mEventContent;

    public EventMessage(String mEventTopic, String mEventContent)
    {
        this.mEventTopic = mEventTopic;
        this.mEventContent = mEventContent;
    }

    public String getEventContent()
    {
        return mEventContent;
    }

    public String getEventTopic()
    {
        return mEventTopic;
    }

    public void setEventContent(String mEventContent)
    {
        this.mEventContent = mEventContent;
    }

    public void setEventTopic(String mEventTopic)
    {
        this.mEventTopic = mEventTopic;
    }

}
