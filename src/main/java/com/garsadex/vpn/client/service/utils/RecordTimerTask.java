/*
 * Timer task that forwards each tick to its owner's listener and then records the tick time on the
 * owner.
 */
package com.garsadex.vpn.client.service.utils;

import java.util.TimerTask;

class RecordTimerTask extends TimerTask { 

    final RecordTimer owner;
    
    RecordTimerTask(RecordTimer owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {

        // If onTick throws, the time is not recorded and the Timer thread ends.
        owner.listener.onTick();
        
        owner.setTime(System.currentTimeMillis());
        owner.fired = true;
    }
}
