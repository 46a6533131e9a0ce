/*
 * Shows the progress of one file download and opens the file when it is done. onCreate reads the
 * file's name, path, icon and size from the launching intent and finishes if any of them is
 * missing. initUI wires the buttons and registers the shared broadcast receiver, then
 * initDownLoadInfo either resumes from a running transfer or queues a new download. Updates arrive
 * two ways: TransferHandler messages from TransferFM go through handleUpdateProgress and then
 * updateProgress, and broadcasts filtered by file path go to updateStateChange. Both paths share
 * mPrecent, mDstPath and mFileName, and finish() detaches the handler on every exit.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import com.garsadex.vpn.client.tablet.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.RecentFM;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.easyfile.data.EsTransferBroadReciver;
import com.garsadex.vpn.client.tablet.easyfile.data.TransferUpdateListener;

/**
 *
 * @hide
 *
 *       下载进度提示条界面
 */
public class EsDownLoadActivity extends Activity {

	private ProgressBar mDownProgress = null;
	private TextView mDownName = null;
	private TextView mDownInfo = null;
	private ImageView mDownIcon = null;
	private Button mDownCancel = null;
	private ImageView mDownBack = null;
	private EsTransferBroadReciver mReciver;
	/**
	 * Whole percent from 0 to 100, derived from completed bytes over mFileSize. It is kept between
	 * updates because status broadcasts carry no byte count and reuse the last value.
	 */
	private int mPrecent = 0;

	String mFileName = "", mFilePath = "", mFileIcon = "";
	long mFileSize = 0;
	/**
	 * Empty until the first progress message or broadcast supplies the destination path. It is
	 * then reused when cancelling.
	 */
	String mDstPath = "";

	protected void onPause() {

		super.onPause();
	}

	protected void onResume() {

		super.onResume();

		// The handler is registered again on each resume and cleared in finish().
		TransferFM.getInstance().setHandler( mHandler );
	}

	protected void onDestroy() {

		// 参数不全时未注册接收器
		if ( mReciver != null ) {
			// The receiver is a shared instance, so its listener is cleared before unregistering.
			// This stops it from calling into this destroyed activity.
			mReciver.setListener( null );
			unregisterReceiver( mReciver );
		}
		super.onDestroy();
	}

	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		setContentView( R.layout.es_download );

		Intent intent = this.getIntent();

		if ( intent == null ) {
			finish();
			return;
		}

		mFileName = intent.getStringExtra( "file_name" );
		mFilePath = intent.getStringExtra( "file_path" );
		mFileIcon = intent.getStringExtra( "file_icon" );
		mFileSize = intent.getLongExtra( "file_size", -1 );

		// The handler is created on the UI thread, so handleMessage runs on the main looper and
		// may touch views directly.
		mHandler = new TransferHandler();

		// file_size falls back to -1 when the extra is absent, so -1 marks a missing size.
		if ( mFileName == null || mFilePath == null || mFileIcon == null || mFileSize == -1 ) {
			finish();
			return;
		}

