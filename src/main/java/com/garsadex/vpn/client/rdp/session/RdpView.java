/*
 * Shows the remote desktop bitmap of an RdpConn on a SurfaceView and turns touch gestures into
 * remote mouse input. A view point maps to the bitmap as pan + view/scale, where panX and panY are
 * in bitmap pixels. TouchHandler calls onDrag, zoomAt, onScroll, inertiaPan and fling. These set
 * targets on the FlingScroller zoomer, and getDrawMatrix copies the animated values back into pan
 * and scale on each frame. postInvalidate only grows dirtyRect; the RenderController thread calls
 * render(), which draws only that area. Input, frame and lifecycle requests go to the connection's
 * Handler as Message codes.
 */
package com.garsadex.vpn.client.rdp.session;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.garsadex.vpn.client.rdp.RdpSessionConfig;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.CursorInfo;
import com.garsadex.vpn.rdp.proto.RdpConn;
import com.garsadex.vpn.rdp.proto.RdpException;
import com.garsadex.vpn.rdp.util.DensityUtil;
import com.garsadex.vpn.rdp.util.HackDisplay;
import com.garsadex.vpn.rdp.util.view.FlingScroller;
import com.garsadex.vpn.rdp.util.view.TouchHandler;

public class RdpView extends SurfaceView
{
  //当前视图的缩放比例
  private float scale = 1;
  //当前视图的最小缩放值
  private float minScale = 1;
  private static final String logTag = "i";
  //当前视图的最大缩放值
  private float maxScale = 3;
  //缩放基点的X坐标
  private float pivotX = 0;
  //缩放基点的Y坐标
  private float pivotY = 0;
  /**
   * Last touch point in view pixels; sendWheelAtCursor uses it outside cursor mode, and onScroll
   * shifts lastTouchY so it stays over the same bitmap point.
   */
  private float lastTouchX = 0;
  private float lastTouchY = 0;
  //视图在位图上的偏移量，作为Matrix的平移量使用
  private float panX = 0;
  private float panY = 0;
  //当前RdpView所绑定的RdpConn对象
  private RdpConn conn = null;
  //带位图过滤标志的画笔，用于drawBitmap
  private Paint paint = null;
  private Matrix matrix = null;
  private RdpViewListener listener = null;
  //负责视图的滚动和缩放动画
  private FlingScroller zoomer = null;
  /**
   * Time of the last move event sent, used by the 50 ms move throttle in sendMouseEvent.
   */
  private long lastSendTime = 0;
  private TouchHandler gestureHandler = null;
  /**
   * 0 sends touch positions directly; any other value uses conn.cursor instead, and drags move
   * that cursor rather than the view.
   */
  private int cursorMode = 0;
  /**
   * Set only by onScroll. lastScrollY shrinks the usable height in getMaxPanY and moveCursor, and
   * -lastScrollX/scale is the lowest panY allowed by applyPanBounds and fling.
   */
  private float lastScrollX = 0;
  private float lastScrollY = 0;
  /**
   * Longer and shorter screen sides from loadScreenSize; getScreenWidth picks one by the remote
   * orientation, so a stored pair works in either order.
   */
  private int screenLong = 0;
  private int screenShort = 0;
  private int toolbarHeight = 0;
  private SurfaceHolder holder = null;
  /**
   * Copy of dirtyRect taken under its lock, so lockCanvas and drawing run without holding that
   * lock.
   */
  private Rect drawRect = null;
  private RenderController renderer = null;

  @SuppressWarnings("deprecation")
  public RdpView(RdpSessionConfig config, Bundle userData) throws RdpException {
	  super(config.getContext());

	  //创建连接对象
	  conn = new RdpConn(userData, config);

	  //通过holder访问surface，并监听surface的创建和销毁
	  holder = getHolder();

	  surfaceState = new SurfaceState();
	  holder.addCallback(surfaceState);
	  holder.setFormat(PixelFormat.RGB_565);

	  setZOrderOnTop(false);
	  loadScreenSize();

	  //将远程桌面的大小缩放到屏幕的适应缩放比例，作为最小缩放值
	  minScale = computeFitScale();

	  //将远程桌面的大小缩放到屏幕的填充缩放比例
	  scale = computeFillScale();

	  //填充缩放比例小于适应缩放比例或启用自动分辨率时，使用适应缩放比例
	  if (scale < minScale) {
	      scale = minScale;
	  } else {

	        if (conn.options.autoResolution) {
	            scale = minScale;
	        }
	   }

	  //创建手势事件管理器
	  gestureHandler = new TouchHandler(this);

	  // The zoomer starts at pan 0,0 and the initial scale; later drags and zooms read their start
	  // from its final values.
	  zoomer = new FlingScroller(config.getContext(), panX, panY, scale);
	  paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	  //创建位图各种变换的矩阵变换对象
	  matrix = new Matrix();

	  // 44 dp in pixels, subtracted in getAvailableHeight.
	  toolbarHeight = DensityUtil.dpToPx(getContext(), 44);
      dirtyRect = new Rect();
      drawRect = new Rect();
      renderer = new RenderController(this);
	}

