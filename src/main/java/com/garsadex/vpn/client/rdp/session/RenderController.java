/*
 * Runs rendering on its own HandlerThread. start posts message 16 with a 30 ms delay.
 * RenderHandler passes it to onFrame, which calls RdpView.render while running and posts the next
 * one, so frames come about every 30 ms plus drawing time. stop clears the queue, and quit ends
 * the thread and waits for it. All steps hold this object's lock, so start and stop wait while a
 * frame draws.
 */
package com.garsadex.vpn.client.rdp.session;

import android.os.HandlerThread;

import com.garsadex.vpn.client.service.utils.logger.Log;

public class RenderController
{
  static final String logTag = "l";
  private HandlerThread renderThread = null;
  private RenderHandler renderHandler = null;
  private RdpView view = null;
  /**
   * False makes onFrame skip drawing; quit also sets it false.
   */
  private boolean running = false;

  public RenderController(RdpView view)
  {
    this.view = view;
    this.renderThread = new HandlerThread("Render Thread");
    this.renderThread.start();
    this.renderHandler = new RenderHandler(this, this.renderThread.getLooper());
  }

  /**
   * Calling it twice can queue two messages, but onFrame posts only when none is queued, so they
   * merge after one tick.
   */
  public void start()
  {
    synchronized (this)
    {
      if ((this.renderThread == null) || (this.renderHandler == null))
      {
        Log.error(logTag, "Render handle is null.");
        return;
      }
      this.running = true;
      this.renderHandler.sendEmptyMessageDelayed(16, 30L);
    }
  }

  public void stop()
  {
    synchronized (this)
    {
      if ((this.renderThread == null) || (this.renderHandler == null))
      {
        Log.error(logTag, "Render handle is null.");
        return;
      }
      this.running = false;
      this.renderHandler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * The handler field is kept, but the nulled thread makes start, stop and onFrame return early
   * afterwards.
   */
  public void quit()
  {
    HandlerThread thread;
    synchronized (this)
    {
      if (this.renderThread == null)
        return;
      this.running = false;
      thread = this.renderThread;
      thread.quit();
      this.renderThread = null;
    }
    // joined outside the lock: a frame waiting for it would never end the thread
    try
    {
      thread.join();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Called on the render thread; rendering happens inside the lock.
   */
  public void onFrame()
  {
    synchronized (this)
    {
      if ((this.renderThread == null) || (this.renderHandler == null))
        return;
      if (this.running)
        this.view.render();
      //每30毫秒绘制一帧
      if (this.renderHandler.hasMessages(16))
        return;
      this.renderHandler.sendEmptyMessageDelayed(16, 30L);
    }
  }
}
