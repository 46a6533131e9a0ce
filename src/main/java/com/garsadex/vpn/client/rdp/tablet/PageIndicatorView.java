/*
 * Draws a row of page dots, one per page, where the current page uses a distinct icon.
 * setCurrentPage jumps to a page without animation, while moveToPage animates the change: the old
 * dot shrinks and then reverts to the plain icon, and the new dot takes the current icon and grows
 * back to full size. currentPage is the state both methods read and update.
 */
package com.garsadex.vpn.client.rdp.tablet;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garsadex.vpn.rdp.util.DensityUtil;

public class PageIndicatorView extends LinearLayout {
	private int 	currentPage	= 0;
	
	public 	PageIndicatorView(Context context, int pageCount)
	{
		this(context, pageCount, 0);
	}
	
	public 	PageIndicatorView(Context context, int pageCount, int initialPage) {
		super(context);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		// Each dot sits in a square cell of 15 dp doubled, i.e. 30 dp per side, converted to
		// pixels for the screen density.
		int dimension = DensityUtil.dpToPx(context, 15) * 2;
		for (int i = 0; i < pageCount; ++i)
		{
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageResource(i == initialPage ? R.drawable.ic_goto_current_page_icon : R.drawable.round_background);
			
			// The icon is centred inside its own RelativeLayout cell; setCurrentPage and
			// moveToPage rely on that wrapper holding the ImageView as its first child.
			RelativeLayout outerView = new RelativeLayout(context);
			RelativeLayout.LayoutParams 	outerLp	= 
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			outerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			outerView.addView(imageView, outerLp);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dimension , dimension);
			lp.gravity = Gravity.CENTER;
			this.addView(outerView, lp);
		}
	}
	
	private void animateShrink(final ImageView imageView, final ImageView nextImageView)
	{
		// Scales from full size to 8/13 (about 0.62) about the view's centre over 500 ms; without
		// fill-after the view returns to full size when the plain icon is set at the end.
		ScaleAnimation animation = new ScaleAnimation(1.0f, 8.0f / 13.0f, 1.0f, 8.0f / 13.0f, 
										Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(500);
		animation.setFillAfter(false);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				imageView.clearAnimation();
				imageView.setImageResource(R.drawable.round_background);
			}
		});
		imageView.startAnimation(animation);	
	}
	
	private void animateGrow(final ImageView imageView, final ImageView nextImageView)
	{
		// The mirror of animateShrink: the new current dot starts at 8/13 size and grows to full
		// size, with its icon swapped before the animation starts so it is visible while growing.
		ScaleAnimation animation = new ScaleAnimation(8.0f / 13.0f, 1.0f, 8.0f / 13.0f, 1.0f, 
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		animation.setDuration(500);
		animation.setFillAfter(false);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				nextImageView.clearAnimation();
			}
		});
		
		nextImageView.setImageResource(R.drawable.ic_goto_current_page_icon);
		nextImageView.startAnimation(animation);	
	}
	
	public void setCurrentPage(int page)
	{
		// A page outside 0 to childCount-1 stores 0 as the current page.
		currentPage = 0;
		if (page >= 0 && page < this.getChildCount())
			currentPage = page;
		
		for (int i = 0; i < this.getChildCount(); i++)
		{
			RelativeLayout layout = (RelativeLayout) this.getChildAt(i);
			ImageView imageView = (ImageView)layout.getChildAt(0);
			imageView.clearAnimation();
			imageView.setImageResource(i == page ? R.drawable.ic_goto_current_page_icon : R.drawable.round_background);
		}
	}
	
	public void moveToPage(int page)
	{
		// Out-of-range pages and the page already current are ignored, so no animation runs; e.g.
		// moveToPage(5) on a five-dot view does nothing.
		if (page < 0 || page >= this.getChildCount() || currentPage == page)
			return;
		
		RelativeLayout imageViewLayout 	= (RelativeLayout) this.getChildAt(currentPage);
		RelativeLayout nextImageViewLayout 	= (RelativeLayout) this.getChildAt(page);

		ImageView 		imageView			= (ImageView)imageViewLayout.getChildAt(0);
		ImageView 		nextImageView		= (ImageView)nextImageViewLayout.getChildAt(0);
		
		// Both animations start together, so the old dot shrinks while the new one grows over the
		// same 500 ms.
		this.animateShrink(imageView, nextImageView);
		this.animateGrow(imageView, nextImageView);
		currentPage = page;
	}
}