  //可用于显示远程桌面的高度（扣除工具栏和状态栏）
  private int getAvailableHeight() {
	  int height = RdpSessionManager.getInstance().getStatusBarHeight();
    if (conn.options.width > conn.options.height) {
      return screenShort - toolbarHeight - height;
    }
    return screenLong - toolbarHeight - height;
  }

  /**
   * Goes through toViewX, so the pan is included: width 1920, panX 100, scale 0.5 gives 910.
   */
  private float getRemoteWidth() {

	  return toViewX(conn.options.width);
  }

  private float getRemoteHeight()
{
  float height = toViewY(conn.options.height);
  return height;
}

  /**
   * The four values go in a Bundle under message code 2. With no handler the event is dropped, and
   * send exceptions are swallowed, so callers never learn of a failure.
   */
  void sendInputMessage(int type, int flags, int param1, int param2)
  {
    Message message = Message.obtain();
    message.what = 2;
    Bundle bundle = new Bundle();
    bundle.putInt("type", type);
    bundle.putInt("flags", flags);
    bundle.putInt("param1", param1);
    bundle.putInt("param2", param2);
    message.setData(bundle);
    try
    {
      if (this.conn.getHandler() != null) {
        this.conn.getHandler().sendMessage(message);
      }
      return;
    }
    catch (Exception e) {}
  }

  /**
   * dx and dy are view pixels, and dividing by scale turns them into bitmap pixels. When the pan
   * is already past the left or top edge and moves further out, the step is damped by (1 -
   * start)^0.2. Example: startX -31, scale 1, dx -10 gives damp 32^0.2 = 2, so the target is -36
   * rather than -41.
   */
  private void dragViewport(float dx, float dy)
  {
    float startX = this.zoomer.getFinalX();
    float startY = this.zoomer.getFinalY();

    //越界后继续向外拖动时产生阻尼
    float dampX;
    if ((startX < 0.0F) && (dx < 0.0F))
    {
      dx /= this.scale;
      dampX = (float)Math.pow(1.0F - startX, 0.2F);
    }
    else
    {
      float maxX = getMaxPanX();
      if ((startX > maxX) && (dx > 0.0F))
      {
        dx /= this.scale;
        dampX = (float)Math.pow(startX + 1.0F - maxX, 0.2F);
      }
      else
        dampX = this.scale;
    }
    float targetX = dx / dampX + startX;

    float dampY;
    if ((startY < 0.0F) && (dy < 0.0F))
    {
      dy /= this.scale;
      dampY = (float)Math.pow(1.0F - startY, 0.2F);
    }
    else
    {
      float maxY = getMaxPanY();
      if ((startY > maxY) && (dy > 0.0F))
      {
        dy /= this.scale;
        dampY = (float)Math.pow(1.0F + startY - maxY, 0.2F);
      }
      else
        dampY = this.scale;
    }
    float targetY = dy / dampY + startY;

    // At the smallest scale X is clamped hard, with no overscroll; Y is clamped only when onScroll
    // has recorded no offset.
    if (this.scale == this.minScale)
    {
      if (targetX < 0.0F)
        targetX = 0.0F;
      else
      {
        float maxX = getMaxPanX();
        if (targetX > maxX)
          targetX = maxX;
      }
      if ((this.lastScrollY == 0.0F) && (this.lastScrollX == 0.0F))
      {
        if (targetY < 0.0F)
          targetY = 0.0F;
        else
        {
          float maxY = getMaxPanY();
          if (targetY > maxY)
            targetY = maxY;
        }
      }
    }

    // A running animation is retargeted, so fast drags add up on the pending target instead of
    // restarting from the current frame.
    if ((targetX != startX) || (targetY != startY))
    {
      if (!this.zoomer.isFinished())
      {
        this.zoomer.setFinalX(targetX);
        this.zoomer.setFinalY(targetY);
      }
      else
        this.zoomer.startScroll(startX, targetX, startY, targetY, null);
      postInvalidate();
    }
  }

