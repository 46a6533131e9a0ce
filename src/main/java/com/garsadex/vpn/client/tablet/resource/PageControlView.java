/*
 * Row of page indicator images tied to a ScrollLayout, with one ImageView per child screen and the
 * current screen drawn focused. bindScrollViewGroup stores the layout, takes its child count as
 * mCount and draws the row, then redraws whenever the layout reports a screen change. Tapping an
 * indicator scrolls the layout to that screen and redraws from the layout's current screen.
 * bindScrollViewGroup must run before any tap, because the click listener reads mScrollViewGroup.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.R;

public class PageControlView extends LinearLayout
{

    private String TAG = this.getClass().getSimpleName();
    
    private Context mContext;
    
    private int mCount;

    ScrollLayout mScrollViewGroup;
    
    public View.OnClickListener nextListener = new View.OnClickListener()
                                             {
                                                 
                                                 public void onClick(View v)
                                                 {
                                                     // Each indicator's tag is its index, set in
                                                     // generatePageControl, so a tap maps straight to a
                                                     // screen number. Indices outside the layout's
                                                     // current child count are ignored.
                                                     int pos = (Integer)(v.getTag());
                                                     
                                                     if (pos < 0 || pos >= mScrollViewGroup.getChildCount())
                                                     {
                                                         return;
                                                     }
                                                     mScrollViewGroup.startMoveToScreen(pos);
                                                     // Redraws from the screen the layout reports right
                                                     // after startMoveToScreen, not from pos.
                                                     generatePageControl(mScrollViewGroup.getmCurScreen());
                                                 }
                                             };
    
    public PageControlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }
    
    final void generatePageControl(int currentPage)
    {
        Log.noOp();

        // With zero or one page no indicators are drawn and any existing ones are left in place.
        // For example, a layout with one child shows nothing after binding.
        if (mCount <= 1)
        {
            return;
        }
        // Only values above mCount are rejected. currentPage equal to mCount, or a negative value,
        // still draws the row with every indicator unfocused: for example, mCount 3 and
        // currentPage 3 give three unfocused dots.
        if (currentPage > mCount)
        {
            Log.noOp();
            return;
        }
        
        // The row is rebuilt from scratch each time, so the old indicators, with their tags and
        // listeners, are discarded.
        this.removeAllViews();
        Log.noOp();
        for (int i = 0; i < mCount; i++)
        {
            ImageView imageView = new ImageView(mContext);
            imageView.setTag(i);
            imageView.setOnClickListener(nextListener);
            // The focused indicator also gets a dark background. Both kinds use wrap-content size
            // with 7-pixel side margins.
            if (currentPage == i)
            {
                imageView.setImageResource(R.drawable.page_indicator_focused);
                imageView.setBackgroundResource(android.R.color.background_dark);
                imageView.setVisibility(View.VISIBLE);
                LayoutParams params = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(7, 0, 7, 0);
                imageView.setLayoutParams(params);
            }
            else
            {
                imageView.setImageResource(R.drawable.page_indicator_unfocused);
                imageView.setVisibility(View.VISIBLE);
                LayoutParams params = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(7, 0, 7, 0);
               
                imageView.setLayoutParams(params);
            }
            this.addView(imageView);
        }
    }

    public void bindScrollViewGroup(ScrollLayout scrollViewGroup)
    {
        Log.noOp();
        
        mScrollViewGroup = scrollViewGroup;
        // mCount is captured once here, so children added to the layout later are not counted
        // until the layout is bound again.
        mCount =  mScrollViewGroup.getChildCount();
        generatePageControl(scrollViewGroup.getmCurScreen());
        scrollViewGroup.setOnScreenChangeListener(new ScrollLayout.OnScreenChangeListener()
        {
            
            public void onScreenChange(int currentScreen)
            {
                generatePageControl(currentScreen);
            }

        });
    }
}
