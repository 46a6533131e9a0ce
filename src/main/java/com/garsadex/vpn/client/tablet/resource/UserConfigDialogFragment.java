/*
 * Shows a dialog that asks for a username and password for one resource, then opens that resource
 * with the entered credentials. The resource id and the owning RcListFragment travel through the
 * fragment arguments and the target fragment, and onCreateDialog restores both before building the
 * dialog. The confirm button stays disabled until both fields hold text. On confirm the keyboard
 * is hidden, the credentials are saved through SettingCache if remember is checked, and a copy of
 * the resource map carrying them is passed to the fragment's visitor to open.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserConfigDialogFragment extends DialogFragment {
	EditText mUsernameEdit;
	EditText mPasswordEdit;
	private View mDialogView;
	/**
	 * Set from the target fragment in onCreateDialog; hideKeyboard and the confirm handler rely on
	 * it.
	 */
	RcListFragment fragment;
	
	/**
	 * Resource id read back from the arguments in onCreateDialog.
	 */
	String mRcId;

	public UserConfigDialogFragment() {
	}

	/**
	 * Stores the id in the arguments and links the list fragment as target, so both can be read
	 * back when the dialog is rebuilt through the no-argument constructor.
	 */
	public UserConfigDialogFragment(RcListFragment fragment, String rcId) {
		Bundle args = new Bundle();
		args.putString("rcId", rcId);
		setArguments(args);
		setTargetFragment(fragment, 0);
	}
	
	final void hideKeyboard() {
		InputMethodManager im = (InputMethodManager) fragment.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(mUsernameEdit.getWindowToken(), 0);
		im.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
	}

	/**
	 * Saves under the resource's default host name. If the cache has no host info yet, a fresh
	 * entry is built from the resource's first ip and first port, with a fixed 800 by 600 size,
	 * auto resolution on and defaultHost set. The password goes through
	 * AppUtils.encryptWithDefaultKey before it is stored. Any exception, including an empty ips or
	 * ports list, is logged and swallowed, so the resource still opens.
	 */
	final void saveUserConfig(String user, String pass) {
		String rcId = mRcId;
		
		try {
			SettingCache cache = SettingCache.getInstance();
			JSONObject jsonObj = cache.getDefaultHostInfo(rcId);
			if (jsonObj == null) {
				Map resource = RcSettings.getInstance().getRc(rcId);
				// An unknown id leaves nothing saved.
				if (resource == null) {
					return;
				}
				String host = (String) ((Map) ((ArrayList) resource.get("ips")).get(0)).get("host_from");
				// Ports are held as strings in the resource map, e.g. "8080" becomes the int 8080.
				int port = Integer.parseInt((String) ((Map) ((ArrayList) resource.get("ports")).get(0)).get("port_from"));
				
				jsonObj = new JSONObject();
				jsonObj.put("hostName", resource.get("name"));
				jsonObj.put("host", host);
				jsonObj.put("port", port);
				jsonObj.put("domain", "");
				jsonObj.put("width", 800);
				jsonObj.put("height", 600);
				jsonObj.put("autoResolution", true);
				jsonObj.put("arSize", 2);
				jsonObj.put("controlModel", false);
				jsonObj.put("defaultHost", true);
			}
			
			jsonObj.put("user", user);
			jsonObj.put("pass", AppUtils.encryptWithDefaultKey(pass));
			
		    cache.putDesktopInfo(rcId, cache.getDefaultHostName(rcId), jsonObj);
		    cache.saveDesktop();
		    
		} catch (Exception e) {
			Log.error(RcListFragment.TAG, "Failed saving username configuration.");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		fragment = (RcListFragment) getTargetFragment();
		mRcId = getArguments().getString("rcId");
		mDialogView = LayoutInflater.from(this.getActivity()).inflate(
				R.layout.userconfig, null);
		
		mUsernameEdit = (EditText) mDialogView.findViewById(R.id.username_edit);
		mPasswordEdit = (EditText) mDialogView.findViewById(R.id.password_edit);		
		final CheckBox chkRemember = (CheckBox) mDialogView.findViewById(R.id.remember_password_chk);
		
		TextChangeListener textListener = new TextChangeListener();
		mUsernameEdit.addTextChangedListener(textListener);
		mPasswordEdit.addTextChangedListener(textListener);
		
		final Dialog dialog = new AlertDialog.Builder(UserConfigDialogFragment.this.getActivity())
				.setTitle(getString(R.string.userconfig_title, (String) RcSettings.getInstance().getRc(mRcId).get("name")))
				.setView(mDialogView)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								hideKeyboard();

								// Only the username is trimmed; the password is kept exactly as
								// typed.
								String username = mUsernameEdit.getText().toString().trim();
								String password = mPasswordEdit.getText().toString();
								if (chkRemember.isChecked()) {
									saveUserConfig(username, password);
								}
								// The credentials go onto a copy, so the map held by RcSettings is
								// left unchanged.
								Map rc = appendResource(RcSettings.getInstance().getRc(mRcId), username, password);
								fragment.getVisitor(rc).open(getActivity(), rc);
								
								UserConfigDialogFragment.this.dismiss();
								return;
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								hideKeyboard();
							}
						}).create();
		
		// AlertDialog buttons exist only once the dialog is shown, so disabling confirm is posted
		// to run after the view is attached.
		mDialogView.post(new Runnable() {
			@Override
			public void run() {
				((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);			
			}
		});
		
		return dialog;
	}
	
    private class TextChangeListener implements TextWatcher {
    	@Override
		public void onTextChanged(CharSequence s, int start, int count, int after) {
	
		}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
	
		}
	
		@Override
		public void afterTextChanged(Editable s) {
			Button positive = ((AlertDialog)UserConfigDialogFragment.this.getDialog()).getButton(Dialog.BUTTON_POSITIVE);
			// Each edit in either field re-checks both, enabling confirm only when neither is
			// empty.
			positive.setEnabled(mUsernameEdit.length() > 0 && mPasswordEdit.length() > 0);
		}
    }
    
    final Map appendResource(Map base, String username, String password) {
    	// Shallow copy: nested values such as the ips list stay shared with the base map.
    	Map rc = new HashMap(base);
		rc.put("username", username);
		rc.put("password", password);
		return rc;
    }
}