  /**
   * Like dragViewport but always clamped to [0, max]; moveCursor uses it to pan when the cursor is
   * pushed past an edge.
   */
  private void scrollViewport(float dx, float dy)
  {
    float startX = this.zoomer.getFinalX();
    float startY = this.zoomer.getFinalY();
    float targetX = startX + dx / this.scale;
    float targetY = startY + dy / this.scale;
    if (targetX < 0.0F)
      targetX = 0.0F;
    else
    {
      float maxX = getMaxPanX();
      if (targetX > maxX)
        targetX = maxX;
    }
    if (targetY < 0.0F)
      targetY = 0.0F;
    else
    {
      float maxY = getMaxPanY();
      if (targetY > maxY)
        targetY = maxY;
    }
    if ((targetX != startX) || (targetY != startY))
    {
      if (!this.zoomer.isFinished())
      {
        this.zoomer.setFinalX(targetX);
        this.zoomer.setFinalY(targetY);
      }
      else
        this.zoomer.startScroll(startX, targetX, startY, targetY, null);
      postInvalidate();
    }
  }

  /**
   * The finger delta is scaled by 1.6 and subtracted, so dx 10 moves the cursor 16 pixels left;
   * the int cast truncates, so dx 0.5 gives 0. Any overflow past an edge pans the view instead.
   * The listener is told only when the position changes, but a move is sent on every call.
   */
  private void moveCursor(float dx, float dy)
  {
    float moveX = 1.6F * dx;
    float moveY = 1.6F * dy;
    if (this.conn.cursor != null)
    {
      int newX = this.conn.cursor.x - (int)moveX;
      int newY = this.conn.cursor.y - (int)moveY;
      //光标超出显示范围的部分用于滚动视图
      int overflowX = 0;
      int overflowY = 0;
      if (newX < 0)
      {
        overflowX = newX;
        newX = 0;
      }
      else
      {
        int width = getScreenWidth();
        if (newX > width)
        {
          overflowX = newX - width;
          newX = width;
        }
      }
      if (newY < 0)
      {
        overflowY = newY;
        newY = 0;
      }
      else
      {
        // The bottom limit leaves out lastScrollY and a 2-pixel margin.
        int maxY = getAvailableHeight() - (int)this.lastScrollY - 2;
        if (newY > maxY)
        {
          overflowY = newY - maxY;
          newY = maxY;
        }
      }
      // Overflow is negative at the left or top, so the pan moves toward 0 there.
      if ((overflowX != 0) || (overflowY != 0))
        scrollViewport(overflowX, overflowY);
      if ((newX != this.conn.cursor.x) || (newY != this.conn.cursor.y))
      {
        this.conn.cursor.x = newX;
        this.conn.cursor.y = newY;
        // setListener must be called before the first cursor-mode drag; there is no null check.
        this.listener.onCursorChanged(this.conn.cursor.x, this.conn.cursor.y);
      }
      // 2 is the move case in sendMouseEvent, so this call is subject to the 50 ms throttle.
      sendMouseMove(2, this.conn.cursor.x, this.conn.cursor.y);
    }
  }

  /**
   * Saved sizes are read by the remote orientation. The -1 default means not saved, and if either
   * value is missing both come from HackDisplay.
   */
  private void loadScreenSize()
  {
      SharedPreferences sharedPreferences=
              PreferenceManager.getDefaultSharedPreferences(getContext());
      int width;
      int height;
      if (this.conn.options.width > this.conn.options.height)
      {
        width = sharedPreferences.getInt("rdp_screen_landscape_width", -1);
        height = sharedPreferences.getInt("rdp_screen_landscape_height", -1);

      }

      else
      {

         width = sharedPreferences.getInt("rdp_screen_portrait_width", -1);
         height = sharedPreferences.getInt("rdp_screen_portrait_height", -1);
      }
      //未保存屏幕尺寸时使用实际的显示尺寸
      if ((width == -1) || (height == -1))
      {
        HackDisplay display = new HackDisplay(getContext());
        width = display.getWidth();
        height = display.getHeight();
      }

    this.screenLong = Math.max(width, height);
    this.screenShort = Math.min(width, height);
  }

