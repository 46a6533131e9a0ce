/*
 * Dispatches messages posted for the RDP view to RdpViewActivity methods, choosing by msg.what.
 * Each message must carry the current session in msg.obj. A message is dropped if it names another
 * session, if that session is no longer registered with RdpSessionManager, or if it arrives while
 * the help overlay is up.
 */
package com.garsadex.vpn.client.rdp.tablet;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import com.garsadex.vpn.client.rdp.RdpSessionManager;

/**
 * RDP画面Handler。处理来自RDP会话的消息，并产生相应动作。
 */
class RdpViewHandler extends android.os.Handler
{
	final RdpViewActivity activity;

	RdpViewHandler(RdpViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// 如果帮助页面已显示、消息不属于当前会话或者当前会话已关闭，则啥也不做。
		if (activity.isHelpOverlayShown()
				|| !activity.curSession.equals(msg.obj)
				|| RdpSessionManager.getInstance().getSession(
						activity.curSession.lastActivity) == null)
		{
			return;
		}

		switch (msg.what)
		{
			case 1:
			{
				activity.handleStatus(msg.arg1);
				break;
			}

			case 15:
			{
				activity.scheduleRefresh(msg.arg1, true);
				break;
			}

			case 31:
			{
				Toast.makeText(activity, 2131493192, Toast.LENGTH_SHORT).show();
				break;
			}

			case 3:
			{
				activity.showInputPanel();
				break;
			}

			case 4:
			{
				activity.setKeyboardVisible(true);
				break;
			}

			case 5:
			{
				activity.showReconnDialog(2131493336, 2131493335);
				break;
			}

			case 6:
			{
				activity.toggleFileTransferPanel();
				break;
			}

			case 7:
			{
				// Bundle.getInt returns 0 for a missing key, so an absent offset becomes 0.
				int scrollX = msg.getData().getInt("x");
				int scrollY = msg.getData().getInt("y");

				activity.remoteImage.showAt(true, scrollX, scrollY);
				break;
			}

			case 8:
			{
				Vibrator vibrator = (Vibrator) activity
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50L);
				break;
			}

			case 9:
			{
				// 会话发生变化时，重置工具条
				if (msg.arg2 == 1
						|| msg.arg2 == 2
						|| msg.arg2 == 6)
				{
					activity.toolBar.refreshInfo();
				}

				break;
			}

			case 10:
			{
				// 重连计时器到期后，换用另一种间隔重新计时
				if (msg.arg1 == 1)
				{
					// The fired timer is dropped, then the countdown restarts with the other
					// attempt number, so attempts alternate 1, 2, 1 and so on; any other arg1 does
					// nothing.
					activity.reconnTimer = null;
					activity.showCountdown(2);
				}
				else if (msg.arg1 == 2)
				{
					activity.reconnTimer = null;
					activity.showCountdown(1);
				}
				break;
			}

			// 显示显示键盘按钮
			case 11:
			{
				// 如果键盘显示
				if (activity.isKeyboardVisible)
				{
					// Acts only while the keyboard is visible: the toolbar is shown and its
					// show/hide keyboard group is made visible.
					activity.setToolBarShown(true);
					activity.toolBar.setGroupVisible(R.id.frameShowHideKeyboard,
							true);
				}
				break;
			}

			case 19:
			{
				// 显示错误信息
				activity.showReconnectionToast(msg.arg1, msg.arg2);
				break;	
			}
			
			case 20:
			{
				// arg1 carries a handle that is passed unchanged to the image picker; case 21 does
				// the same for the camera.
				int handle = msg.arg1;
				activity.pickImage(handle);
				break;
			}
			
			case 21:
			{
				int handle = msg.arg1;
				activity.startCamera(handle);
				break;
			}
		}
	}
}
