/*
 * Changes the user's password in a dialog. When the global need_show_psw_strategy flag is 1, it
 * runs a forced mode: no Cancel button, the old-password row hidden, and the old password read
 * from the global cache. onCreateDialog(Bundle) builds the dialog and its view; onCreateView then
 * schedules the strategy tip and wires the confirm field. OK, or a key on the confirm field, calls
 * onEditPasswd, which runs changePassword on a worker thread and posts the result to
 * changeInfoHandler. On the handler's thread, the waiting dialog closes and onEditPasswdComplete
 * saves the password or shows an error.
 */
package com.garsadex.vpn.client.tablet.setting;

import com.garsadex.vpn.client.tablet.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.setting.AccountSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.tablet.resource.BaseActivity;
import com.garsadex.vpn.client.tablet.resource.RcGrpFragment;

import java.util.Timer;
import java.util.TimerTask;

public class PasswdEditFragment extends BaseDialogFragment {
	protected static final int PSW_TAG = 0;

	/**
	 * This id refers to the progress dialog held in the base class cache while a change request
	 * runs.
	 */
	private static final int WAITING_DIALOG = 3;

	private EditText currentPasswdTextFiled;
	private EditText newPasswdTextFiled;
	private EditText confirmPasswdTextFiled;

	private View rootView;
	private BaseActivity parentActivity;
	/**
	 * onEditPasswd sets this flag, so error alerts report configError(3) only after a change
	 * attempt has started.
	 */
	boolean canReload = false;

	public IConfigCallback configCallback;

	/**
	 * When true, initConfig skips the delayed strategy tip.
	 */
	public boolean disableShowStrageTip;