  /**
   * postInvalidate marks the whole view, so the first frame after a start draws everything.
   */
  private void startRender()
  {
    if ((this.renderer == null) || (getVisibility() != View.VISIBLE))
      return;
    postInvalidate();
    this.renderer.start();
  }

  private void stopRender()
  {
    if (this.renderer == null)
      return;
    this.renderer.stop();
  }

  //将视图偏移限制在边界内
  private void applyPanBounds() {
	if (panX < 0)
      panX = 0;
    else
    {
      float maxX = getMaxPanX();
      if (panX > maxX)
        panX = maxX;
    }
    if (panY < -lastScrollX / scale) {
    panY = -lastScrollX / scale;
    }

   else
   {
     float maxY = getMaxPanY();
     if (panY > maxY)
       panY = maxY;
   }
    zoomer.restoreState(true, panX, panY, scale);

    postInvalidate();
  }

  /**
   * Scale at which the whole bitmap fits on screen; it serves as minScale.
   */
  private float computeFitScale()
  {
    float widthScale = (float)getScreenWidth() / this.conn.getBitmapWidth();
    float heightScale = (float)getAvailableHeight() / this.conn.getBitmapHeight();
    return Math.min(widthScale, heightScale);
  }

  /**
   * Scale at which the bitmap covers both dimensions, with the rest cropped.
   */
  private float computeFillScale()
  {
    float widthScale = (float)getScreenWidth() / this.conn.getBitmapWidth();
    float heightScale = (float)getAvailableHeight() / this.conn.getBitmapHeight();
    return Math.max(widthScale, heightScale);
  }

  /**
   * Bitmap width minus the bitmap width shown on screen. Example: bitmap 1920, screen 1280, scale
   * 1 gives 640; at scale 0.5 it would be negative, so 0.
   */
  private float getMaxPanX()
  {
    float maxX = this.conn.getBitmapWidth() - getScreenWidth() / this.scale;
    if (maxX > 0.0F)
      return maxX;
    return 0.0F;
  }

  /**
   * The height visible to the bitmap loses lastScrollY before it is converted to bitmap pixels.
   */
  private float getMaxPanY()
  {
    float visibleHeight = getAvailableHeight() - this.lastScrollY;
    float maxY = this.conn.getBitmapHeight() - visibleHeight / this.scale;
    if (maxY > 0.0F)
      return maxY;
    return 0.0F;
  }

  private int getScreenWidth()
  {
    if (this.conn.options.width > this.conn.options.height)
      return this.screenLong;
    return this.screenShort;
  }

  /**
   * Inverse of toViewX: panX 100, scale 2, viewX 50 gives 125.
   */
  public float toRemoteX(float viewX)
  {
	  return panX + viewX / scale;
  }

  /**
   * Runs on the render thread through RenderController.onFrame. The dirty area is copied and
   * cleared under the lock, so the UI thread can keep marking new areas while this frame draws. If
   * it is empty nothing is drawn. If lockCanvas returns null, this update is lost until the next
   * postInvalidate.
   */
  public void render()
  {
    if (!holder.getSurface().isValid())
        return;

    conn.fetchUpdateRect();

    synchronized (dirtyRect) {
      if (dirtyRect.isEmpty()) {
        return;
      }

      drawRect.set(dirtyRect);
      dirtyRect.setEmpty();
    }

    Canvas c =  holder.lockCanvas(drawRect);
          if (null != c) {
              onDraw(c);
              try {
                 holder.unlockCanvasAndPost(c);
              } catch (Exception e){
                    e.printStackTrace();
            }
          }
  }

  /**
   * Sends a down (event 0) then an up (event 1) at one point, which makes a click. The touch is
   * saved for later wheel events.
   */
  public void updateCursorPos(float touchX, float touchY)
  {
    this.lastTouchX = touchX;
    this.lastTouchY = touchY;
    float x = touchX;
    float y = touchY;
    if (this.cursorMode != 0)
    {
      x = this.conn.cursor.x;
      y = this.conn.cursor.y;
    }

    sendMouseEvent(4096, 0, x, y);
    sendMouseEvent(4096, 1, x, y);
    this.listener.onTouchMoved(x, y);
  }

