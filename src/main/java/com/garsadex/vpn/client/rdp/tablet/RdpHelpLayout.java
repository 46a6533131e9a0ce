/*
 * Builds the help overlay: a page of help images with a title, previous and next buttons, and a
 * PageIndicatorView showing one dot per image. reset returns it to the first page, and the overlay
 * consumes every touch that reaches its root.
 */
package com.garsadex.vpn.client.rdp.tablet;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RdpHelpLayout implements View.OnTouchListener
{
	/**
	 * The order here is the page order, and its length sets how many dots the indicator shows.
	 */
	final int []imageResIds = {R.drawable.help_image1, R.drawable.help_image2, R.drawable.help_image3,
			R.drawable.help_image4, R.drawable.help_image5};
	Context context = null;
	PageIndicatorView indicator = null;

	private LinearLayout rootLayout = null;
	ImageView imageView = null;
	ImageView previousButton = null;
	ImageView nextButton = null;
	TextView titleView = null;
	int currentPage = 0;

	public RdpHelpLayout(Context context)
	{
		this.context = context;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LinearLayout)inflater.inflate(R.layout.rdp_help, null);
		rootLayout.setOnTouchListener(this);

		indicator = new PageIndicatorView(context, imageResIds.length);
		RelativeLayout indicatorContainer = (RelativeLayout)rootLayout.findViewById(R.id.indicator_container);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		indicatorContainer.addView(indicator, params);

		titleView = (TextView)rootLayout.findViewById(R.id.help_title);
		imageView =	(ImageView)rootLayout.findViewById(R.id.help_image);
		previousButton = (ImageView)rootLayout.findViewById(R.id.help_previous);
		nextButton = (ImageView)rootLayout.findViewById(R.id.help_next);

		// The first page has no previous page, so its button starts hidden.
		previousButton.setVisibility(View.INVISIBLE);
		previousButton.setOnClickListener(new HelpPreviousListener(this));
		nextButton.setOnClickListener(new HelpNextListener(this));
	}

	public View getView()
	{
		return rootLayout;
	}

	/**
	 * Returns to page 0: the first dot is marked, the title and first image are shown and the
	 * previous button is hidden.
	 */
	public void reset()
	{
		currentPage = 0;
		indicator.setCurrentPage(currentPage);
		titleView.setVisibility(View.VISIBLE);
		previousButton.setVisibility(View.INVISIBLE);
		imageView.setBackgroundResource(imageResIds[currentPage]);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning true consumes the event, so touches on the overlay do not fall through to
		// views beneath it.
		return true;
	}
}