	/**
	 * Carries the strategy code from the timer thread to the handler's thread, where the alert is
	 * built.
	 */
	Handler pswHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handlePswStrategy(msg.what);
		}
	};

	/**
	 * The waiting dialog is dismissed for any message, but only what 0 carries a changePassword
	 * result in obj.
	 */
	Handler changeInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			dismissDialog(WAITING_DIALOG);

			if (msg.what == 0) {
				onEditPasswdComplete(Integer.parseInt(msg.obj.toString()));
			} 
		}
	};
	
	/**
	 * 修改密码完成后的回调, 成功时保存新密码, 失败时显示错误消息
	 */
	final void onEditPasswdComplete(int res) {

			// In forced mode, a success clears the flag so the forced layout and tip are not shown
			// again, and a configCallback that is an RcGrpFragment goes to its default page. The
			// new password is then stored through AppUtils.encryptWithDefaultKey and saved.
			if (0 == res) {
				SettingCache settingCache = SettingCache.getInstance();
				// 如果需要强制改密码, clear密码策略提示标识
				if (settingCache.getGlobalOrDefault(
						"need_show_psw_strategy", 0)
						.equals(1)) {
					settingCache.putGlobal(
							"need_show_psw_strategy", 0);

					// 进入强制改密码流程时, 强制进入资源列表这个流程
					if (configCallback instanceof RcGrpFragment) {
						((RcGrpFragment) configCallback).goDefaultPage();
					}

				}

				settingCache.putSetting("settings.password",
						(Object) AppUtils.encryptWithDefaultKey(newPasswdTextFiled
								.getText().toString()));
				settingCache.saveSettings();
				Toast.makeText(parentActivity,
						parentActivity.getString(R.string.du_en_ok), Toast.LENGTH_LONG)
						.show();

			}else {
				// Codes under 20 index the errors array shifted by one, so res 5 shows errors[6].
				// Codes of 20 and up carry strategy bits once 20 is subtracted: 23 becomes 3,
				// which lists the minimum length and digit rules.
				if (res < 20) {
					final String[] array = parentActivity.getResources()
							.getStringArray(R.array.errors);
					alertError(array[res + 1]);
				} else {
					// 密码复杂度校验错误
					handlePswStrategy(res - 20);
				}
			}
	}
	
	/**
	 * 弹出提示窗口
	 */
	void alertError(String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(parentActivity.getString(R.string.login_err))
				.setMessage(str)
				.setPositiveButton(parentActivity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (configCallback != null && canReload) {
									configCallback.configError(3);
								}
							}
						});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (configCallback != null && canReload) {
					configCallback.configError(3);
				}
			}

		});
		builder.create().show();
	}

	View findViewById(int id) {
		return rootView.findViewById(id);
	}

	/**
	 * Appends a numbered item for each rule whose bit is set, and the counter keeps the numbering
	 * consecutive. For example, res 0x11 gives item 1 for the minimum length and item 2 for
	 * special characters. The length comes from Other.psw_minlen, or "0" when it is unset. Bits 4
	 * and 0x20 add nothing.
	 */
	void handlePswStrategy(int res) {
		StringBuilder builder = new StringBuilder(
				parentActivity.getText(R.string.pwd_tip));
		int index = 1;

		if ((res & 1) != 0) {

			String pswLen = (String) SystemConfiguration.getInstance().getValue(
					3, "Other.psw_minlen");
			if (pswLen == null) {
				pswLen = "0";
			}

			builder.append(String.format("%d:%s %s. ", index, parentActivity
					.getText(R.string.psw_min_len_restrict), pswLen));
			index++;
		}
		if ((res & 2) != 0) {

			builder.append(String.format("%d:%s. ", index, parentActivity
					.getText(R.string.psw_has_digital_restrict)));
			index++;
		}
		if ((res & 8) != 0) {

			builder.append(String.format("%d:%s. ", index, parentActivity
					.getResources().getStringArray(R.array.errors)[9]));
			index++;
		}
		if ((res & 0x10) != 0) {

			builder.append(String.format("%d:%s. ", index, parentActivity
					.getText(R.string.psw_has_special_char_restrict)));
			index++;
		}
		if ((res & 0x40) != 0) {

			builder.append(String.format("%d:%s. ", index, parentActivity
					.getResources().getStringArray(R.array.errors)[10]));
			index++;
		}

		if ((res & 0x80) != 0) {

			builder.append(String.format("%d:%s. ", index, parentActivity
					.getResources().getStringArray(R.array.errors)[11]));
			index++;
		}

		if ((res & 0x100) != 0) {

			builder.append(String.format("%d:%s. ", index, parentActivity
					.getResources().getStringArray(R.array.errors)[12]));
			index++;
		}

		if ((res & 0x200) != 0) {

			builder.append(String.format("%d:%s. ", index, parentActivity
					.getResources().getStringArray(R.array.errors)[13]));
			index++;
		}

		alertError(builder.toString());
	}

	/**
	 * Only in forced mode: a timer posts the stored strategy code through pswHandler after one
	 * second.
	 */
	void initConfig() {
		SettingCache settingCache = SettingCache.getInstance();

		// 密码策略
		if (settingCache.getGlobalOrDefault(
				"need_show_psw_strategy", 0)
				.equals(1)) {
			final int code = (Integer) settingCache.getGlobalOrDefault(
					"psw_strategy_code", 0);
			if (!disableShowStrageTip) {
				// 延迟1s显示
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						pswHandler.sendEmptyMessage(code);

					}
				}, 1000);
			}
		}
	}

	/**
	 * initUI reads from rootView, so onCreateDialog(Bundle) must have inflated it first. On key
	 * down of either listed key, the listener dismisses the dialog before starting the change, as
	 * OK does.
	 */
	void initUI() {
		currentPasswdTextFiled = (EditText) findViewById(R.id.old_psw_edit);
		newPasswdTextFiled = (EditText) findViewById(R.id.new_psw_edit);
		confirmPasswdTextFiled = (EditText) findViewById(R.id.confirm_psw_edit);

		confirmPasswdTextFiled.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& (keyCode == 23 || keyCode == 66)) {
					PasswdEditFragment.this.dismiss();
					onEditPasswd();
					return true;
				}

				return false;
			}
		});

	}

	/**
	 * Only WAITING_DIALOG is built; other ids return null. The progress dialog cannot be
	 * cancelled, so it stays until changeInfoHandler dismisses it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case WAITING_DIALOG: {
			ProgressDialog pd = new ProgressDialog(parentActivity);
			pd.setMessage(parentActivity.getString(R.string.du_en_ing));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			dialog = pd;
			break;
		}
		default:
			break;
		}

		return dialog;
	}

	/**
	 * This method also sets parentActivity and rootView, which the rest of the class depends on.
	 * The tip is shown only when isAdUser and canChangePassword both hold and the tip text is
	 * non-empty.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		parentActivity = (BaseActivity) getActivity();
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(parentActivity.getString(R.string.pwd_hint));
		builder.setPositiveButton(parentActivity.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onEditPasswd();
					}
				});

		boolean needPswStrategy = false;

		Object needPswStrategyObj = SettingCache.getInstance().getGlobalOrDefault("need_show_psw_strategy", 0);
				 
		if (needPswStrategyObj.equals(1)) {
			needPswStrategy = true;
			// 不显示取消
		} else {
			builder.setNegativeButton(parentActivity.getString(R.string.cancel),
					null);
		}

		LayoutInflater inflater = LayoutInflater.from(getActivity());

		rootView = inflater.inflate(R.layout.passwd_edit_layout, null);

		if (needPswStrategy) {
			findViewById(R.id.old_psw).setVisibility(View.GONE);
		}

		String chageTip = AccountSettings.getAdChangePasswordTip();

		TextView tipView = (TextView) rootView
				.findViewById(R.id.change_psw_tip);
		if (AccountSettings.isAdUser() && AccountSettings.canChangePassword()
				&& chageTip != null && chageTip.length() > 0) {
			tipView.setText(chageTip);
			tipView.setVisibility(View.VISIBLE);
		} else {
			tipView.setVisibility(View.GONE);
		}

		builder.setView(rootView);

		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initConfig();
		initUI();			
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * canReload is set first so that any later alert can report back. A mismatch between the new
	 * and confirmed passwords stops with an alert. Otherwise, the waiting dialog is shown and
	 * changePassword runs off the main thread.
	 */
	public void onEditPasswd() {
		canReload = true;

		final String newPassword = newPasswdTextFiled.getText().toString();
		final String confirmpsw = confirmPasswdTextFiled.getText().toString();
		final String oldPassword;

		boolean needPswStrategy = SettingCache.getInstance()
				.getGlobalOrDefault("need_show_psw_strategy",
						0).equals(1);
		if (needPswStrategy) {//强制改密码时取全局保存的原密码
			// Forced mode has no old-password field, so the value held in the global user_password
			// entry is used instead.
			oldPassword = (String) SettingCache.getInstance().getGlobalOrDefault("user_password", "");
		} else {
			oldPassword = currentPasswdTextFiled.getText().toString();
		}

		if (!newPassword.equals(confirmpsw)) {
			alertError(getString(R.string.twopsw));
		} else {
			// 开始修改密码:
			showDialog(WAITING_DIALOG);
			new Thread() {
				@Override
				public void run() {
					super.run();
					
					//成功返回0，错误返回错误码
					AccountSettings ac = new AccountSettings();
					int result = ac.changePassword(newPassword, oldPassword);

					// what 0 marks a finished request. The boxed result travels in obj and is
					// parsed back from its string form.
					Message msg = new Message();
					msg.what = 0;
					msg.obj = result;
					changeInfoHandler.sendMessage(msg);
				}
			}.start();

		}
	}

	void showErrorMsg(int id) {
		alertError(parentActivity.getString(id));
	}

}
