/*
 * Wraps a java.util.Timer so that a TimerListener is called at a fixed rate, and keeps in lastTime
 * when the timer was last scheduled or last ticked. start stores the listener and schedules a
 * RecordTimerTask, which calls the listener and then setTime on each tick. start works only in
 * state 0, updateInterval only after a start, and stop cancels everything and returns to state 0.
 */
package com.garsadex.vpn.client.service.utils;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 对Timer的封装，记录定时器的启动时间和上次运行任务的时间
 */
public class RecordTimer { 

    /**
     * Package-private so that RecordTimerTask can read it on the timer thread.
     */
    TimerListener listener;
    /**
     * 上次运行任务的时间
     */
    private long lastTime = 0; 
    private long baseTime = 0;
    private long delay;
    private long period;
    /**
     * 0 while stopped and 1 after startTimer. It is set to 1 even when scheduleTask rejected the
     * interval, so updateInterval can still replace that interval.
     */
    private int state;
    boolean fired;

    private Timer timer;
    private TimerTask task; 

    public RecordTimer() {
        setTime(0);
        state = 0;
    }

    /**
     * 保存上次运行时间，time不大于0时清零
     * 
     */
    synchronized final void setTime(long time) {
        // Synchronized because the timer thread calls this after each tick while other threads
        // call stop or start.
        if (time > 0) {
            lastTime = time;
        } else {
            baseTime = 0;
            lastTime = 0;
        }
    }
    
    /**
     * 取消计时器
     */
    private void cancelTimer() {
        
        if (task != null) {

            task.cancel();
            task = null;
        }
        
        if (timer != null) {
        
            // A cancelled Timer cannot schedule again, which is why scheduleTask always builds a
            // new one.
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * 设置定时器
     */
    private void startTimer(long delay,long period) {

        cancelTimer();

        scheduleTask(delay, period);
        
        state = 1;
    }

    private void scheduleTask(long delay,long period) {

        this.delay = delay;
        this.period = period;

        setTime(System.currentTimeMillis());

        timer = new Timer(true);
        task = new RecordTimerTask(this);
        // Timer throws on a negative delay or a period of zero or less, so such values are only
        // logged. With delay 0 and period 1000, the first tick runs at once and the next ones
        // follow every second.
        if (delay >= 0 && period > 0) {
            timer.scheduleAtFixedRate(task, delay, period);
            Log.info("RecordTimer", "set interval time : " + delay + "|" + period);
        } else {
            Log.error("RecordTimer", "illegal interval time : " + delay + "|" + period);
        }
    }
    
    /**
     * 停止定时器
     */
    public void stop() {

        cancelTimer();
        setTime(0);
        state = 0;
    }
    
    /**
     * 动态设置定时器周期时间，需先启动定时器
     */
    public void updateInterval(long delay, long period) {
        if (state == 0) {//note 不应该出现这种情况的，assert?throw exception?
            Log.debug("RecordTimer", "must start timer at first");
            return;
        }
        // stop clears lastTime and state, and startTimer then sets them again with the new
        // interval.
        this.stop();
        this.startTimer(delay, period);
    }
    
    /**
     * 封装对定时器的启动
     */
    public void start(TimerListener listener, long delay, long period) {
        
        if (state != 0) {//note 不应该出现这种情况的，assert?throw exception?
            Log.error("RecordTimer", "can not start an timer when it at state : " + state);
            return;
        }
        // Set before scheduling because with delay 0 the first tick can run immediately.
        this.listener = listener;
        this.startTimer(delay, period);
    }
}
