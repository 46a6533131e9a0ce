/*
 * Method annotation kept at runtime so reflection can find it, with one int value whose default of
 * 0 equals ThreadMode.POSTING.
 */
package com.garsadex.vpn.client.tablet.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)

@Target(ElementType.METHOD)
public @interface EventReceiver
{
    int value() default 0;
}
