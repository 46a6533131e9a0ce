/*
 * Package-private holder that ties a reflected Method to an int thread mode and a Class type. It
 * only stores and returns these three values and checks none of them.
 */
package com.garsadex.vpn.client.tablet.eventbus;

import java.lang.reflect.Method;

class MessageBean
{
    private Method method;

    private int threadMode;

    private Class type;

    Method getMethod()
    {
        return method;
    }

    int getThreadMode()
    {
        return threadMode;
    }

    Class getType()
    {
        return type;
    }

    void setMethod(Method method)
    {
        this.method = method;
    }

    void setThreadMode(int threadMode)
    {
        this.threadMode = threadMode;
    }

    void setType(Class type)
    {
        this.type = type;
    }

}
