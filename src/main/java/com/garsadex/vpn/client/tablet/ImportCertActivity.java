/*
 * Lets the user browse external storage for .p12 and .pfx files, decrypt the chosen one with a
 * password, and copy it into the app's private files. onCreate lists the storage root through
 * FileListAdapter. A click on a directory moves up or down a level and lists it again. A click on
 * a certificate stores it in mSelectedFile and opens the password dialog. That dialog runs
 * importCert on a background task and either returns the file path and certificate user name to
 * the caller or opens one of the error dialogs. mSelectedFile and mDepth are shared between the
 * click handler, the dialogs and the background task.
 */
package com.garsadex.vpn.client.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.auth.AuthFailedException;
import com.garsadex.vpn.client.service.auth.AuthTimeoutException;
import com.garsadex.vpn.client.service.auth.PKCS12Cert;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class ImportCertActivity extends Activity {
	private static final String TAG = "ImportCert";
	/**
	 * Managed dialog ids passed to showDialog; onCreateDialog builds the matching dialog the first
	 * time each id is shown.
	 */
	private static final int DIALOG_CERT_PASSWORD = 1;
	private static final int DIALOG_WRONG_PASSWORD = 2;
	private static final int DIALOG_INVALID_CERT = 3;
	private static final int DIALOG_CERT_EXIST = 4;
	
	/**
	 * Certificate chosen in the list; the background import and onPostExecute read it, and each
	 * dismiss path of the dialogs resets it to null.
	 */
	File mSelectedFile;
	/**
	 * Levels below the starting directory; 0 means the root, where the list has no "up" row.
	 */
	int mDepth;
	

	/**
	 * Backs the file list; away from the root, row 0 is the parent directory and every real entry
	 * is shifted down by one.
	 */
	private class FileListAdapter extends BaseAdapter{
		private LayoutInflater mLayoutInflater;
		private File mBasePath;
		private boolean mIsRoot;
		private File[] mFiles;

		public FileListAdapter(ImportCertActivity activity, File basePath, boolean isRoot) {
			mLayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mBasePath = basePath;
			mIsRoot = isRoot;
			
			// Keeps directories whose names don't start with a dot, plus files ending in .p12 or
			// .pfx in any letter case.
			mFiles = basePath.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if(pathname.isDirectory() && !pathname.getName().startsWith("."))
						return true;
					String name = pathname.getName().toLowerCase();
					if(name.endsWith(".p12") || name.endsWith(".pfx"))
						return true;
					return false;
				}
			});
			// unreadable directories yield no listing
			if(mFiles == null)
				mFiles = new File[0];
		}

		@Override
		public int getCount() {
			// For example, three entries below the root give four rows, the extra one being the up
			// row.
			int count = mFiles.length;
			if(!mIsRoot)
				count++;
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Maps a row to an entry: below the root, row 2 becomes mFiles[1] and row 0 returns
			// the parent directory; at the root, rows map straight to mFiles.
			if(position>0 || mIsRoot){
				if(!mIsRoot)
					position--;
				return mFiles[position];
			}
			else{
				return mBasePath.getParentFile();
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, so both the icon and the name are set on every call.
			if(convertView==null)
				convertView = mLayoutInflater.inflate(R.layout.import_cert_file, null);
			
			if(position>0 || mIsRoot){
				if(!mIsRoot)
					position--;
				File f = mFiles[position];
				
				if(f.isDirectory())	((ImageView)convertView.findViewById(R.id.import_cert_file_icon)).setImageResource(R.drawable.fb_folder);
				else				((ImageView)convertView.findViewById(R.id.import_cert_file_icon)).setImageResource(R.drawable.fb_file);
				
				((TextView)convertView.findViewById(R.id.import_cert_file_name)).setText(f.getName());				
			}
			else{
				((ImageView)convertView.findViewById(R.id.import_cert_file_icon)).setImageResource(R.drawable.fb_up);
				((TextView)convertView.findViewById(R.id.import_cert_file_name)).setText(R.string.dir_up);	
			}
			
			return convertView;
		}		
	}
	
	private Dialog createCertExistDialog() {
		return new AlertDialog.Builder(this)
			.setTitle(R.string.import_certificate)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(R.string.cert_exist)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSelectedFile = null;
				}
			})
			.create();
	}
	
	private Dialog createCertPasswordDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.asppwddialog, null);
		final EditText pass = (EditText) view.findViewById(R.id.dialog_pwd_passwordInput);
		return new AlertDialog.Builder(this)
			.setTitle(R.string.certificate_password)
			.setView(view)
			.setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncTask<Void, Void, Integer>() {
								private ProgressDialog mDialog;

								@Override
								protected void onPreExecute() {
									mDialog = ProgressDialog.show(ImportCertActivity.this, "", getString(R.string.decrypting_password), true, false);
								}

								private PKCS12Cert mCert;
								
								// Turns the import outcome into a code for onPostExecute: 0 on
								// success, 1 for IOException, 2 for AuthTimeoutException, 3 for
								// AuthFailedException and -1 for anything else.
								@Override
								protected Integer doInBackground(Void... params) {
									try {
										mCert = importCert(mSelectedFile, pass.getText().toString());
										return 0;
									}
									catch(IOException e){
										return 1;
									}
									catch (AuthTimeoutException e) {
										return 2;
									}
									catch (AuthFailedException e) {
										return 3;
									}
									catch (Exception e){
										return -1;
									}
								}

								@Override
								protected void onPostExecute(Integer result) {
									mDialog.dismiss();
									
									// Code 1 asks for the password again, and code 3 (importCert
									// uses it for a name clash) shows the cert-exists dialog.
									// Codes 2 and -1 both show the invalid-certificate dialog.
									if(result == 0){
										Intent data = new Intent();
										// The path returned is the one picked on storage, not the
										// private copy made by importCert.
										data.putExtra("fileName", mSelectedFile.getAbsolutePath());
										data.putExtra("userName", mCert.getCertUserName());
										setResult(Activity.RESULT_OK, data);
										finish();
									}
									else if(result == 1)
										showDialog(DIALOG_WRONG_PASSWORD);
									else if(result == 3)
										showDialog(DIALOG_CERT_EXIST);
									else
										showDialog(DIALOG_INVALID_CERT);
								}

							}.execute();
						}})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSelectedFile = null;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mSelectedFile = null;
				}
			})
			.create();
	}
	
	private Dialog createInvalidCertDialog() {
		return new AlertDialog.Builder(this)
			.setTitle(R.string.import_certificate)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.invalid_certificate)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSelectedFile = null;
				}
			})
			.create();		
	}
	
	private Dialog createWrongPasswordDialog() {
		return new AlertDialog.Builder(this)
			.setTitle(R.string.import_certificate)
			.setMessage(R.string.wrong_password_certificate)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retry leaves mSelectedFile set, so the reopened password dialog works on the
					// same file.
					showDialog(DIALOG_CERT_PASSWORD);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSelectedFile = null;
				}
			})
			.setCancelable(false)
			.create();			
	}
	
	/**
	 * Opens the file as PKCS12 with the given password and saves it into private storage under the
	 * same name, encrypted with PKCS12Cert.getCryptKey(). Existing exception types mark the
	 * rejections: AuthFailedException when a file of that name is already stored, and
	 * AuthTimeoutException when the certificate has no user name.
	 */
	final PKCS12Cert importCert(File file, String password) throws AuthFailedException, AuthTimeoutException, IOException{
		try {
			PKCS12Cert c = new PKCS12Cert(file, password);
			// The destination is keyed only by the file name, so two sources named "a.p12" in
			// different folders collide.
			File dest = getFileStreamPath(file.getName());
			if(dest.exists()){
				Log.warn(TAG, "Cert file of same name detected: " + file.getName());
				throw new AuthFailedException();
			}
			// The copy is written before the user-name check, so the check below must delete it on
			// failure or a later import of the same name would be refused.
			c.save(dest, PKCS12Cert.getCryptKey());
			
			if(c.getCertUserName()==null){	// 证书中无CN字段
				Log.warn(TAG, "Can't find CN field in certificate. SUBJECT = " + c.getSubject());				
				dest.delete();
				throw new AuthTimeoutException();
			}
			return c;
		}
		catch (IOException e){
			Log.debug(TAG, "CertificateException (wrong password?)", e);
			throw e;
		} catch (AuthTimeoutException e) {
			Log.warn(TAG, "No X.509 certificate found in PKCS12 key store", e);			
			throw e;
		} catch (Exception e){
			Log.error(TAG, "Failed reading PKCS12 certificate", e);
			throw e;
		}		
	}

	/**
	 * Managed dialogs are reused after creation, so the password field is emptied each time the
	 * dialog is shown.
	 */
	private void prepareCertPasswordDialog(Dialog dialog){
		((EditText)dialog.findViewById(R.id.dialog_pwd_passwordInput)).setText("");
	}
	
	final void showPath(File path){
		// The adapter gets the root flag from mDepth, so mDepth must already be updated before
		// this is called.
		FileListAdapter fla = new FileListAdapter(this, path, mDepth==0);
		((ListView)findViewById(R.id.file_list)).setAdapter(fla);
		setTitle(path.getAbsolutePath());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When modules are missing or the locale has changed, saved state is dropped, the app is
		// restarted at its entry point, and no layout is ever set.
		if(SystemConfiguration.getInstance().isNoModules() || AppUtils.hasLocaleChanged()){
			super.onCreate(null);
			ProcessUtils.restartECToEntry(this);
			return;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_cert);
		
		((ListView)findViewById(R.id.file_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				File target = (File)parent.getItemAtPosition(position);
				
				if(target.isDirectory()){
					// Row 0 is the up row only when mDepth > 0; at the root, row 0 is a real
					// directory and counts as a step down.
					if(position==0 && mDepth>0)	mDepth--;	// 返回上级目录
					else						mDepth++;	// 进入下级目录
					showPath(target);
				}
				else{
					mSelectedFile = target;
					showDialog(DIALOG_CERT_PASSWORD);
				}
			}
		});
		
		mSelectedFile = null;
		
		// Starts at /sdcard, or at /mnt/sdcard when /sdcard doesn't exist; the fallback isn't
		// checked.
		File root = new File("/sdcard");
		if(!root.exists())
			root = new File("/mnt/sdcard");
		
		mDepth = 0;
		showPath(root);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
		case DIALOG_CERT_PASSWORD:
			return createCertPasswordDialog();
		case DIALOG_WRONG_PASSWORD:
			return createWrongPasswordDialog();
		case DIALOG_INVALID_CERT:
			return createInvalidCertDialog();
		case DIALOG_CERT_EXIST:
			return createCertExistDialog();
		}
		// Unknown ids give no dialog.
		return null;
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always leaves the activity with RESULT_CANCELED, even inside a subdirectory. Other
		// keys return false without reaching the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			mSelectedFile = null;
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Only the password dialog needs resetting before each showing.
		switch(id){
		case DIALOG_CERT_PASSWORD:
			prepareCertPasswordDialog(dialog);
			break;
		}
	}

}
