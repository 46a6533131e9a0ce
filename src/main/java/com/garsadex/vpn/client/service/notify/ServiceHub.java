/*
 * Holds the app-wide event bus and one TaskController. The two setters write the change-type
 * listener and init-state callback straight into that controller's fields. postStickyEvent posts a
 * new Model as a sticky event, so subscribers that register later still receive the latest one.
 */
package com.garsadex.vpn.client.service.notify;

import android.content.Context;

import com.garsadex.vpn.client.service.model.Model;
import com.garsadex.vpn.client.service.work.ChangeType;
import com.garsadex.vpn.client.service.work.InitState;
import com.garsadex.vpn.client.service.work.TaskController;

import de.greenrobot.event.EventBus;

/**
 * 异步消息处理
 */
public class ServiceHub {



    private final EventBus eventBus;

    private TaskController worker = new TaskController();
    private final Context appContext;

    public ServiceHub(Context context, EventBus eventBus) {
        // Keeps the application context, which lives as long as the process, rather than the
        // context passed in.
        this.appContext = context.getApplicationContext();
        this.eventBus = eventBus;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setTaskListener(ChangeType taskListener) {
        worker.changeType = taskListener;
    }

    public void setTaskCallback(InitState taskCallback) {
        worker.initState = taskCallback;
    }

    public void postStickyEvent() {
        eventBus.postSticky(new Model());
    }
    public TaskController getWorker() {
        return worker;
    }

}
