package com.garsadex.vpn.client.service.appstore;

/**
 * Observer that watches for app list changes.
 */
public class AppListUpdateObserver implements AppListListener 
{

    /** Run when an updated list has a state-2 app at the top. */
    private Runnable onUpdated = null;

    /** Run by {@link #detach()}. */
    private Runnable onDetached = null;

    /**
     * Creates a new observer with the given callback Runnables.
     *
     * @param onUp
     *            Runnable to execute after the update completes
     * @param onDown
     *            Runnable to execute on detachment
     */
    public AppListUpdateObserver(Runnable onUp, Runnable onDown)
    {
        onUpdated = onUp;
        onDetached = onDown;
    }

    /**
     * Starts observation: wires self as a listener to the global app manager
     * and triggers a refresh.
     */
    public void attach()
    {
        AppManager2 manager = AppManager2.getInstance();
        manager.setListener(this);
        manager.refresh();
    }

    /**
     * Runs the detach callback, if any.
     */
    public void detach()
    {
        AppManager2 manager = AppManager2.getInstance();
        if(manager.listener == this)
            manager.setListener(null);
        if(onDetached != null)
            onDetached.run();
    }

    @Override
    public void onAppListUpdate(AppManager2 manager)
    {
        if(manager.hasPinnedTop() && onUpdated != null)
            onUpdated.run();
    }
}
