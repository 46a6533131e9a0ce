/*
 * Builds the tablet RDP toolbar and routes its clicks to the RdpViewActivity that owns it. Every
 * button has a primary id and a secondary id at the same position in two parallel arrays;
 * indexOfButton maps either id to that position, which indexes both the primary image buttons and
 * the secondary layouts. A click flips the button's icon, briefly flashes a highlight on its
 * layout, calls the matching activity action and may show a toast, while setButtonState changes
 * icons without running any action.
 */
package com.garsadex.vpn.client.rdp.tablet;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.util.view.KtExtImageButton;

public class RdpViewWinToolBar implements View.OnClickListener
{
	private static final String		TAG				= RdpViewWinToolBar.class
														.getSimpleName();
	/**
	 * Alpha range for the highlight flash: index 0 is the dim end, index 1 fully opaque.
	 */
	private static final float[]	ALPHA_VALUES	= { 0.3f, 1.0f };

	/**
	 * Each id's position is shared with secondaryButtonIds and with hard-coded indexes elsewhere:
	 * 1 is mouse, 2 multi-finger, 4 toolbar, 6 program list; reordering either array breaks those.
	 */
	private int[]					primaryButtonIds	= {
			R.id.ktIbDisconnect_RdpActivity_Tablet,
			R.id.ktIbMouse_RdpActivity_Tablet,
			R.id.ktIbMultiFinger_RdpActivity_Tablet,
			R.id.ktIbScrSync_RdpActivity_Tablet,
			R.id.ktIbToolbar_RdpActivity_Tablet,
			R.id.ktIbFloatingButton_RdpActivity_Tablet,
			R.id.ktIbProgramList_RdpView_Tablet,
			R.id.ktIbScrOrientation_RdpActivity_Tablet,
			R.id.ktIbHelp_RdpActivity_Tablet,							};

	private int[]					secondaryButtonIds	= {
			R.id.ktIbDisconnect_RdpActivity_Tablet_Sub,
			R.id.ktIbMouse_RdpActivity_Tablet_Sub,
			R.id.ktIbMultiFinger_RdpActivity_Tablet_Sub,
			R.id.ktIbScrSync_RdpActivity_Tablet_Sub,
			R.id.ktIbToolbar_RdpActivity_Tablet_Sub,
			R.id.ktIbFloatingButton_RdpActivity_Tablet_Sub,
			R.id.ktIbProgramList_RdpView_Tablet_Sub,
			R.id.ktIbScrOrientation_RdpActivity_Tablet_Sub,
			R.id.ktIbHelp_RdpActivity_Tablet_Sub,							};

	private Context 				context				= null;
	private KtExtImageButton[]		buttons				= null;
	private RelativeLayout[]		buttonLayouts		= null;
	private RelativeLayout			toolBarView			= null;
	ImageView						highlightView		= null;
	private Button					sessionCountButton	= null;
	private Toast					toast				= null;

	public RdpViewWinToolBar(Context context)
	{
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		toolBarView = (RelativeLayout) inflater.inflate(
				R.layout.rdp_window_toolbar, null);

		// Every primary id must exist in the inflated layout as a KtExtImageButton, otherwise the
		// cast or setOnClickListener fails during construction.
		buttons = new KtExtImageButton[primaryButtonIds.length];
		for (int i = 0; i < primaryButtonIds.length; i++)
		{
			buttons[i] = (KtExtImageButton) toolBarView
					.findViewById(primaryButtonIds[i]);
			buttons[i].setOnClickListener(this);
		}

		sessionCountButton = (Button) toolBarView
				.findViewById(R.id.session_count);
		sessionCountButton.setOnClickListener(this);
		// The count is shown as text; refreshInfo rewrites it from the session manager.
		sessionCountButton.setText(""
				+ RdpSessionManager.getInstance().countSessions());

		// The secondary ids resolve to RelativeLayouts, which receive clicks, host the highlight
		// and are what setGroupVisible hides.
		buttonLayouts = new RelativeLayout[secondaryButtonIds.length];
		for (int i = 0; i < buttonLayouts.length; i++)
		{
			buttonLayouts[i] = (RelativeLayout) toolBarView
					.findViewById(secondaryButtonIds[i]);
			buttonLayouts[i].setOnClickListener(this);
		}

		// One highlight view is shared by all buttons, so at most one highlight can be attached at
		// a time.
		this.highlightView = new ImageView(context);
		this.highlightView.setImageResource(R.drawable.circled_background);
	}