		initUI();
	}

	private void initUI() {

		mDownBack = (ImageView)findViewById( R.id.sm_download_back );
		mDownCancel = (Button)findViewById( R.id.sm_download_cancel_btn );
		mDownIcon = (ImageView)findViewById( R.id.sm_download_image );
		mDownInfo = (TextView)findViewById( R.id.sm_download_info );
		mDownName = (TextView)findViewById( R.id.sm_download_name );
		mDownProgress = (ProgressBar)findViewById( R.id.sm_download_progress );

		// 监听取消
		mDownCancel.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {

				// The task to cancel is identified by rebuilding an ESFile from the intent fields
				// plus the last known destination, which may still be empty.
				ESFile file = new ESFile();
				file.setPath( mFilePath );
				file.getEsTransferTask().setDstAbsolutePath( mDstPath );
				file.setName( mFileName );
				file.setImageName( mFileIcon );
				file.setSize( mFileSize );
				TransferFM.getInstance().initContext( EsDownLoadActivity.this )
						.cancelTask( file, true, null );
				
				finish();
			}
		} );

		// 监听返回
		mDownBack.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {

				finish();
			}
		} );

		mReciver = EsTransferBroadReciver.getInstance();

		mReciver.setListener( new TransferUpdateListener() {

			@Override
			public void update( Intent intent ) {

				final String filePath = intent.getStringExtra( "file_path" );

				// Every transfer broadcasts the same action, so only broadcasts whose file_path
				// exactly matches this activity's file are handled.
				if (filePath == null ||  !mFilePath.equals( filePath )) {
					return;
				}

				updateStateChange( intent );
			}
		} );

		IntentFilter filter = new IntentFilter( "com.garsadex.efs.transfer" );
		registerReceiver( mReciver, filter );

		initDownLoadInfo();
	}

	private void initDownLoadInfo() {

		ESFile esFile = new ESFile();
		esFile.setDirectory( false );
		esFile.setImageName( mFileIcon );
		esFile.setSize( mFileSize );
		esFile.setName( mFileName );
		esFile.setPath( mFilePath );

		// 如果任务已下载则获取已下载数进行进度计算显示，否则进行下载任务添加
		ESFile task = TransferFM.getInstance().getTransferingTaskFromType( 0 );

		// A running task is matched by path without regard to case, unlike the exact match used
		// for updates. Its completed size comes from SettingCache rather than from the task
		// itself.
		if ( task != null && task.getPath().equalsIgnoreCase( esFile.getPath() ) ) {
			long completedSize = SettingCache.getInstance().getTransferInfo( task ).getEsTransferTask().getCompltedSize();

			if ( mFileSize <= 0 ) {
				mPrecent = 0;
			} else {
				// The float division keeps fractions, e.g. 512 of 2048 bytes gives 0.25 * 100 =
				// 25. Integer division would give 0.
				mPrecent = (int)( ((float)completedSize / mFileSize) * 100 );
			}
		} else {

			// On low space this returns before the views are filled, so the name, icon and info
			// keep their layout defaults and no download is queued.
			if ( esFile.getSize() > EsUtil.getAvailaleSize( this ) ) {
				showSdcardSizeLowAlert(); // 提示手机空间不够
				return;
			}
			// 添加到下载任务
			TransferFM.getInstance().initContext( this ).downloadFile( esFile, 2,
					false, null );
		}

		mDownProgress.setProgress( mPrecent );
		mDownName.setText( mFileName );
		mDownIcon.setBackgroundResource( EsUtil.getIcon( this, mFileIcon ) );
		// The bytes shown are approximated from the rounded percent, e.g. 2048 * 25 / 100 = 512.
		String str = getString( R.string.es_transferring_state )
				+ "\n(" + mPrecent + "%, "
				+ EsUtil.convertUnit( this, mFileSize * mPrecent / 100 ) + "/"
				+ EsUtil.convertUnit( this, mFileSize ) + ")";
		mDownInfo.setText( str );
	}

	/**
	 * @hide
	 *
	 *       SD卡空间不足提示
	 */
	private void showSdcardSizeLowAlert() {

		new AlertDialog.Builder( this ).setTitle( getString( R.string.es_EFS_msg_setting_noSDcard ) )
				.setPositiveButton(
						R.string.es_ui_button_OK,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick( DialogInterface dialog, int which ) {

								dialog.dismiss();
							}
						} ).create().show();
	}

	private Handler mHandler = null;

	/**
	 * @hide
	 *
	 *       判断路径是否位于指定目录下
	 */
	private static boolean isInsideDir( String path, String baseDir ) {

		// An empty or null base directory imposes no limit.
		if ( baseDir == null || baseDir.length() == 0 ) {
			return true;
		}
		try {
			// Canonical paths resolve ".." and symlinks before comparing. The trailing separator
			// keeps "/home/user2" from matching base "/home/user". A target equal to the base
			// itself does not match, and an IOException counts as outside.
			String base = new File( baseDir ).getCanonicalPath();
			String target = new File( path ).getCanonicalPath();
			if ( !base.endsWith( File.separator ) ) {
				base = base + File.separator;
			}
			return target.startsWith( base );
		} catch ( IOException e ) {
			return false;
		}
	}

	@Override
	public void finish() {

		// Clearing the handler on the TransferFM singleton stops it posting to this activity. This
		// runs for every exit, including the early returns in onCreate.
		TransferFM.getInstance().setHandler( null );
		mHandler = null;
		super.finish();
	}

	class TransferHandler extends Handler {

		@Override
		public void handleMessage( Message msg ) {

			switch ( msg.what ) {
				// Only what 1 carries an ESFile. Code 2 is ignored and any other code is logged.
				case 1:

					ESFile esFile = (ESFile)msg.obj;
					handleUpdateProgress( esFile );
					break;
				case 2:

					break;
				default:
					com.garsadex.vpn.client.service.utils.logger.Log.warn( "efs",
							"TransferHandler invalid msg what:" + msg.what );
					break;
			}
		}
	}

	/**
	 * @hide
	 *
	 *       处理更新进度
	 */
	final void handleUpdateProgress( ESFile esFile ) {

		ESFile file = esFile.clone();

		final String filePath = file.getPath();

		// Progress for other transfers goes through the same handler, so a path mismatch is
		// dropped.
		if ( filePath == null || !mFilePath.equals( filePath ) ) {
			return;
		}

		// A zero or negative size would break the division, so the percent is shown as 0.
		if ( mFileSize <= 0 ) {
			mPrecent = 0;
		} else {
			long size = file.getEsTransferTask().getCompltedSize();
			mPrecent = (int)( ((float)size / mFileSize) * 100 );
		}

		updateProgress( file );
	}

	/**
	 * @hide
	 *
	 *       更新UI进度显示
	 */
	private void updateProgress( ESFile esFile ) {

		final int status = esFile.getEsTransferTask().getStatus();

		mDstPath = esFile.getEsTransferTask().getDstAbsolutePath();
		mFileName = esFile.getName();
		String value = null;

		// Only status 1 changes the views. Other statuses just refresh mDstPath and mFileName.
		switch ( status ) {
			case 1:
				value = getString( R.string.es_transferring_state );
				mDownProgress.setProgress( mPrecent );
				value += "\n(" + mPrecent + "%, "
						+ EsUtil.convertUnit( this, mFileSize * mPrecent / 100 ) + "/"
						+ EsUtil.convertUnit( this, mFileSize ) + ")";
				mDownInfo.setText( value );
				break;

		}

	}

	/**
	 * @hide
	 *
	 *       更新传输状态
	 */
	final void updateStateChange( Intent intent ) {

		// A missing status extra reads as 0, the waiting state.
		final int status = intent.getIntExtra( "transfer_statue", 0 );

		mDstPath = intent.getStringExtra( "file_dst_path" );
		mFileName = intent.getStringExtra( "file_name" );
		final String filePath = intent.getStringExtra( "file_path" );

		String value = null;

		switch ( status ) {
			case 0:
				value = getString( R.string.es_transfer_wating_state );
				break;
			case 1:
				value = getString( R.string.es_transferring_state );
				break;

			case 4:
				value = getString( R.string.es_canceled );
				// A cancelled transfer closes the screen at once without redrawing progress.
				finish();
				return;

			case 2:
				value = getString( R.string.es_fail );
				break;
			// Status 3 opens the downloaded file, but only if its destination lies under the
			// user's local home directory.
			case 3: {
				// 打开下载的文件
				if ( mDstPath == null
						|| !isInsideDir( mDstPath, ESCommon.getInstance().getUserLocalHomeDir() ) ) {
					Toast.makeText( this, R.string.es_operation_failed, Toast.LENGTH_SHORT ).show();
					finish();
					return;
				}
				Intent it = new Intent();
				int result = EsUtil.openFileWithApp( this, it, mDstPath );
				if ( result == 0 ) {
					try {
						this.startActivity( it );
						
						ESFile file = new ESFile();
						String userHomeDir = ESCommon.getInstance().getUserLocalHomeDir();
						int dirLength = userHomeDir.length();
						// The recent entry stores the destination relative to the home directory,
						// e.g. home "/data/u" and "/data/u/Download/a.txt" give "/Download/a.txt".
						// The source path goes in as its destination.
						file.setPath( mDstPath.substring( dirLength ) );
						file.setName( mFileName );
						file.setImageName( mFileIcon );
						file.setSize( mFileSize );
						file.getEsTransferTask().setDstAbsolutePath( filePath );
						RecentFM.getInstance().recordRecentFile( file );
						
					} catch ( Exception e ) {
						Toast.makeText( this, R.string.es_operation_failed, Toast.LENGTH_SHORT ).show();
					}
					// 打开文件失败
				} else if ( result == 132 ) {
					Toast.makeText( this, 2131493177, Toast.LENGTH_SHORT ).show();
				} else if ( result == 133 ) {
					
					Toast.makeText( this, R.string.es_operation_failed, Toast.LENGTH_SHORT ).show();
				}
				// Every outcome of the open attempt closes the screen. A result other than 0, 132
				// or 133 shows no message.
				finish();
				return;
			}
			// Unknown statuses are displayed as cancelled.
			default:
				value = getString( R.string.es_canceled );
				break;

		}

		// The percent is the last one computed from handler progress or setup, because the
		// broadcast carries none.
		mDownProgress.setProgress( mPrecent );
		mDownInfo.setText( value + "\n(" + mPrecent + "%, "
				+ EsUtil.convertUnit( this, mFileSize * mPrecent / 100 ) + "/"
				+ EsUtil.convertUnit( this, mFileSize ) + ")" );
	}
}