  /**
   * dx and dy are only stored; scrolledY is in view pixels and is turned into a panY change. After
   * clamping, the cursor (in cursor mode) or lastTouchY moves by the applied change in view
   * pixels. Example: scale 2, panY 10 to 15 moves cursor.y 300 to 290.
   */
  public void onScroll(float dx, float dy, float scrolledY)
  {
    this.lastScrollX = dx;
    this.lastScrollY = dy;
    float oldPanY = this.panY;
    this.panY += scrolledY / this.scale;
    applyPanBounds();
    if ((this.cursorMode != 0) && (this.conn.cursor != null))
    {
      if (this.panY != oldPanY)
      {
        CursorInfo cursor = this.conn.cursor;
        cursor.y = ((int)(cursor.y - (this.panY - oldPanY) * this.scale));
      }
      return;
    }
    this.lastTouchY -= (this.panY - oldPanY) * this.scale;
  }

  /**
   * Code 0, sent only if none is queued, so bursts of calls merge into one message.
   */
  public void sendFrameMessage(int arg)
  {
    Handler handler = this.conn.getHandler();
    if ((handler != null) && (!handler.hasMessages(0)))
    {
      Message message = Message.obtain();
      message.what = 0;
      message.arg1 = arg;
      handler.sendMessage(message);
    }
  }

  public void sendMouseMove(int mouseEvent, float x, float y)
  {
    sendMouseEvent(4096, mouseEvent, x, y);
  }

  /**
   * Code 1 with the same merging; a later call does not push back the delay of a queued one.
   */
  public void sendDelayedFrameMessage(int delayMillis, int arg)
  {
    Handler handler = this.conn.getHandler();
    if ((handler == null) || (handler.hasMessages(1)))
      return;
    Message message = Message.obtain();
    message.what = 1;
    message.arg1 = arg;
    handler.sendMessageDelayed(message, delayMillis);
  }

  /**
   * The low byte of mouseevt picks the case. 0 adds the down bit to the caller's flags and 1 keeps
   * them. 2 replaces them and drops moves within 50 ms of the last sent move; only moves update
   * that time. Any other value sends flags 0. Coordinates become bitmap pixels truncated to int.
   */
  public void sendMouseEvent(int flags, int mouseevt, float viewX, float viewY)
  {
    switch (mouseevt & 0xff) {
        case 0:
            flags |= 0x00008000; //PTR_FLAGS_DOWN
            break;

        case 1:
            //按鍵彈起事件
            break;

        case 2:
            //移動事件，限制發送頻率
            if ((System.currentTimeMillis() - lastSendTime) < 50) {
                return ;
            }
            lastSendTime = System.currentTimeMillis();
            flags = 0x0800;
            break;
        default:
            flags = 0;
            break;
    }

        // Unlike moveCursor, this reads conn.cursor without a null check.
        if (cursorMode != 0) {
            //如果是鼠標模式,取游標數據
            viewX = conn.cursor.x;
            viewY = conn.cursor.y;
        }

        float x =  toRemoteX(viewX);

        float y =  toRemoteY(viewY);

        sendInputMessage(0x8001, flags,(int) x, (int)y);
  }

  /**
   * The second parameter is always sent as 0.
   */
  public void sendInputEvent(int type, int flags, int param1)
  {
    sendInputMessage(type, flags, param1, 0);
  }

  public void sendAppOption(int command, long windowHandle)
  {
    //检测连接对象是否包含可读写通道，如果包含，将窗口标识存入Bundle并通过该通道发送指令
    if  (conn.comWriteVChannel== null) {
        Log.error(logTag, "sendAppOptMsg comWriteVChannel is null.");
        return;
    }

    Bundle args = new Bundle();
    // The long handle is cast to int, so only its low 32 bits are sent.
    args.putInt("hWnd",(int)windowHandle);
    conn.comWriteVChannel.dispatchCommand(command, args);
  }

  /**
   * rctype 2 or 3 uses command 61440 and everything else 61553. A missing key reads as 0, so it
   * takes 61553.
   */
  public void sendRemoteControl(Bundle bundle)
  {
    if (this.conn.comWriteVChannel == null)
    {
      Log.debug(this.logTag, "comWriteVChannel is null");
      return;
    }
    int rcType = bundle.getInt("rctype");
    if ((rcType == 2) || (rcType == 3)) {
      this.conn.comWriteVChannel.dispatchCommand(61440, bundle);
      return;
    }
    this.conn.comWriteVChannel.dispatchCommand(61553, bundle);
  }

