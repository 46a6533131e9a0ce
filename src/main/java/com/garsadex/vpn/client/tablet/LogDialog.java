/*
 * Lets the user collect the app's logs into a zip on external storage, either to keep locally or
 * to upload to a bug-report endpoint, and shows the last report id and date that upload produced.
 * Both flows show the shared static progress dialog, run the packing or upload on an AsyncTask,
 * and then pass a result code to onPostExecute. That method maps the code to a dialog id, and
 * createLogDialog turns the id into a message box. A successful upload stores the returned id in
 * the activity's preferences, and updateTips reads that id back into the tips text.
 */
package com.garsadex.vpn.client.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.tablet.setting.BaseDialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogDialog extends BaseDialogFragment implements android.view.View.OnClickListener {
	private View rootView = null;
	/**
	 * Written by the export task's background step and read by the DIALOG_PACK_SUCCESS message, so
	 * it holds the path of the most recent local export.
	 */
	String zipPackagePath = null;
	private static final String ZIP_LOG_NAME = "androidLog_%s.zip";
	private static final String PREF_LAST_ID = "Log.lastId";
	private static final String PREF_LAST_TIME = "Log.lastTime";
	private static final String LOG_SERVER = "http://update.vendor.example/sslupdate/androidreport.php";
	/**
	 * Marker the upload response must contain; everything after it is taken as the report id.
	 */
	private static final String SERVICE_ID_FLAG = "[BUGID] ";
	private static final int DIALOG_SUBMIT_FAIL = 1;
	private static final int DIALOG_SUBMIT_SUCCESS = 2;
	private static final int DIALOG_PACK_SUCCESS = 3;
	private static final int DIALOG_PACK_FAIL = 4;
	private static final int DIALOG_PACK_SDCARD_FAIL = 5;
	private static final int DIALOG_NO_LOG_FILE = 6;
	/**
	 * Reset at the start of each upload and filled from the server response; the success dialog
	 * and updateLogRecord both read it after the task finishes.
	 */
	String serviceId = "";
	/**
	 * Static and shared by the export and upload flows; each flow replaces it before starting its
	 * task and dismisses it in onPostExecute.
	 */
	static ProgressDialog mDialog;

	/**
	 * The export failure codes are negative, so they never collide with the 0 used for success or
	 * with the upload task's ZIP_ERROR.
	 */
	int EXPORT_LOG_PACK_FAIL 		= -2;
	int EXPORT_LOG_PACK_SDCARD_FAIL = -1;
	private int EXPORT_LOG_PACK_SUCCESS = 0;
	
	/**
	 * Turns a DIALOG_* id into a modal message box. The submit-success case builds its own dialog
	 * whose OK button refreshes the tips, then returns early. Every other case only picks a
	 * message for the shared plain dialog below. An unknown id leaves msg null and shows a dialog
	 * with no message.
	 */
	final void createLogDialog(int id)
	{
		String msg = null;
		switch (id)
		{
		case DIALOG_SUBMIT_FAIL:
			msg = getString(R.string.vsg_setting_log_submit_fail);
			break;
		case DIALOG_SUBMIT_SUCCESS:
			AlertDialog.Builder successBuilder = new AlertDialog.Builder(
					getActivity())
					.setTitle(R.string.vsg_information)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(
							String.format(
									getString(R.string.vsg_setting_log_submit_success),
									serviceId))
					.setCancelable(false)
					.setPositiveButton(R.string.vsg_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									updateTips();
								}
							});
			AlertDialog successAD = successBuilder.create();
			successAD.show();
			return;
		case DIALOG_PACK_SUCCESS:
			msg = String.format(getString(R.string.vsg_setting_log_pack_success),
					zipPackagePath);
			break;
		case DIALOG_PACK_FAIL:
			msg = getString(R.string.vsg_setting_log_pack_fail);
			break;
		case DIALOG_PACK_SDCARD_FAIL:
			msg = getString(R.string.vsg_setting_log_pack_sdcard_fail);
			break;
		case DIALOG_NO_LOG_FILE:
			msg = getString(R.string.vsg_setting_log_pack_no_log_file);
			break;
		default:
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.vsg_information)
				.setIcon(android.R.drawable.ic_dialog_info).setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.vsg_ok, null);
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Packs the logs into a time-stamped zip and returns its absolute path, or null on failure.
	 * The EXPORT_LOG_* code is written into resultHolder[0], because the background callers need
	 * both the path and the code. The name has one-second resolution, so a second export within
	 * the same second reuses the existing file instead of creating it. Touches getActivity(), so
	 * the fragment must still be attached when this runs.
	 */
	final String exportLog(int[] resultHolder) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String timeNow = sdf.format(Calendar.getInstance().getTime());
		String packName = String.format("androidLog_%s.zip", timeNow);

		String externalStorageState = Environment.getExternalStorageState();
		Log.d("Log", String.format("external storage state:%s.", externalStorageState));
		if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {

			Log.d("Log", "begin to export log.");

			String vpnSSLDirPath = getActivity().getExternalFilesDir(null)
					.toString();

			// Falls back to the external storage root when the app-specific directory path comes
			// back empty.
			if (vpnSSLDirPath.isEmpty()) {
				vpnSSLDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}

			// create file
			File zipFile = new File(vpnSSLDirPath + File.separator + packName);
			if (!zipFile.exists()) {
				try {
					if (!zipFile.createNewFile()) {
						resultHolder[0] = EXPORT_LOG_PACK_FAIL;
						return null;
					}
				} catch (IOException e) {
					resultHolder[0] = EXPORT_LOG_PACK_FAIL;
					e.printStackTrace();
					return null;
				}
			}
			String exportPathName = zipFile.toString();

			Log.d("Log", String.format("export path name:%s.", exportPathName));

			try {
				com.garsadex.vpn.client.service.utils.logger.Log.packLogs(zipFile);
			} catch (IOException e) {
				Log.e("Log", "fail to export log:IOException.", e);
				e.printStackTrace();
				resultHolder[0] = EXPORT_LOG_PACK_FAIL;
				return null;
			}

			resultHolder[0] = EXPORT_LOG_PACK_SUCCESS;
			return exportPathName;
		} else {
			Log.e("Log", "can not opration sdcard");
			resultHolder[0] = EXPORT_LOG_PACK_SDCARD_FAIL;
			return null;
		}

	}

	/**
	 * Local export flow: the spinner is not cancelable, and the background result code is mapped
	 * so that pack failure and storage failure get their own dialogs. A null result also counts as
	 * pack failure. Any other code shows the success message with zipPackagePath.
	 */
	private void exportLog() {

		mDialog = new ProgressDialog(getActivity());
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setTitle("");
		mDialog.setMessage(getString(R.string.vsg_setting_log_progress_export_wait));
		// 设置是否可以按退回键取消
		mDialog.setCancelable(false);

		mDialog.show();

		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				int[] resultHolder = new int[1];
				zipPackagePath = exportLog(resultHolder);

				return resultHolder[0];
			}

			@Override
			protected void onPostExecute(Integer result) {
				mDialog.dismiss();
				
				int id = DIALOG_PACK_SUCCESS;
				if(result != null) {
					if(EXPORT_LOG_PACK_FAIL == result.intValue()) {
						id = DIALOG_PACK_FAIL;
					} else if(EXPORT_LOG_PACK_SDCARD_FAIL == result.intValue()) {
						id = DIALOG_PACK_SDCARD_FAIL;
					}
				} else {
					id = DIALOG_PACK_FAIL;
				}
				
				createLogDialog(id);
			}
		};

		task.execute();
	}

	/**
	 * Returns the text after the first SERVICE_ID_FLAG, or null. The length check requires at
	 * least one character after the marker. For example, "[BUGID] 42" has length 10 and the marker
	 * has length 8, so pos 0 < 2 and the method returns "42". A bare "[BUGID] " fails 0 < 0 and
	 * gives null.
	 */
	final String getServiceID(String response) {
		int pos = response.indexOf(SERVICE_ID_FLAG);
		if (-1 != pos
				&& pos < response.length() - SERVICE_ID_FLAG.length()) {
			return response.substring(pos + SERVICE_ID_FLAG.length());
		}

		return null;
	}

	/**
	 * Upload flow: checks the storage state up front so no spinner appears when storage is
	 * unavailable. The background step then exports, uploads and parses the id. Unlike the export
	 * spinner, this one is cancelable, and cancelling it cancels the task.
	 */
	void sendLog() {
		serviceId = "";
		final AsyncTask<Void, Void, Integer> task;
		
		String externalStorageState = Environment.getExternalStorageState();
		Log.d("Log", String.format("external storage state:%s.", externalStorageState));
		if (!externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
			 createLogDialog(DIALOG_PACK_SDCARD_FAIL);
			 Log.e("Log", "can not opration sdcard");
			 return;
		}


		task = new AsyncTask<Void, Void, Integer>() {
			
			// Removes the temporary zip; every exit after a successful export calls this, so
			// uploaded archives are not left on storage.
			private void deleteTempFile(){
				if(null!= zipLogPath)
				{
					new File(zipLogPath).delete();
				}
			}
			
			// Distinct from the EXPORT_LOG_* codes, so onPostExecute can tell "export returned a
			// path but the file is gone" from a packing failure.
			static final int ZIP_ERROR = 0x1010;
			String response = null;
			String zipLogPath = null;
			@Override
			protected Integer doInBackground(Void... params) {
				int[] r = new int[1];

				zipLogPath = exportLog(r);
				// Passes the export's own failure code straight through for onPostExecute to map.
				if (zipLogPath == null) {
					return r[0];
				}
 
				File zipFile = new File(zipLogPath);
				if (!zipFile.exists()) {
					return ZIP_ERROR;
				}

				
				Log.d("Log", String.format("begin to send log:%s.", zipFile));

				HttpConnect httpConnect = new HttpConnect();
				httpConnect.addRequestHeader("Content-Type",
						"application/x-www-form-urlencoded");
				httpConnect.addRequestHeader("ACCEPT-CHARSET", "gzip");
				httpConnect.setUploadFile(zipFile);

				try {
					// The configured bug-report URL takes priority; null or empty falls back to
					// LOG_SERVER.
					String logUrl = SystemConfiguration.getInstance().getBugReport(); 
					if(logUrl == null  || logUrl.equals("")){
						logUrl = LOG_SERVER;
					}
					
					Log.d("Log", String.format("send log to:%s", logUrl));
					
					response = httpConnect.requestStringWithURL(logUrl, null);
				} catch (Exception e) {
					Log.e("Log", "fail to send log.", e);
					deleteTempFile();
					return null;
				}

				// A network exception, an empty response or a response without an id all return
				// null, and null makes onPostExecute show the submit-failure dialog.
				if (response == null || response.equals("")) {
					Log.e("Log", "fail to request service.");
					deleteTempFile();
					return null;
				}

				serviceId = getServiceID(response);
				Log.d("Log", String.format("response:\n%s get id:%s", response, serviceId));
				if (serviceId == null || serviceId.equals("")) {
					deleteTempFile();
					return null;
				}
				deleteTempFile();
				return 0;

			}

			@Override
			protected void onPostExecute(Integer retCode) {
				mDialog.dismiss();
				
				int id = DIALOG_SUBMIT_FAIL;
				
				if(retCode != null) {
					if(ZIP_ERROR == retCode.intValue()) {
						id = DIALOG_NO_LOG_FILE;
					} else if(EXPORT_LOG_PACK_FAIL == retCode.intValue()) {
						id = DIALOG_SUBMIT_FAIL;
					} else if(EXPORT_LOG_PACK_SDCARD_FAIL == retCode.intValue()) {
						id = DIALOG_PACK_SDCARD_FAIL;
					} else {
						id = DIALOG_SUBMIT_SUCCESS;
						updateLogRecord(serviceId);
					}
				}
						
				createLogDialog(id);
			}

		};

		mDialog = new ProgressDialog(getActivity());
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setTitle("");
		mDialog.setMessage(getString(R.string.vsg_setting_log_progress_upload_wait));
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				task.cancel(true);
			}
		});

		mDialog.show();

		// task不能重用
		task.execute();
	}

	/**
	 * Saves the trimmed id and the current date in medium locale format to this activity's private
	 * preferences. commit writes synchronously, so updateTips sees the values right away.
	 */
	final void updateLogRecord(String serviceId) {
		DateFormat dateFormat = DateFormat
				.getDateInstance(DateFormat.MEDIUM);
		String timeNow = dateFormat.format(new Date());

		SharedPreferences pref = getActivity().getPreferences(
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString(PREF_LAST_ID, serviceId.trim());
		editor.putString(PREF_LAST_TIME, timeNow);
		editor.commit();
	}

	/**
	 * Rebuilds the tips text: fixed tips followed by "id / date" when an id was recorded,
	 * otherwise the "none" string. Needs rootView, so it only works after onCreateDialog has
	 * inflated the layout.
	 */
	final void updateTips() {
		SharedPreferences pref = getActivity().getPreferences(
				Context.MODE_PRIVATE);
		String lastId = pref.getString(PREF_LAST_ID, null);
		String lastTime = pref.getString(PREF_LAST_TIME, "");

		TextView tipsText = (TextView) rootView
				.findViewById(R.id.dialog_log_tips);
		tipsText.setText(R.string.vsg_setting_log_tips);
		tipsText.append(((lastId != null) ? String
				.format("%s / %s\n", lastId, lastTime) : super
				.getText(R.string.vsg_setting_log_device_info_None)));

	}

	/**
	 * Wires the three buttons to onClick and fills the tips; it depends on rootView already being
	 * inflated.
	 */
	protected void initUI() {
		Button exportLog = (Button) rootView
				.findViewById(R.id.dialog_log_export_button);
		Button sendLog = (Button) rootView
				.findViewById(R.id.dialog_log_send_button);
		Button lastLog = (Button) rootView
				.findViewById(R.id.dialog_log_last_button);
		
		exportLog.setOnClickListener(this);
		sendLog.setOnClickListener(this);
		lastLog.setOnClickListener(this);
		
		updateTips();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_log_export_button: {
			exportLog();
			break;
		}
		case R.id.dialog_log_send_button: {
			sendLog();

			break;
		}
		case R.id.dialog_log_last_button: {
			new ShowLogDialog().show(getFragmentManager(), "show_dialog");
			break;
		}
		default:
			break;
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.vsg_setting_log_feedback_title));
		builder.setPositiveButton(R.string.vsg_ok, null);

		// Must be inflated before the checkbox lookup and initUI below, both of which search
		// rootView.
		rootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_feedback, null);
		CheckBox checkbox = (CheckBox) rootView
				.findViewById(R.id.dialog_log_check_btn);
		// log level 1 while the box is checked, 3 otherwise
		checkbox.setChecked(Log.getLogLevel(getActivity()) == 1);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.setLogLevel(getActivity(), isChecked ? 1 : 3);
			}
		});
		initUI();

		builder.setView(rootView);
		return builder.create();
	}

}
