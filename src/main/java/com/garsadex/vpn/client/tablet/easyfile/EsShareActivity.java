/*
 * Receives a file shared from another app, copies it into a hidden staging folder under the user's
 * local home, and lets the user pick a destination folder, local or cloud, for it. onCreate
 * resolves the shared Uri to a filesystem path (handleShare, getSharablePath) and copies it
 * (copyFile), which fills the name, path, size and icon fields used to build mFile. initUI then
 * shows a root list, and folder taps or Back list directories through LocalFM or CloudFM, whose
 * results come back via the DelegateListener callbacks. Confirming either moves the staged copy
 * into a local folder or hands mFile to TransferFM for upload, after a network check and a
 * same-name check.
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
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.easyfile.data.EsUploadAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class EsShareActivity extends Activity implements OnItemClickListener, DelegateListener {
	/**
	 * Name of the staging folder created under "<local home>/__local" that holds copies of shared
	 * files until they are moved or uploaded.
	 */
	private static final String SHARE_FILE = ".share";
	private CloudFM mFM;
	
	protected TextView mOperaterTitle = null;
    protected View mOperaterDir = null;
	protected Button mOpeaterBack = null;
	protected Button mOpeaterNew = null;
	protected Button mOpeaterOk = null;
	protected Button mOpeaterCancel = null;
	protected TextView mOpeaterName = null;
	protected Dialog mOpeaterDialog = null;
	private ListView mOpeaterList = null;
	private String mFileName = "";
	private String mFilePath = "";
	private String mFileIcon = "";
	protected EsUploadAdapter mAdapter = null;
	private long mFileSize = 0;
	private ESFile mFile = null;
	/**
	 * Files to upload; onCreate fills it with mFile alone, and it feeds the size shown in the
	 * network prompt and the name clash test.
	 */
	protected ArrayList mTemSelect = new ArrayList();
	/**
	 * Folder currently browsed as destination: "" at the root list, otherwise an absolute path
	 * starting with "/__local" or a cloud path.
	 */
	protected String mRemotePath = "";
	private int mNetType;
	private int mNetSubType;
	private ProgressDialog mProgressDialog = null;
	private Uri uri = null;
	/**
	 * Staging folder path, set by copyFile and read again by doOpeater to find the staged copy.
	 */
	private String srcPath = "";
	
	/**
	 * Root list: a "/__local" folder entry first, then the upload roots that ESCommon supplies for
	 * the work and public cloud labels.
	 */
	private ArrayList addRootList() {
		ArrayList list = new ArrayList();
		
		ESFile localfmDirEntry = new ESFile();
		localfmDirEntry.setName(getString(R.string.es_local_file));
		localfmDirEntry.setImageName("folder");
		localfmDirEntry.setPath("/__local");
		localfmDirEntry.setDirectory(true);
		list.add(localfmDirEntry);

		list.addAll(ESCommon.getInstance().getUploadList(this,
			R.string.es_cloud_work,R.string.es_cloud_public));

		return list;
	}

	/**
	 * Codes of 100 and up index easy_file_http_error_1 after subtracting 100, lower codes index
	 * easy_file_http_error; indexes of 0 or below, or past the array end, fall back to 28 and 23.
	 * Example: 105 shows entry 5 of the first array, while 100 becomes 0 and so shows entry 28.
	 */
	private void handleErrMsg(int errCode) {
		String msg;
		if (errCode >= 100) {
			errCode -= 100;
			if(errCode >= this.getResources().getStringArray(
					R.array.easy_file_http_error_1).length
					|| errCode <= 0) {
				errCode = 28;
			}

			msg = getResources().getStringArray(R.array.easy_file_http_error_1)[errCode];
		} else {
			if(errCode >= this.getResources().getStringArray(
					R.array.easy_file_http_error).length
					|| errCode <= 0) {
				errCode = 23;
			}
			msg = getResources().getStringArray(R.array.easy_file_http_error)[errCode];
		}
		Toast.makeText(EsShareActivity.this,msg,
				Toast.LENGTH_SHORT).show();
	}
	
	
	private void handleShare(Intent intent) {
		String fileStr = "";
		String uriScheme = uri.getScheme();
		if (uriScheme.equals("content")) {
			String[] projection = {MediaColumns.DATA};
			Cursor cursor = managedQuery(uri, projection,
					null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
			cursor.moveToFirst();
			fileStr = cursor.getString(column_index);
		} else if (uriScheme.equals("file")) {
			fileStr = uri.toString().replace("file://", "");
		} else {
			Toast.makeText(this, R.string.es_share_file_excep, Toast.LENGTH_SHORT).show();
			this.finish();
		}
		
		String path = Uri.decode(fileStr);
		if (path != null && !path.equals("")){
			File destFile = new File(path);
			String canonicalPath = getSharablePath(destFile);
			if (!destFile.exists() || !destFile.canRead() || canonicalPath == null) {
				Toast.makeText(this, R.string.es_share_file_excep, Toast.LENGTH_SHORT).show();
				this.finish();
			} else if (!copyFile(canonicalPath, destFile.getName())) {
				Toast.makeText(this, R.string.es_share_file_excep, Toast.LENGTH_SHORT).show();
				this.finish();
			}
		} else {
			Toast.makeText(this, R.string.es_share_file_excep, Toast.LENGTH_SHORT).show();
			this.finish();
		}
		return;
	}
	
	/**
	 * Works on canonical paths so symlinks and ".." segments cannot hide the real location. A file
	 * inside the user's local home is accepted even if that home lies within the app's data dir.
	 * Any other file under the app's private data dir yields null, and an IOException also yields
	 * null.
	 */
	private String getSharablePath(File file) {
		try {
			String target = file.getCanonicalPath();
			String home = ESCommon.getInstance().getUserLocalHomeDir();
			if (home != null && !home.equals("")
					&& isInsideDir(target, new File(home).getCanonicalPath())) {
				return target;
			}
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return isInsideDir(target, dataDir) ? null : target;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * The separator is appended to base so that "/data/apple" does not count as inside
	 * "/data/app", while "/data/app" itself and "/data/app/x" both do.
	 */
	private static boolean isInsideDir(String target, String base) {
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	/**
	 * Runs after onCreate has set mFileName, since the title is formatted with it. OK and New stay
	 * disabled, and Back hidden, until a folder is opened. TransferFM's listener is pointed at
	 * this activity so upload callbacks arrive here.
	 */
	private void initUI() {
		mOperaterTitle = (TextView) findViewById(R.id.opeater_title);
		mOpeaterBack = (Button) findViewById(R.id.dir_back);
		mOpeaterName = (TextView) findViewById(R.id.dir_title);
		mOpeaterNew = (Button) findViewById(R.id.dir_new);
		mOpeaterCancel = (Button) findViewById(R.id.es_opeater_cancel);
		mOpeaterOk = (Button) findViewById(R.id.es_opeater_ok);
		mOpeaterList = (ListView) findViewById(R.id.dir_list);		    
			    
		mOpeaterName.setText("/");
		
		mAdapter = new EsUploadAdapter(this);
	    mAdapter.setListItems(addRootList());
	    String title = this.getString(R.string.es_opeater_dir_title, mFileName);
	    mOperaterTitle.setText(title);
	    mOpeaterOk.setText(R.string.es_opeater_upload_title);

	    mOpeaterList.setOnItemClickListener(this);
	    mOpeaterList.setAdapter(mAdapter);
	    mOpeaterOk.setEnabled(false);
	        
	    mOpeaterBack.setVisibility(View.INVISIBLE);

	    mOpeaterNew.setEnabled(false);
	    mFM = new CloudFM(this, this);
        mFM.init();
 
        TransferFM.getInstance().setListener(this);
        
		mOpeaterCancel.setOnClickListener(new OnClickListener() {
			public  void onClick(View v) {
				EsShareActivity.this.finish();
			}
		});
		
		mOpeaterOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The network check is skipped when the destination is on the device, because only
				// cloud uploads need a connection.
				String localPath = "/__local";
				boolean isDesInLocal = false;
				if (mRemotePath.startsWith(localPath)) {
					isDesInLocal = true;
				} 
				if (!detectNetwork() && !isDesInLocal) {
					String tip = EsShareActivity.this.getString(R.string.es_upload_net_fail,
							EsUtil.convertUnit(EsShareActivity.this, EsUtil.getFileSize(mTemSelect)));
					showNetworkDialog("check_wifi", tip);
				} else{
					checkSameFile();
				}
			}

		});
		
		mOpeaterBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				handleBack();
			}
		});

		mOpeaterNew.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showNewDirDialog();
			}
		});
	}
	
	/**
	 * Used when SettingCache.offlineFlag is false: the shared Uri is saved in SettingCache, and
	 * the app's own launch intent is re-sent as ACTION_SEND with the same stream in a fresh task,
	 * after which this activity closes.
	 */
	private void startApp(Intent intent) {
		Uri parcelableUri = (Uri) intent
				.getParcelableExtra(Intent.EXTRA_STREAM);
		SettingCache.getInstance().setOfflineUpload(parcelableUri.toString());
		Intent Share = new Intent();
		Share =  getPackageManager().getLaunchIntentForPackage(
		this.getPackageName());
		Share.putExtra(Intent.EXTRA_STREAM,
		parcelableUri);
		Share.setAction(Intent.ACTION_SEND);
		Share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		| Intent.FLAG_ACTIVITY_CLEAR_TOP
		| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		EsShareActivity.this.startActivity(Share);
        finish();
	}
	
	/**
	 * Names are compared case-insensitively against the adapter cache from the last listing. A
	 * match opens the overwrite dialog and returns true; otherwise the file is sent at once with
	 * overwrite set and false is returned.
	 */
	protected boolean checkSameFile() {
	    ArrayList left = mAdapter.getCache();
	    boolean needOverWrite = false;
	    for (int i = 0; i < left.size(); i++) {
	        for (int j = 0; j < mTemSelect.size(); j++) {
	            if(((ESFile) mTemSelect.get(j)).getName().equalsIgnoreCase(((ESFile) left.get(i)).getName())) {
	                needOverWrite = true;
	                break;
	            }
	        }
	        if (needOverWrite == true) {
	            break;
	        }
	    }
	    if (needOverWrite == true) {
	        showCoverDialog();
	        return true;
	    } else {
	        doOpeater(true);
	        return false;
	    }
	}
	
	
	/**
	 * Copies src into the staging folder, adding a counter to the name when a copy already exists.
	 * Example: if "a.txt" is taken, "a(1).txt" is tried, then "a(2).txt". For "a", lastIndexOf
	 * returns -1 and substring throws, giving "a(1)". The progress dialog is shown for the copy
	 * and dismissed on both the success and the failure path.
	 */
	protected boolean copyFile(String src, String name) {
	    showLoadProgress();
		LocalFM localFM = new LocalFM(this, this);
		localFM.init();
		srcPath = ESCommon.getInstance().getUserLocalHomeDir() + "/__local" + File.separator + SHARE_FILE;
		File shareFile = new File(srcPath);
		if(!shareFile.exists()){
			shareFile.mkdir();
		}
		File destFile = new File(srcPath + File.separator + name);
		if (destFile.exists()) {
			int i = 1;
			String base = name;
			do {
				try {
					name = base.substring(0, base.lastIndexOf(".")) + "(" 
							+ i + ")" + base.substring(base.lastIndexOf("."));
				} catch (StringIndexOutOfBoundsException e) {
					name = base + "(" + i + ")";
				}
				destFile = new File(srcPath + File.separator + name);
				i++;
			} while (destFile.exists());
		}
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(src);
			os = new FileOutputStream(srcPath + File.separator + name);
			// Streams in 1024-byte chunks until read returns no more data; any exception dismisses
			// the progress dialog and returns false.
			byte[] buffer = new byte[1024];
			int len = 0;
			while((len = is.read(buffer)) > 0){
				os.write(buffer,0,len);
			}
			is.close();
			os.close();
		} catch (Exception e) {
			disLoadProgress();
			return false;
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) { }
			try { if (os != null) os.close(); } catch (IOException e) { }
		}
		File file = new File(srcPath + File.separator + name);
		int index = file.getPath().lastIndexOf(".");
		// The icon name is the text after the last dot in the staged path, or "file" when there is
		// none.
		mFileIcon = (index == -1) ? "file" : file.getPath().substring(index + 1);
		mFileSize = file.length();
		mFileName = file.getName();
		index = localFM.getUserLocalHomeDir().length();
		// The stored path is relative to the local home, for example "/__local/.share/a.txt",
		// matching the form ESFile paths take in this class.
		mFilePath = file.getPath().substring(index);
		disLoadProgress();
		return true;
	}
	
	/**
	 * Type 1 is ConnectivityManager.TYPE_WIFI and always allows the upload. On other networks the
	 * "check_wifi" setting decides: 0 returns false so the caller asks first, and any other value
	 * returns true. With no connected network a toast is shown but true is still returned.
	 */
	protected boolean detectNetwork() {
		ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
        	mNetType = networkInfo.getType();
        	mNetSubType = networkInfo.getSubtype();

    		if (mNetType == 1) {
    			return true;
    		} else if (mNetSubType == 1) { 
    		} else {
    			
    		}
    		if (EsUtil.getConfig(this, "check_wifi", 0) == 0) {
    			return false;
    		} else {
    			return true;
    		}
        } else {
        	Toast.makeText(this, R.string.es_no_network, Toast.LENGTH_SHORT).show();
        }
        return true;
	}

	/**
	 * Ignored once the activity is finishing. Type 3 gets its own upload error toast; any other
	 * type is passed to handleErrMsg as an error code.
	 */
	@Override
	public void didFailedWithOperationType(int number, int operaterType) {
		if (isFinishing()) {
			return;
		}
		if (operaterType == 3) {
			disLoadProgress();
			Toast.makeText(this, R.string.easy_file_del_error_upload,
					Toast.LENGTH_SHORT).show();
			return;
		}
		disLoadProgress();
 		handleErrMsg(operaterType);
	}

	@Override
	public void didSuccessWithOperationType(int arg2, Object data) {
		if (isFinishing()) {
			return;
		}
		disLoadProgress();
		switch (arg2) {
		case 0:
			updateData((ArrayList) data);
			mOpeaterOk.setEnabled(EsUtil.checkUpLoadFile(mTemSelect,
							mRemotePath));
			mOpeaterName.setText(ESCommon.getInstance()
				.displayPathFromAbsolutePath(EsShareActivity.this,
					mRemotePath, R.string.es_local_file, R.string.es_cloud_work, R.string.es_cloud_public));
			break;
		case 4:
			updateData((ArrayList) data);
			break;
		}
	}
	
	/**
	 * removeFile strips non-folder entries from the list in place, so only folders are offered as
	 * destinations. Setting the adapter again makes the ListView rebuild its rows.
	 */
	protected void updateData(final ArrayList list) {
		mAdapter.setListItems(list);
		mAdapter.setCache(list);
		removeFile(list);
		mOpeaterList.setAdapter(mAdapter);
	}

	/**
	 * Safe to call when no progress dialog was ever created.
	 */
	public void disLoadProgress() {
		if (mProgressDialog == null) {
			return;
		}
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * For a local destination, the staged copy is renamed into "<local home><mRemotePath>/<name>",
	 * deleting any file already there first. For a cloud destination, mFile is queued on
	 * TransferFM. Either way a toast is shown and the activity finishes, so overWrite only reaches
	 * the upload call.
	 */
	protected void doOpeater(boolean overWrite) {
		LocalFM localFM = new LocalFM(this, this);
		localFM.init();
		int msg;
		File file = null;
		Toast toast = null;
		if (mRemotePath.startsWith("/__local")) {
			file = new File(srcPath + File.separator + mFileName);
			if (!file.exists()) {
				toast = Toast.makeText(this, 2131493500,Toast.LENGTH_SHORT);
			} else {
				String path = ESCommon.getInstance().getUserLocalHomeDir()
						+ mRemotePath + File.separator + mFileName;
				File desFile = new File(path);
				if (desFile.exists()) {
					desFile.delete();
				}
				file.renameTo(desFile);
				toast = Toast.makeText(this, R.string.es_share_success, Toast.LENGTH_SHORT);
			}
		} else {
			if (!EsUtil.localFileExist(mFile.getPath())) {
				toast = Toast.makeText(this, 2131493500,Toast.LENGTH_SHORT);
			} else {
				TransferFM.getInstance().uploadFile(mFile, mRemotePath,
						0, overWrite, null);
				msg = R.string.es_upload_msg_1;
				toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			}
		}
		
		toast.show();
		this.finish();
	}
	
	/**
	 * Back walks up one level. At the root it closes the activity, and from "/__local" it returns
	 * to the root list. Otherwise the last path segment is cut off; landing on "/__cloud" also
	 * means the root list. Example: "/__cloud/x" becomes "/__cloud" and shows the roots, while
	 * "/__local/a/b" lists "/__local/a".
	 */
	public void handleBack() {
		if (mRemotePath.equals("")) {

			mOpeaterBack.setVisibility(View.INVISIBLE);

			mOpeaterNew.setEnabled(false);
			finish();
		} else if (mRemotePath.equals("/__local")) {
			mOpeaterBack.setVisibility(View.INVISIBLE);

			mOpeaterOk.setEnabled(false);

			mAdapter.setListItems(addRootList());
			mAdapter.notifyDataSetChanged();

			mOpeaterNew.setEnabled(false);
			mRemotePath = "";
			mOpeaterName.setText("/");
		} else {
			int index = mRemotePath
					.lastIndexOf("/");
			mRemotePath = mRemotePath.substring(0, index);
			if (mRemotePath.equals("/__cloud")) {
				mOpeaterBack.setVisibility(View.INVISIBLE);

				mOpeaterNew.setEnabled(false);

				mAdapter.setListItems(addRootList());
				mAdapter.notifyDataSetChanged();

				mOpeaterOk.setEnabled(false);
				mRemotePath = "";
				mOpeaterName.setText("/");
			} else if (mRemotePath.startsWith("/__local")) {
				LocalFM localFM = new LocalFM(this, this);
				localFM.init();
				localFM.listDirectory(mRemotePath, false);
			} else {
				// Cloud listings run on a worker thread with the progress dialog up; the result
				// comes back through didSuccessWithOperationType.
				showLoadProgress();
				new Thread() {
					public void run() {
						CloudFM cloudFM = new CloudFM(EsShareActivity.this, EsShareActivity.this);
						cloudFM.init();
						cloudFM.listDirectory(mRemotePath, false);
					}
				}.start();
			}
		}
	}
	
	/**
	 * Sets the private mShowing field of the dialog's superclass through reflection. New-folder
	 * handlers pass false when the input is rejected and true on cancel; reflection errors are
	 * only printed.
	 */
	protected void isDismiss(DialogInterface dialog, boolean isClose) {
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, isClose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}
	
	
	/**
	 * The no-title feature is requested before setContentView, which Android requires for window
	 * features.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easy_file_opeater_dialog);
		Intent intent = getIntent();
		if (intent == null) {
			this.finish();
			return;
		}
		String action = intent.getAction();
		String type = intent.getType();
		String path = intent.getStringExtra("upload_path");
		// When the offline flag is false, the share is handed to the main launch activity instead
		// of being handled here.
		if (SettingCache.offlineFlag == false) {
			startApp(intent);
			return;
		}
		if (Intent.ACTION_SEND.equals(action)) {
			// A typed ACTION_SEND carries the file in EXTRA_STREAM; an untyped one may give a path
			// string in the "upload_path" extra.
			if (type != null) {
				uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);	
			} else if (path != null) {
				uri = Uri.parse(path);
			}
			if (uri != null) {
				handleShare(intent);
			} else {
				Toast.makeText(EsShareActivity.this, R.string.es_share_file_excep,
						Toast.LENGTH_SHORT).show();
				this.finish();
			}
		}
		
		if(mFileName == null || mFilePath == null || mFileIcon == null || mFileSize == -1){
			finish();
			return;
		}
		
		// mFile describes the staged copy; its path is the one doOpeater checks before uploading.
		mFile = new ESFile();
		mFile.setDirectory(false);
		mFile.setImageName(mFileIcon);
		mFile.setSize(mFileSize);
		mFile.setName(mFileName);
		mFile.setPath(mFilePath);
		
		mTemSelect.clear();
		mTemSelect.add(mFile);
		initUI();
	}

	@Override
	public void onItemClick(AdapterView parent, final View v, int position, long id) {
	    final ESFile file =  (ESFile)mAdapter.getListItems().get(position);
		
		if (file.isDirectory()) {
			mOpeaterBack.setVisibility(View.VISIBLE);
			mRemotePath = file.getPath();
			
			if (ESCommon.getInstance().getPermissions(ESCommon.getInstance()
					.getStorageControlFromAbsolutePath(mRemotePath), 1)) {
				mOpeaterNew.setEnabled(true);
			} else {
				mOpeaterNew.setEnabled(false);
			}
			if (mRemotePath.startsWith("/__local")) {
				LocalFM localFM = new LocalFM(EsShareActivity.this, EsShareActivity.this);
				localFM.init();
				localFM.listDirectory(file.getPath(), false);
			} else {
				showLoadProgress();
				new Thread() {
					public void run() {
						CloudFM cloudFM = new CloudFM(EsShareActivity.this, EsShareActivity.this);
						cloudFM.init();
						cloudFM.listDirectory(file.getPath(), false);
					}
				}.start();
			}
		} 
	}
	
	/**
	 * Keeps only directory entries, rewriting the given list in place and returning it; null or
	 * empty input is returned untouched.
	 */
	public ArrayList removeFile(ArrayList src) {
		if (src != null && src.size() > 0) {
			ArrayList left = new ArrayList();
			for (int i = 0; i < src.size(); i++) {
				if (((ESFile) src.get(i)).isDirectory()) {
					left.add(src.get(i));
				}
			}
			src.clear();
			src.addAll(left);
		}
		return src;
	}

	/**
	 * The positive button carries the cancel label and just closes. The neutral button overwrites
	 * through doOpeater(true). Touches outside and the Back key cannot close it.
	 */
	public void showCoverDialog() {
		Dialog dialog = new AlertDialog.Builder(EsShareActivity.this)
				.setTitle(R.string.es_upload_coverdialog)
				.setPositiveButton(R.string.es_dialog_cancel_title,
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int which) {
				        dialog.dismiss();
				    }
				})
				.setNeutralButton(R.string.es_upload_coverok,
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        doOpeater(true);
				        dialog.dismiss();
				    }
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	
	/**
	 * Returns early while a progress dialog is already showing, so nested loads share one dialog.
	 */
	protected void showLoadProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
		    return;
		}
		mProgressDialog = new ProgressDialog(EsShareActivity.this);
		mProgressDialog.setMessage(getString(R.string.es_loading_title));
		mProgressDialog.show();
	}
	
	/**
	 * OK stores the checkbox as 1 or 0 under key, then continues with checkSameFile. Storing 1
	 * under "check_wifi" makes later detectNetwork calls return true on non-Wi-Fi networks, so
	 * this prompt is skipped. Cancel just closes.
	 */
	protected void showNetworkDialog(final String key, final String string) {
		LayoutInflater factory = LayoutInflater.from(EsShareActivity.this);
		final View view = factory.inflate(R.layout.easy_file_flow_alert_layout, null);  
		final CheckBox box = (CheckBox) view.findViewById(R.id.convert_check_box);  
		((TextView) view.findViewById(R.id.convert_hint_notice)).setText(string);
		Dialog dialog = new AlertDialog.Builder(EsShareActivity.this)
				.setTitle(R.string.es_upload_tittle)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(R.string.es_dialog_ok_title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int config = box.isChecked() ? 1 : 0;
						EsUtil.putConfig(EsShareActivity.this, key, config);
						checkSameFile();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.es_dialog_cancel_title,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
				}).create();
		dialog.show();
	}
	
	/**
	 * OK rejects blank names, platforms that use '\\' as separator, and names EsUtil flags as
	 * illegal, keeping the dialog open with a toast. A valid trimmed name is passed to
	 * LocalFM.isExistSub with the current folder.
	 */
	protected void showNewDirDialog() {
		LayoutInflater factory = LayoutInflater
				.from(EsShareActivity.this);  
		final View view = factory.inflate(R.layout.easy_file_dir_creat_alert,
						null);

		EditText edit = (EditText) view.findViewById(R.id.dir_new_et);
		edit.addTextChangedListener(new ShareTextListener(EsShareActivity.this,
				edit));
		Dialog dialog = new AlertDialog.Builder(EsShareActivity.this)
				.setView(view)
				.setTitle(R.string.es_new_dir_title)
				.setPositiveButton(R.string.es_dialog_cancel_title,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isDismiss(dialog, true);
					}
				})
				.setNeutralButton(R.string.es_dialog_ok_title,
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
			            String name = ((EditText)view.findViewById(R.id.dir_new_et)).getText().toString();
			            if (name == null || name.trim().equals("")) {
			                isDismiss(dialog, false);
			                Toast.makeText(EsShareActivity.this, R.string.es_msg6, Toast.LENGTH_LONG).show();
			            }  else {
				            if (File.separatorChar == '\\'){
				                isDismiss(dialog, false);
				                Toast.makeText(EsShareActivity.this, R.string.es_fail_info_2, Toast.LENGTH_LONG).show();
				            } else {
				            	name = name.trim();
								boolean isIllegal = EsUtil.isIllegalFileName(name);
			                	if (isIllegal) {
			                		isDismiss(dialog, false);
			                		Toast.makeText(EsShareActivity.this, R.string.easy_file_illegal_dir_name, Toast.LENGTH_SHORT).show();
			                		return;
			                	}
				                LocalFM localFM = new LocalFM(EsShareActivity.this, EsShareActivity.this);
				                localFM.init();
				                localFM.isExistSub(name, mRemotePath);

				            }
			            }
				    }
				}).create();

		dialog.show();
		// The soft keyboard is requested once the dialog is visible, so the name field can be
		// typed into straight away.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, 0);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
