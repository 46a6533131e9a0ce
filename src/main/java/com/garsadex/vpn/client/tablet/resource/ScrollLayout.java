/*
 * ViewGroup that lays its children side by side as full-width pages and scrolls horizontally
 * between them. onMeasure gives every child the parent's own measure specs, records the page count
 * and jumps the scroll to the current page, and onLayout places visible children left to right.
 * Page changes go through snapToScreen, which starts a Scroller animation that computeScroll
 * advances frame by frame. The startMove methods and generatePageControl call the
 * OnScreenChangeListener before anything else, so a listener must be set first.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 自动支持屏幕翻页效果
 */
public class ScrollLayout extends ViewGroup {

    private OnScreenChangeListener onScreenChangeListener;

    private Context mContext;
    private Scroller mScroller;

    /**
     * Zero-based index of the page in view. snapToScreen changes it only when it actually starts a
     * scroll.
     */
    private int mCurScreen;
    private int mDefaultScreen = 0;
    /**
     * Child count recorded in onMeasure. The startMove bounds checks read it, so it is 0 until the
     * first measure pass.
     */
    private int mPageAll;


    public ScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.mContext = context;
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mCurScreen = mDefaultScreen;
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset is true while the animation runs. Each frame scrolls to the
        // interpolated position, and postInvalidate asks for the next frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * Reports mCurScreen - 1 to the listener and does not scroll.
     */
    public void generatePageControl(){
        onScreenChangeListener.onScreenChange(mCurScreen - 1);
    }

    public int getCurScreen() {
        return mCurScreen;
    }

    public int getmCurScreen() {
        return mCurScreen;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children sit at top 0 with their measured sizes, one after another. GONE children take
        // no width, so the pages after them move left.
        int childLeft = 0;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
                final int childWidth = childView.getMeasuredWidth();
                childView.layout(childLeft, 0, childLeft + childWidth,
                        childView.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // The count includes GONE children, although onLayout skips them.
        mPageAll=getChildCount();

        final int count = mPageAll;
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Keeps the current page in view after a remeasure: page 2 at width 800 puts scrollX at
        // 1600.
        scrollTo(mCurScreen * width, 0);
    }

    public void setOnScreenChangeListener(OnScreenChangeListener onScreenChangeListener) {
        this.onScreenChangeListener = onScreenChangeListener;
    }

    public void snapToScreen(int whichScreen) {
        // Clamp to existing pages: with 3 children, 5 becomes 2 and -1 becomes 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        // Already at the target offset means no animation, no invalidate and no change to
        // mCurScreen.
        if (getScrollX() != (whichScreen * getWidth())) {

            // The duration in milliseconds equals the distance in pixels: from page 0 to page 1 at
            // width 800, delta is 800, so the scroll lasts 800 ms.
            final int delta = whichScreen * getWidth() - getScrollX();
            mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)

                    * 1);
            mCurScreen = whichScreen;
            invalidate();
        }
    }

    public void startMoveNext(View v) {
        // Nothing happens on the last page, and the listener is not called.
        if(mCurScreen>=mPageAll-1)return;

        onScreenChangeListener.onScreenChange(mCurScreen+1);

        snapToScreen(mCurScreen + 1);
    }

    public void startMovePre(View v) {
        if(mCurScreen<=0)return;

        onScreenChangeListener.onScreenChange(mCurScreen-1);
        snapToScreen(mCurScreen - 1);

    }

    /**
     * The early return happens only when the current page is 0 and which is out of range. In other
     * cases the listener gets which as given, and snapToScreen clamps it for the scroll.
     */
    public void startMoveToScreen(int which) {
        if(mCurScreen<=0 && (which<0 || which>=mPageAll ) )return;
        onScreenChangeListener.onScreenChange(which);
        snapToScreen(which);

    }

    /**
     * Receives the target page index before the scroll toward it begins.
     */
    public interface OnScreenChangeListener{
        public void onScreenChange(int currentIndex);
    }

}