  public void setListener(RdpViewListener listener)
  {
    this.listener = listener;
  }

  /**
   * Like the other listener calls, this needs setListener first.
   */
  public void notifyListener(boolean changed, int x, int y)
  {
    this.listener.onScrollChanged(changed, x, y);
  }

  public float toRemoteY(float viewY)
  {
    return this.panY + viewY / this.scale;
  }

  /**
   * Applies the constructor's scale rule again with the current toolbar height and saved screen
   * size, and returns to the top-left. It marks nothing dirty, so the change shows on the next
   * invalidation.
   */
  public void resetView()
  {
    loadScreenSize();

    this.minScale = computeFitScale();
    this.scale = computeFillScale();
    if ((this.scale < this.minScale) || (this.conn.options.autoResolution))
      this.scale = this.minScale;
    this.panX = 0;
    this.panY = 0;
    this.zoomer.restoreState(true, this.panX, this.panY, this.scale);
  }

  public void onDrag(float dx, float dy)
  {
    if (this.cursorMode != 0)
    {
      moveCursor(dx, dy);
      return;
    }
    dragViewport(dx, dy);
  }

  /**
   * factor is relative to the zoomer's final scale, so pinch steps add up during an animation.
   * Past minScale or maxScale and moving further out, the step is damped. Example: minScale 1,
   * start 0.5, factor 0.5 gives (1/0.5)^3 = 8 and 0.5*(0.5+0.5*0.875) = 0.469 instead of 0.25.
   */
  public void zoomAt(float factor, float focusX, float focusY)
{
    float startScale = zoomer.getFinalScale();
    float newScale;
    //超出缩放范围时产生阻尼
    if (startScale < minScale && (factor < 1.0F))
    {
      newScale = (float) ((double) startScale * ((double) factor + (double) (1.0F - factor) * (1.0D - 1.0D / Math.pow(minScale / startScale, 3.0D))));
    }
    else
    {
      if (startScale > maxScale && factor > 1.0F) {
        newScale = (float) ((double) startScale * ((double) factor - (double) (factor - 1.0F) * (1.0D - 1.0D / Math.pow(startScale / maxScale, 3.0D))));
      } else {
            newScale = factor * startScale;
      }

    }

      //动画未结束时直接修改最终缩放值
      if (!zoomer.isFinished()) {
        zoomer.setFinalScale(newScale);
      } else {
          //设置当前缩放的基点
          pivotX = focusX;
          pivotY = focusY;
          float startX = zoomer.getFinalX();
          float startY = zoomer.getFinalY();
          //保持缩放基点位置不变时的目标偏移
          float targetX = focusX / startScale + startX - focusX / newScale;
          float targetY = focusY / startScale + startY - focusY / newScale;
          zoomer.startScaleAndTranslate(startX, targetX, startY, targetY, startScale, newScale, focusX, focusY, null);
     }

      this.postInvalidate();
      return;

}

  public void sendWheelAtCursor(int scrollCount)
  {
    float x = this.lastTouchX;
    float y = this.lastTouchY;
    if (this.cursorMode != 0)
    {
      CursorInfo cursor = this.conn.cursor;
      x = cursor.x;
      y = cursor.y;
    }
    sendWheel(scrollCount, x, y);
  }

  /**
   * A negative scrollCount chooses one flag value, and zero or positive the other. Each wheel step
   * is sent twice, first with the 0x8000 bit and then without it.
   */
  public void sendWheel(int scrollCount, float viewX, float viewY)
  {
    float x =  toRemoteX(viewX);
    float y =  toRemoteY(viewY);
    int flags = 959;
    if (scrollCount < 0) {
      flags = 576;
    }

    sendInputMessage(0x8001, flags | 0x8000, (int) x, (int)y);
    sendInputMessage(0x8001, flags, (int) x, (int)y);
  }

  /**
   * Code 5. Unlike the other requests, a queued message is replaced, so the latest x and y win.
   */
  public void requestRedraw(int x, int y)
  {
    Message message = Message.obtain();
    message.what = 5;
    message.arg1 = x;
    message.arg2 = y;
    Handler handler = this.conn.getHandler();
    if (handler == null)
      return;
    if (handler.hasMessages(5))
      handler.removeMessages(5);
    handler.sendMessage(message);
  }

