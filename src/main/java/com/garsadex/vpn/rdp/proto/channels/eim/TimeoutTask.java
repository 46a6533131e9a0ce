/*
 * Runs each second on the channel's Timer thread and adds one tick to every task in the channel's
 * progressMap. A task reaching 30 ticks is reported with code 32, removed from the map, stopping
 * the timer once the map is empty, and cancelled.
 */
package com.garsadex.vpn.rdp.proto.channels.eim;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask {
	final EimChannel owner;
	public TimeoutTask(EimChannel aTransfer) {
        this.owner = aTransfer;
	}

	@Override
	public void run() {
		checkTimeouts();
	}

	private synchronized void checkTimeouts() {
		// Loops over a copy of the keys because the loop removes entries from the map.
		Object[] objs = owner.progressMap.keySet().toArray();
		for (int i = 0; i < objs.length; i++) {
			Integer task = (Integer) objs[i];
			Integer time = (Integer) owner.progressMap.get(task);
			time += 1;
			if (time >= 30) {
				Log.info("EIMVChannel", "time out, taskid:" + task);
				owner.conn.updateTransfer(32, task, 0);
				if (owner.progressMap.containsKey(task)) {
					owner.progressMap.remove(task);
					if (owner.progressMap.size() == 0) {
                        owner.stopTimer();
                    }

				}
				owner.cancelTask(task);
			} else {
				owner.progressMap.put(task, time);
			}
		}
	}
}