	/**
	 * Returns the icon for a button id in its selected or unselected state, or -1 for an id not
	 * listed, which makes callers skip the update; both ids of a pair give the same icons.
	 */
	private int resolveIconRes(KtExtImageButton button, boolean select)
	{
		int imageResId = -1;
		switch (button.getId())
		{
			case R.id.ktIbHelp_RdpActivity_Tablet:
			case R.id.ktIbHelp_RdpActivity_Tablet_Sub:
			{
				imageResId = select ? 2131099946 : R.drawable.ic_help;
				break;
			}

			case R.id.ktIbDisconnect_RdpActivity_Tablet:
			case R.id.ktIbDisconnect_RdpActivity_Tablet_Sub:
			{
				imageResId = select ? 2131099948 : R.drawable.ic_disconnect;
				break;
			}

			case R.id.ktIbScrOrientation_RdpActivity_Tablet:
			case R.id.ktIbScrOrientation_RdpActivity_Tablet_Sub:
			{
				imageResId = select ? 2131099952 : R.drawable.ic_screen_rotation;
				break;
			}

			case R.id.ktIbProgramList_RdpView_Tablet:
			case R.id.ktIbProgramList_RdpView_Tablet_Sub:
			{
				imageResId = select ? 2131099937 : R.drawable.ic_program_list;
				break;
			}

			case R.id.ktIbFloatingButton_RdpActivity_Tablet:
			case R.id.ktIbFloatingButton_RdpActivity_Tablet_Sub:
			{
				imageResId = select ? 2131099954 : R.drawable.ic_navigation_buttons;
				break;
			}

			case R.id.ktIbToolbar_RdpActivity_Tablet:
			case R.id.ktIbToolbar_RdpActivity_Tablet_Sub:
			{
				imageResId = select ? R.drawable.ic_onekey_disassemble : R.drawable.ic_onekey_assemble;
				break;
			}

			case R.id.ktIbScrSync_RdpActivity_Tablet:
			case R.id.ktIbScrSync_RdpActivity_Tablet_Sub:
			{
				imageResId = select ? 2131099950 : R.drawable.ic_screen_sync;
				break;
			}

			case R.id.ktIbMultiFinger_RdpActivity_Tablet:
			case R.id.ktIbMultiFinger_RdpActivity_Tablet_Sub:
			{
				imageResId = select ? 2131099942 : R.drawable.ic_right_click;
				break;
			}

			case R.id.ktIbMouse_RdpActivity_Tablet:
			case R.id.ktIbMouse_RdpActivity_Tablet_Sub:
			{
				imageResId = select ? 2131099940 : R.drawable.ic_left_click;
				break;
			}

			default:
				break;
		}

		return imageResId;
	}