  public float toViewX(int x) {
	  return (x - panX) * scale;
  }

  /**
   * Code 3, merged with any one already queued.
   */
  public void requestSync()
  {
    Handler handler = this.conn.getHandler();
    if ((handler != null) && (!handler.hasMessages(3)))
      handler.sendEmptyMessage(3);
  }

  /**
   * No fling starts while the pan is past a bound. Velocity is negated because the content follows
   * the finger, halved, turned into bitmap pixels and kept within [0, max].
   */
  public void inertiaPan(float velocityX, float velocityY)
  {
    float currX = this.zoomer.getCurrX();
    float currY = this.zoomer.getCurrY();
    float maxX = getMaxPanX();
    float maxY = getMaxPanY();
    if ((currX < 0.0F) || (currX > maxX) || (currY < 0.0F) || (currY > maxY))
      return;
    float flingX = -velocityX / this.scale / 2.0F;
    float flingY = -velocityY / this.scale / 2.0F;
    this.zoomer.startFling(currX, currY, flingX, flingY, 0.0F, maxX, 0.0F, maxY);
    postInvalidate();
  }

  //按方向发送滚动事件，方向为0时不发送
  public void sendClick(int  direction, float viewX, float viewY) {
    float x, y;
    int flags;

    // Coordinates are computed even when direction is 0 and nothing is sent.
    x = toRemoteX(viewX);
    y = toRemoteY(viewY);

    if (direction < 0)
     {
       flags = 1656;
     }else {
         if (direction > 0) {
             flags = 1912;
        } else {
            return;
        }
     }

    sendInputMessage(0x8001, flags, (int) x, (int)y);
        return;
  }

  @SuppressWarnings("deprecation")
public float toViewY(int y) {
	  return (y - panY) * scale;
  }

  /**
   * quit waits for the render thread to end, so this blocks until any frame in progress finishes.
   * The nulled renderer makes later start and stop calls do nothing. Code 6 then goes to the
   * connection once.
   */
  public void close()
  {
    Handler handler;
    Log.debug(this.logTag, "rdpView close rdp.");
    if (this.renderer != null)
    {
      this.renderer.quit();
      this.renderer = null;
    }
    handler = this.conn.getHandler();
    if ((handler == null) || (handler.hasMessages(6)))
      return;
    handler.sendEmptyMessage(6);
  }

  /**
   * When the view is hidden, setVisibility starts the rendering itself; when already visible it is
   * started directly. Code 8 is then sent once.
   */
  public void show()
  {
    if (getVisibility() == View.VISIBLE)
      startRender();
    else
      setVisibility(View.VISIBLE);
    Handler handler = this.conn.getHandler();
    if ((handler != null) && (!handler.hasMessages(8)))
      handler.sendEmptyMessage(8);
  }

  public void setCursorMode(int cursorMode)
  {
    this.cursorMode = cursorMode;
  }

  /**
   * Rendering stops before code 9 goes to the connection.
   */
  public void pause()
  {
    stopRender();
    Handler handler = this.conn.getHandler();
    if ((handler == null) || (handler.hasMessages(9)))
      return;
    handler.sendEmptyMessage(9);
  }

  public void zoomIn()
  {
    this.listener.onZoomIn();
  }

  public void zoomOut()
  {
    this.listener.onZoomOut();
  }

  public void resetZoom()
  {
    this.listener.onResetZoom();
  }

