package com.garsadex.vpn.client.service.work;

/** What changed in the aWork task, and how far its start has come; ServiceHub sets both, the screens read them. */
public class TaskController {
    public ChangeType changeType = ChangeType.NONE;
    public InitState initState = InitState.INIT_START;

    @Override
    public String toString() {
        return "TaskController[" + changeType + ", " + initState + "]";
    }
}