	private void animateHighlight(final boolean show, final RelativeLayout layout)
	{
		Animation animation;
		long duration;
		if (show)
		{
			// A view can have only one parent, so while the highlight is still attached this
			// request is dropped and the running flash finishes.
			if (this.highlightView.getParent() != null)
				return;

			// The highlight is a square as tall as the layout, centred in it.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					layout.getHeight(), layout.getHeight());
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(this.highlightView, params);

			// Fading in takes 150 ms and the following fade-out 350 ms, so a flash lasts about
			// half a second.
			animation = new AlphaAnimation(ALPHA_VALUES[0], ALPHA_VALUES[1]);
			duration = 150;
		}
		else
		{
			animation = new AlphaAnimation(ALPHA_VALUES[1], ALPHA_VALUES[0]);
			duration = 350;
		}

		animation.setDuration(duration);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// fade in first, then fade out and remove the highlight
				if (show)
					animateHighlight(false, layout);
				else
					layout.removeView(highlightView);
			}
		});
		highlightView.startAnimation(animation);
	}

	private int indexOfButton(int id)
	{
		// The session count button acts as the program list button, so both share index 6.
		if (id == R.id.session_count)
			id = R.id.ktIbProgramList_RdpView_Tablet;

		for (int i = 0; i < primaryButtonIds.length; i++)
		{
			if (primaryButtonIds[i] == id)
				return i;
		}

		// A secondary id returns the same index as its primary partner; -1 means the id is not
		// part of the toolbar.
		for (int i = 0; i < secondaryButtonIds.length; i++)
		{
			if (secondaryButtonIds[i] == id)
				return i;
		}

		return -1;
	}

	public View getView()
	{
		return toolBarView;
	}

	/**
	 * Changes icons only: unlike onClick it calls no activity method and shows no toast.
	 */
	public void setButtonState(int id, boolean isSelect)
	{
		int index = indexOfButton(id);
		if (index == -1)
			return;

		KtExtImageButton button = buttons[index];

		int imageResId = resolveIconRes(button, isSelect);
		if (imageResId == -1)
			return;

		button.setSelectedImage(isSelect, imageResId);

		// Screen sync also sets the toolbar button at index 4 to the same state, and selecting one
		// of the mouse and multi-finger buttons clears the other's icon.
		if (id == R.id.ktIbScrSync_RdpActivity_Tablet
		        || id == R.id.ktIbScrSync_RdpActivity_Tablet_Sub)
		{
			if (isSelect)
			{
				buttons[4].setSelectedImage(true, R.drawable.ic_onekey_disassemble);
			}
			else
			{
				buttons[4].setSelectedImage(false, R.drawable.ic_onekey_assemble);
			}
		}
		else if ((id == R.id.ktIbMultiFinger_RdpActivity_Tablet || id == R.id.ktIbMultiFinger_RdpActivity_Tablet_Sub) && isSelect)
			buttons[1].setSelectedImage(false, R.drawable.ic_left_click);
		else if ((id == R.id.ktIbMouse_RdpActivity_Tablet || id == R.id.ktIbMouse_RdpActivity_Tablet_Sub) && isSelect)
			buttons[2].setSelectedImage(false, R.drawable.ic_right_click);
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	public void showToast(Context context, int resId)
	{
		if (toast == null)
			toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		else
		{
			toast.setText(resId);
			toast.setDuration(Toast.LENGTH_SHORT);
		}

		toast.show();
	}

	/**
	 * Reads the selected field of the primary button; an unknown id logs a warning and reads as
	 * unchecked.
	 */
	public boolean isButtonChecked(int id)
	{
		int index = indexOfButton(id);
		if (index == -1)
		{
			Log.warn(TAG, "winToolbar do not contain button, id is:" + id);
			return false;
		}

		return buttons[index].selected;
	}

	public void refreshInfo()
	{
		sessionCountButton.setText(""
				+ RdpSessionManager.getInstance().countSessions());
	}

	public void setButtonEnabled(int id, boolean enabled)
	{
		int index = indexOfButton(id);
		if (index == -1)
			return;
		else
			buttons[index].setEnabled(enabled);
	}

	/**
	 * Hides or shows the secondary layout at the id's position, using GONE so it takes no space.
	 */
	public void setGroupVisible(int id, boolean visible)
	{
		int index = indexOfButton(id);
		if (index == -1)
			return;
		else
			buttonLayouts[index].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		int index = indexOfButton(id);
		if (index == -1)
			return;

		// The primary button and the secondary layout at the same index are used whichever of the
		// two ids was clicked.
		final KtExtImageButton button = buttons[index];
		RelativeLayout parent = buttonLayouts[index];
		boolean isSelect = !button.selected;

		// An id with no icon stops the click before any icon or action changes.
		int imageResId = resolveIconRes(button, isSelect);
		if (imageResId == -1)
			return;

		// The cases below test button.selected as it stands after this call.
		button.setSelectedImage(!button.selected, imageResId);
		
		Context souceContext = null;
		int showToastId = 0;

		// Every context cast below assumes the toolbar was built with an RdpViewActivity; any
		// other context throws ClassCastException on the first action.
		switch (id)
		{
			case R.id.ktIbDisconnect_RdpActivity_Tablet:
			case R.id.ktIbDisconnect_RdpActivity_Tablet_Sub:
			{
				((RdpViewActivity) context).finish();
				break;
			}

			case R.id.session_count:
			case R.id.ktIbProgramList_RdpView_Tablet:
			case R.id.ktIbProgramList_RdpView_Tablet_Sub:
			{
				this.animateHighlight(true, parent);
				// While the screen orientation button is checked the program list is not opened
				// and its button is set back to unselected; help does the same below.
				if (button.selected)
				{
					if (!isButtonChecked(R.id.ktIbScrOrientation_RdpActivity_Tablet))
						((RdpViewActivity) context).showProgramList();
					else
						setButtonState(R.id.ktIbProgramList_RdpView_Tablet, false);
				}

				break;
			}

			case R.id.ktIbMouse_RdpActivity_Tablet:
			case R.id.ktIbMouse_RdpActivity_Tablet_Sub:
			{
				animateHighlight(true, parent);
				if (button.selected)
				{
					// Turning mouse mode on clears the multi-finger icon, and the multi-finger
					// case clears the mouse icon, matching setButtonState.
					buttons[2].setSelectedImage(false, R.drawable.ic_right_click);
					((RdpViewActivity) context).switchPanel(1);
					// Each mode switch records a context and a toast string for the single toast
					// shown after the switch.
					souceContext = context;
					showToastId = R.string.toast_lefty_mode_on;
				}
				else
				{
					((RdpViewActivity) context).switchPanel(0);
					souceContext = context;
					showToastId = R.string.toast_lefty_mode_off;
				}

				break;
			}

			case R.id.ktIbMultiFinger_RdpActivity_Tablet:
			case R.id.ktIbMultiFinger_RdpActivity_Tablet_Sub:
			{
				this.animateHighlight(true, parent);
				if (button.selected)
				{
					this.buttons[1].setSelectedImage(false, R.drawable.ic_left_click);
					((RdpViewActivity) this.context)
							.switchPanel(2);
					souceContext = context;
					showToastId = R.string.toast_right_mode_on;
				}
				else
				{
					((RdpViewActivity) this.context)
							.switchPanel(0);
					souceContext = context;
					showToastId = R.string.toast_right_mode_off;
				}

				break;
			}

			case R.id.ktIbScrOrientation_RdpActivity_Tablet:
			case R.id.ktIbScrOrientation_RdpActivity_Tablet_Sub:
			{
				animateHighlight(true, parent);
				// Rotation is requested only when the button turns on; turning it off only changes
				// the icon.
				if (button.selected)
					((RdpViewActivity) context).requestRotation(context);

				break;
			}

			case R.id.ktIbFloatingButton_RdpActivity_Tablet:
			case R.id.ktIbFloatingButton_RdpActivity_Tablet_Sub:
			{
				animateHighlight(true, parent);
				if (button.selected)
				{
					((RdpViewActivity) context).setFloatingButtons(true);
					souceContext = this.context;
					showToastId = R.string.toast_one_key_disassemble_on;
				}
				else
				{
					((RdpViewActivity) context).setFloatingButtons(false);
					souceContext = this.context;
					showToastId = R.string.toast_one_key_disassemble_off;
				}

				break;
			}

			case R.id.ktIbToolbar_RdpActivity_Tablet:
			case R.id.ktIbToolbar_RdpActivity_Tablet_Sub:
			{
				animateHighlight(true, parent);
				if (button.selected)
					((RdpViewActivity)context).setToolBarShown(true);
				else
					((RdpViewActivity)context).setToolBarShown(false);

				break;
			}

			case R.id.ktIbScrSync_RdpActivity_Tablet:
			case R.id.ktIbScrSync_RdpActivity_Tablet_Sub:
			{
				animateHighlight(true, parent);
				// As in setButtonState, screen sync also sets the icon of the toolbar button at
				// index 4, then shows or hides the keyboard.
				if (button.selected)
				{
					buttons[4].setSelectedImage(true, R.drawable.ic_onekey_disassemble);
					((RdpViewActivity) context).setKeyboardVisible(true);
				}
				else
				{
					buttons[4].setSelectedImage(false, R.drawable.ic_onekey_assemble);
					((RdpViewActivity) context).setKeyboardVisible(false);
				}

				break;
			}

			case R.id.ktIbHelp_RdpActivity_Tablet:
			case R.id.ktIbHelp_RdpActivity_Tablet_Sub:
			{
				// Help shows no highlight flash, unlike the other toggles.
				if (button.selected)
				{
					if (!isButtonChecked(R.id.ktIbScrOrientation_RdpActivity_Tablet))
						((RdpViewActivity) context).showHelp();
					else
						setButtonState(R.id.ktIbHelp_RdpActivity_Tablet, false);
				}

				break;
			}

			default:
			{
				Log.error(TAG, "unknown view id:" + v.getId());
				return;
			}
		}
		
		// Cases that set no toast id, such as disconnect or help, show nothing.
		if (showToastId != 0)
			showToast(souceContext, showToastId);
	}
}