  /**
   * First commits the zoomer's current pan and scale. Then it clamps the scale to [minScale,
   * maxScale] around the pivot and animates for 280 ms to the bounded pan if anything changed.
   * Example: minScale 1, scale 0.8, pivotX 200, panX 0 gives sceneX 250, and at scale 1 futureX is
   * 50.
   */
  public void fling()
  {
    //获取当前更新过的xy偏移,以及缩放比例
    this.panX = zoomer.getCurrX();
    this.panY =  zoomer.getCurrY();
    this.scale =  zoomer.getCurrScale();

    //根据新的缩放比例和位置恢复Zoomer的状态
    zoomer.restoreState(true, this.panX, this.panY, this.scale);

    //缩放基点在位图上的坐标
    float  sceneX = panX + pivotX / scale;
    float  sceneY = panY + pivotY / scale;

    //将缩放比例限制在最小和最大缩放值之间
    float futureScale =  scale;
    if (futureScale <minScale) {
        futureScale = minScale;

    } else if (futureScale >maxScale) {
        futureScale = maxScale;
    }

    //以新的缩放比例保持缩放基点位置不变时的偏移
    float  futureX = sceneX - pivotX / futureScale;
    float futureY = sceneY - pivotY / futureScale;

    float boundedX = futureX;
    if (boundedX < 0.0F) { boundedX = 0.0F; }
    else
    {
        float  maxPanX = getMaxPanX();
        if(boundedX > maxPanX) {
            boundedX = maxPanX;
        }
    }

    float boundedY = futureY;
    if (boundedY < -lastScrollX / scale) {
    boundedY = -lastScrollX / scale;
} else {
        float  maxPanY = getMaxPanY();
        if (boundedY > maxPanY) {
            boundedY = maxPanY;
        }
    }

    //位置或缩放比例有变化时，以动画过渡到修正后的状态
    if ((boundedX != panX) || (boundedY != panY) || (futureScale != scale))
    {
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
            zoomer.startScrollAndScale(
                  panX, futureX, boundedX, panY, futureY, boundedY,
                  scale, futureScale, pivotX, pivotY, interpolator, 280);
        postInvalidate();
        return;
    }

  }

  /* 动画进行中时以Zoomer的当前偏移和缩放系数更新panX、panY和scale，
   * 并以这些系数生成位图的变换矩阵
   */
  public Matrix getDrawMatrix()
  {
    if (this.zoomer.computeScrollOffset())
    {
      //更新各种实际缩放比例
      this.panX = this.zoomer.getCurrX();
      this.panY = this.zoomer.getCurrY();
      this.scale = this.zoomer.getCurrScale();
    }
    // Translating first and then scaling gives view = (bitmap - pan) * scale, the same mapping as
    // toViewX.
    this.matrix.setTranslate(-this.panX, -this.panY);

    this.matrix.postScale(this.scale, this.scale);
    return this.matrix;
  }

  public float getViewWidth()
  {
    return getRemoteWidth();
  }

  public float getVisibleHeight()
  {
    float height = getRemoteHeight();
    // For rcType 2 or 5, 22 bitmap pixels at the current scale are taken off.
    if ((this.conn.options.rcType == 2) || (this.conn.options.rcType == 5))
      height -= 22.0F * this.scale;
    return height;
  }

  public RdpConn getConn()
  {
    return this.conn;
  }

  public float getScale()
  {
    return this.scale;
  }

  /**
   * CLEAR mode wipes the area to transparent before the bitmap is drawn through the matrix. While
   * an animation runs, each frame marks the view dirty again so the render thread draws the next
   * one. Exceptions during drawing are swallowed.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    try
    {
      canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
      Matrix drawMatrix = getDrawMatrix();
      if (this.conn.getBitmap() == null)
        return;
      canvas.drawBitmap(this.conn.getBitmap(), drawMatrix, this.paint);
      if (!this.zoomer.isFinished())
        postInvalidate();
      return;
    }
    catch (Exception e) {}
  }


  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    return this.gestureHandler.onTouchEvent(event);
  }

  public float getLastTouchY()
  {
    return this.lastTouchY;
  }

  /**
   * Only holds the flag; render checks the surface's validity directly.
   */
  private SurfaceState surfaceState;

  /**
   * Shared by the UI thread through postInvalidate and the render thread through render, and
   * guarded by its own monitor.
   */
  private Rect dirtyRect;

  /**
   * The view is made visible before startRender, which checks visibility, and rendering stops
   * before the view is hidden.
   */
  @Override
  public void setVisibility(int visibility) {
    if(visibility == View.VISIBLE) {
      super.setVisibility(visibility);
      startRender();
    } else {
      stopRender();
      super.setVisibility(visibility);
    }
  }

  /**
   * Does not call super: it only widens dirtyRect to the whole view, and the render thread draws
   * it within about 30 ms.
   */
  @Override
  public void postInvalidate() {
    synchronized (dirtyRect) {
          dirtyRect.union(0, 0, getWidth(), getHeight());
    }
  }

  @Override
  public void postInvalidate(int left, int top, int right, int bottom) {
    synchronized (dirtyRect) {
        dirtyRect.union(left, top, right, bottom);
    }
  }

  public int getCursorMode() {
    return cursorMode;
  }

}
