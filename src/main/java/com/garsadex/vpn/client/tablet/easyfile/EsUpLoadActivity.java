/*
 * Shows a square dialog-style screen where the user picks a remote folder to upload one local file
 * into, the file being described by Intent extras. Folder listings and new-folder requests run on
 * background threads through CloudFM, and results return through the DelegateListener callbacks,
 * which refresh the adapter, path header and OK button. mRemotePath holds the folder being viewed,
 * an empty string meaning the top-level upload list, and handleBack and onItemClick move it up and
 * down. Confirming runs a chain: file check, network check, name-conflict check, then doOpeater
 * queues the upload on the shared TransferFM and closes the screen.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import com.garsadex.vpn.client.tablet.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.DelegateListener;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.LocalFM;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.tablet.easyfile.data.EsUploadAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class EsUpLoadActivity extends Activity
    implements AdapterView.OnItemClickListener, DelegateListener
{
	/*
	 * 与listview相关
	 */
	private ListView mOpeaterList = null;

	/*
	 * 属性相关
	 */
	CloudFM mFM;
	private String mFileName = "";
	String mFilePath = "";
	private String mFileIcon = "";
	private long mFileSize = 0;
	/**
	 * The single file to upload, built in onCreate; doOpeater and the listing code need it to be
	 * non-null.
	 */
	private ESFile mFile = null;

	/*
	 * 网络
	 */
	private int mNetType;
	private int mNetSubType;

	/*
	 * 界面相关UI
	 */
	protected TextView mOperaterTitle = null;
	protected View mOperaterDir = null;
	protected Button mOpeaterBack = null;
	protected Button mOpeaterNew = null;
	protected Button mOpeaterOk = null;
	protected Button mOpeaterCancel = null;
	protected TextView mOpeaterName = null;
	protected Dialog mOpeaterDialog = null;
	protected EsUploadAdapter mAdapter = null;

	/*
	 * 选择文件夹映射 以及需要操作的文件
	 */
	protected ArrayList mTemSelect = new ArrayList();

	/*
	 * 当前操作的远程文件夹地址
	 */
	protected String mRemotePath = "";

	/**
	 * Reused across loads; showLoadProgress makes a new one only when none is showing.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * 处理错误信息
	 * 
	 * @param errCode 错误码，100及以上使用第二张错误信息表
	 */
	private void handleErrMsg(int errCode)
	{
		String str = "";
		// Codes of 100 and above index the second table after subtracting 100, e.g. 105 shows
		// entry 5 of err_msg_map2, while 100 becomes 0 and falls back to entry 28.
		if (errCode >= 100)
		{
			errCode -= 100;
			errCode = ((errCode >= this.getResources().getStringArray(R.array.err_msg_map2).length) || (errCode <= 0)) ? 28
					: errCode;
			str = this.getResources().getStringArray(R.array.err_msg_map2)[errCode];
		}
		else
		{
			// Codes below 100, negatives included, use the first table; 0, negatives and anything
			// past its end show entry 23.
			errCode = ((errCode >= this.getResources().getStringArray(R.array.err_msg_map1).length) || (errCode <= 0)) ? 23
					: errCode;
			str = this.getResources().getStringArray(R.array.err_msg_map1)[errCode];
		}

		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Binds the views and shows the top-level upload list with OK, back and new-folder disabled,
	 * then wires the buttons. onCreate must fill mTemSelect first, because the OK label shows its
	 * size.
	 */
	private void initUI()
	{
		mOperaterTitle = (TextView) findViewById(R.id.operater_title);
		mOpeaterBack = (Button) findViewById(R.id.opeater_back_button);
		mOpeaterName = (TextView) findViewById(R.id.operater_folder_name);
		mOpeaterNew = (Button) findViewById(R.id.opeater_new_button);
		mOpeaterCancel = (Button) findViewById(R.id.opeater_cancel_button);
		mOpeaterOk = (Button) findViewById(R.id.opeater_ok_button);
		mOpeaterList = (ListView) findViewById(R.id.opeater_listview);

		/*
		 * 设置界面数据
		 */
		mAdapter = new EsUploadAdapter(this);
		mAdapter.setListItems(ESCommon.getInstance().getUploadList(this,
				R.string.dir_devices, R.string.easyfile_device));
		mOpeaterName.setText("/");
		mOperaterTitle.setText(getString(R.string.str_belong_topath,
				getString(R.string.dir_easyfile)));
		mOpeaterOk.setText(getString(R.string.str_copy_file_dialog_string,
				mTemSelect.size()));
		mOpeaterList.setOnItemClickListener(this);
		mOpeaterList.setAdapter(mAdapter);
		mOpeaterOk.setEnabled(false);
		mOpeaterBack.setVisibility(View.INVISIBLE);
		mOpeaterNew.setEnabled(false);

		// mFM serves folder entry from onItemClick and folder creation from the new-folder dialog.
		mFM = new CloudFM(this, this);
		mFM.init();

		// Registers this screen as the listener on the shared TransferFM singleton.
		TransferFM fm = TransferFM.getInstance();
		fm.setListener(this);

		/*
		 * 增加响应监听
		 */
		mOpeaterCancel.setOnClickListener(new EsUpLoadActivity$1(this));
		mOpeaterOk.setOnClickListener(new EsUpLoadActivity$2(this));
		mOpeaterBack.setOnClickListener(new EsUpLoadActivity$3(this));
		mOpeaterNew.setOnClickListener(new EsUpLoadActivity$4(this));

	}

	/**
	 * Compares, ignoring case, each selected name with every entry cached from the current
	 * listing. A match opens the overwrite dialog and returns true; otherwise the upload starts at
	 * once with overwrite on and it returns false. E.g. uploading Report.PDF into a folder holding
	 * report.pdf asks first.
	 */
	protected boolean checkSameFile()
	{
		ArrayList list = mAdapter.getCache();
		for (int i = 0; i < list.size(); i++)
		{
			for (int k = 0; k < mTemSelect.size(); k++)
			{
				if (((ESFile) mTemSelect.get(k)).getName().equalsIgnoreCase(
						((ESFile) list.get(i)).getName()))
				{
					showCoverDialog();
					return true;
				}
			}
		}

		doOpeater(true);
		return false;
	}

	/**
	 * Returns true on WiFi, and also true, after a toast, when no network is connected. On any
	 * other connected network it returns whether the check_wifi setting is nonzero, a value
	 * written from the network dialog's checkbox.
	 */
	protected boolean detectNetwork()
	{
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// 重要:NetworkInfo备存有各种网络的状态信息
		NetworkInfo mNetworkInfo = connectivity.getActiveNetworkInfo();
		if (null != mNetworkInfo && mNetworkInfo.isConnected())
		{
			mNetType = mNetworkInfo.getType();
			mNetSubType = mNetworkInfo.getSubtype();

			if (mNetType == ConnectivityManager.TYPE_WIFI)
			{

				return true;
			}

			boolean isShow = (EsUtil.getConfig(this, "check_wifi", 0) != 0);
			return isShow;
		}
		else
		{
			Toast.makeText(this, R.string.no_valid_internet, Toast.LENGTH_SHORT)
					.show();
		}

		return true;
	}

	/**
	 * Closes the progress dialog and reports the failure; once the screen is finishing the
	 * callback is ignored, so no toast follows a closed screen.
	 */
	@Override
	public void didFailedWithOperationType(int type, int errCode)
	{
		if (isFinishing())
		{
			return;
		}

		// Error code 3 gets its own message instead of going through the error tables.
		if (errCode == 3)
		{
			disLoadProgress();
			Toast.makeText(this, R.string.easyfile_not_load,
					Toast.LENGTH_SHORT).show();

			return;
		}

		disLoadProgress();
		this.handleErrMsg(errCode);
	}

	/**
	 * Closes the progress dialog. Type 0 then replaces the list, re-checks OK for the current
	 * folder and updates the path header, type 4 only replaces the list, and any other type just
	 * closes the progress.
	 */
	@Override
	public void didSuccessWithOperationType(int type, Object data)
	{
		if (isFinishing())
		{
			return;
		}

		disLoadProgress();
		switch (type)
		{
		case 0:
		{
			updateData((ArrayList) data);
			// OK stays enabled only while EsUtil.checkUpLoadFile accepts the selection for
			// mRemotePath.
			mOpeaterOk.setEnabled(EsUtil.checkUpLoadFile(mTemSelect,
					mRemotePath));
			mOpeaterName.setText(ESCommon.getInstance()
					.displayPathFromAbsolutePath(this, mRemotePath,
							R.string.str_title_root_name, R.string.dir_devices,
							R.string.easyfile_device));
			break;
		}
		case 4:
		{
			updateData((ArrayList) data);
			break;
		}
		}
	}

	public void disLoadProgress()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Queues the upload on TransferFM when the local file still exists, shows the outcome and
	 * finishes the screen either way; isOverWrite is passed straight to the transfer.
	 */
	protected void doOpeater(boolean isOverWrite)
	{
		LocalFM lfm = new LocalFM(this, this);
		lfm.init();

		int str = R.string.str_file_upload_message;
		// mFile's path here is the raw Intent value, without the home directory prefix that the OK
		// handler adds.
		if (EsUtil.localFileExist(mFile.getPath()))
		{
			TransferFM.getInstance().uploadFile(mFile, mRemotePath, 0,
					isOverWrite, null);
			str = R.string.str_file_upload_message;
		}
		else
		{
			str = R.string.str_file_no_file;
		}
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Moves up one level by cutting mRemotePath at its last slash, e.g. /__cloud/dev/docs becomes
	 * /__cloud/dev and is reloaded in the background.
	 */
	public void handleBack()
	{
		// Already at the top-level list: only the toolbar is reset, and there is nothing to
		// reload.
		if (mRemotePath.equals(""))
		{
			mOpeaterBack.setVisibility(View.INVISIBLE);
			mOpeaterNew.setEnabled(false);
			return;
		}

		int lastest = mRemotePath.lastIndexOf("/");
		mRemotePath = mRemotePath.substring(0, lastest);

		// Reaching /__cloud means the top level, so the local upload list is shown again and
		// mRemotePath is reset to empty with no remote call; e.g. /__cloud/dev ends here.
		if (mRemotePath.equals("/__cloud"))
		{
			mOpeaterBack.setVisibility(View.INVISIBLE);
			mOpeaterNew.setEnabled(false);
			mAdapter.setListItems(ESCommon.getInstance().getUploadList(this,
					R.string.dir_devices, R.string.easyfile_device));
			mAdapter.notifyDataSetChanged();
			mOpeaterOk.setEnabled(false);

			/*
			 * 回到根目录
			 */
			mRemotePath = "";
			mOpeaterName.setText("/");
			return;
		}

		// Deeper paths reload off the UI thread, and the progress dialog stays up until a delegate
		// callback closes it.
		showLoadProgress();
		new EsUpLoadActivity$5(this).start();

	}

	/**
	 * Sets the dialog's private mShowing flag by reflection on its superclass: false keeps the
	 * dialog on screen when the button's automatic dismiss runs, and true lets it close. Failures
	 * are only printed.
	 */
	protected void isDismiss(DialogInterface dialog, boolean opeater)
	{
		try
		{
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, opeater);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Back moves up a folder instead of closing the screen; at the top level it leaves the screen
	 * open.
	 */
	@Override
	public void onBackPressed()
	{
		handleBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// This must come before setContentView, because a window feature has to be requested
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easyfile_opeater);

		// The window is made square at 80% of the shorter display side, e.g. a 1280x800 display
		// gives 640x640.
		Display d = getWindowManager().getDefaultDisplay();
		Window window = this.getWindow();
		WindowManager.LayoutParams wp = window.getAttributes();

		/*
		 * 设置界面的宽高
		 */
		wp.width = wp.height = (int) (0.8 * ((d.getHeight() > d.getWidth()) ? d
				.getWidth() : d.getHeight()));

		window.setBackgroundDrawableResource(R.drawable.float_menu_bg);
		window.setAttributes(wp);

		/*
		 * 获取传入的文件信息
		 */
		Intent intent = getIntent();
		if (intent == null)
		{
			finish();
			return;
		}

		mFileName = intent.getStringExtra("file_name");
		mFilePath = intent.getStringExtra("file_path");
		mFileIcon = intent.getStringExtra("file_icon");
		mFileSize = intent.getLongExtra("file_size", -1);

		// A missing extra closes the screen before any UI is built; a size of -1 counts as
		// missing.
		if ((mFileName == null) || (mFilePath == null) || (mFileIcon == null)
				|| (mFileSize == -1))
		{
			finish();
			return;
		}

		mFile = new ESFile();
		mFile.setDirectory(false);
		mFile.setImageName(mFileIcon);
		mFile.setSize(mFileSize);
		mFile.setName(mFileName);
		mFile.setPath(mFilePath);

		// mTemSelect holds just this one file, which the upload size checks and the conflict check
		// read.
		mTemSelect.clear();
		mTemSelect.add(mFile);

		/*
		 * 加载布局内容
		 */
		initUI();
	}

	/**
	 * Opens a folder only when permission check 4 passes for its storage. The new-folder button
	 * then follows check 1 for the same path, and the listing loads in the background through mFM;
	 * taps on files change nothing.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		ESFile item = (ESFile) mAdapter.getListItems().get(position);
		String absolutePath = item.getPath();
		boolean per = ESCommon.getInstance().getPermissions(
				ESCommon.getInstance().getStorageControlFromAbsolutePath(
						absolutePath), 4);
		if (!per)
		{
			return;
		}

		if (item.isDirectory())
		{
			mOpeaterBack.setVisibility(View.VISIBLE);
			mRemotePath = item.getPath();
			String parentPath = mRemotePath;

			per = ESCommon.getInstance().getPermissions(
					ESCommon.getInstance().getStorageControlFromAbsolutePath(
							parentPath), 1);
			mOpeaterNew.setEnabled(per);
			showLoadProgress();
			new EsUpLoadActivity$6(this, item).start();
		}
	}

	/**
	 * Keeps only directory entries, editing the given list in place and returning it; null or
	 * empty lists come back unchanged. E.g. [docs/, a.txt, pics/] becomes [docs/, pics/].
	 */
	public ArrayList removeFile(ArrayList list)
	{
		ArrayList dir = null;

		if ((list != null) && (list.size() > 0))
		{
			dir = new ArrayList();
			for (int i = 0; i < list.size(); i++)
			{
				if (((ESFile) list.get(i)).isDirectory())
				{
					dir.add(list.get(i));
				}
			}
			list.clear();
			list.addAll(dir);
		}

		return list;
	}

	/**
	 * Asks whether to overwrite a same-named file: the positive slot holds Cancel and only closes,
	 * while the neutral slot uploads with overwrite. Back and outside taps cannot dismiss it.
	 */
	public void showCoverDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.easyfile_cover_content)
				.setPositiveButton(R.string.cancel,
						new EsUpLoadActivity$12(this))
				.setNeutralButton(R.string.str_cover_file_dialog_string,
						new EsUpLoadActivity$11(this)).create();

		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Does nothing while a progress dialog is already showing, so overlapping loads share one
	 * dialog.
	 */
	protected void showLoadProgress()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			return;
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.easyfile_loadprogress));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	/*
     * 非WiFi网络下传输文件时提示
     */
	protected void showNetworkDialog(String key, String str)
	{
		// The OK handler saves the checkbox state under key and then runs the conflict check;
		// Cancel only closes.
		View v = LayoutInflater.from(this)
				.inflate(R.layout.query_dialog, null);
		CheckBox check = (CheckBox) v
				.findViewById(R.id.query_check_button);
		TextView textView = (TextView) v.findViewById(R.id.query_content);
		textView.setText(str);

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.str_query_title)
				.setIcon(android.R.drawable.ic_dialog_info).setView(v)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new EsUpLoadActivity$8(this, check, key))
				.setNegativeButton(R.string.cancel,
						new EsUpLoadActivity$7(this)).create();

		dialog.show();
	}

	/**
	 * Asks for a folder name, with the text listener stripping special characters and capping
	 * length as the user types. Cancel sits in the positive slot and closes the dialog; OK sits in
	 * the neutral slot and keeps the dialog open on empty input.
	 */
	protected void showNewDirDialog()
	{
		View view = LayoutInflater.from(this).inflate(
				R.layout.easyfile_new_dir, null);
		EditText text = (EditText) view
				.findViewById(R.id.copy_new_dir_text);
		text.addTextChangedListener(new EsUpLoadActivity$TextListener(this, text));

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setView(view)
				.setTitle(R.string.easyfile_new_title)
				.setPositiveButton(R.string.cancel,
						new EsUpLoadActivity$10(this))
				.setNeutralButton(R.string.ok,
						new EsUpLoadActivity$9(this, text)).create();

		dialog.show();
		// Requests the soft keyboard so the name can be typed at once.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mInputMethodManager.showSoftInput(text, 0);
		mInputMethodManager.toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Hands the listing to the adapter as both items and cache before removeFile strips files from
	 * that same list object; reattaching the adapter redraws the view.
	 */
	protected void updateData(ArrayList list)
	{
		mAdapter.setListItems(list);
		mAdapter.setCache(list);
		removeFile(list);
		mOpeaterList.setAdapter(mAdapter);
	}
}
