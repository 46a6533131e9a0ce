/*
 * register scans a subscriber's public methods for @EventReceiver with exactly one parameter, and
 * stores the method, its ThreadMode and its parameter type. post snapshots the subscriber map
 * under the lock. For each stored method whose parameter type accepts the message, it runs the
 * reflective call on the main looper, on one shared background thread, or directly on the posting
 * thread. init creates the handler and the executor once; post calls it, so no set-up call is
 * needed first.
 */
package com.garsadex.vpn.client.tablet.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Delivers each posted EventMessage to the @EventReceiver methods of the registered objects, on their ThreadMode. */
public class GarsadexEventBus
{
    private static final GarsadexEventBus instance = new GarsadexEventBus();

    private final Map<Object, List<MessageBean>> receivers = new LinkedHashMap<Object, List<MessageBean>>();

    private Handler mainHandler;

    private ExecutorService background;

    public static GarsadexEventBus getInstance()
    {
        return instance;
    }

    public synchronized void init()
    {
        if (mainHandler == null)
        {
            mainHandler = new Handler(Looper.getMainLooper());
            background = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void register(Object subscriber)
    {
        List<MessageBean> beans = new ArrayList<MessageBean>();
        // getMethods returns public methods only, inherited ones included; a private or protected
        // receiver is never found.
        for (Method method : subscriber.getClass().getMethods())
        {
            EventReceiver receiver = method.getAnnotation(EventReceiver.class);
            if (receiver != null && method.getParameterTypes().length == 1)
            {
                MessageBean bean = new MessageBean();
                bean.setMethod(method);
                bean.setThreadMode(receiver.value());
                bean.setType(method.getParameterTypes()[0]);
                beans.add(bean);
            }
        }
        // Registering the same subscriber again replaces its list instead of adding a second one.
        receivers.put(subscriber, beans);
    }

    public synchronized void unRegister(Object subscriber)
    {
        receivers.remove(subscriber);
    }

    public void post(final EventMessage message)
    {
        init();
        Map<Object, List<MessageBean>> copy;
        synchronized (this)
        {
            // The copy lets register and unRegister run during delivery without disturbing this
            // loop; a subscriber removed after the copy still gets this message.
            copy = new LinkedHashMap<Object, List<MessageBean>>(receivers);
        }
        for (final Map.Entry<Object, List<MessageBean>> entry : copy.entrySet())
        {
            for (final MessageBean bean : entry.getValue())
            {
                // isInstance also matches subclasses, so a method taking EventMessage receives
                // every message.
                if (!bean.getType().isInstance(message))
                {
                    continue;
                }
                Runnable call = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            bean.getMethod().invoke(entry.getKey(), message);
                        }
                        catch (Exception e)
                        {
                            // In the direct mode this exception leaves post itself, so the
                            // remaining receivers miss the message; in MAIN mode it is thrown on
                            // the main thread.
                            throw new RuntimeException(e);
                        }
                    }
                };
                if (bean.getThreadMode() == ThreadMode.MAIN)
                {
                    mainHandler.post(call);
                }
                else if (bean.getThreadMode() == ThreadMode.BACKGROUND)
                {
                    background.execute(call);
                }
                else
                {
                    call.run();
                }
            }
        }
    }
}
