package com.garsadex.vpn.client.tablet.utils;

import java.lang.reflect.Method;

/** Calls a static method by name, for system classes the SDK hides; null when it can't be called. */
public class ReflectHelper
{
    public static Object invokeStaticMethod(String className, String methodName, Class[] types, Object... args)
    {
        try
        {
            Method method = Class.forName(className).getMethod(methodName, types);
            return method.invoke(null, args);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
