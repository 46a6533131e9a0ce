/*
 * Lists the .p12 and .pfx certificate files kept in the app's private files directory, lets the
 * user delete one after confirming, and opens ImportCertActivity to add new ones. Two lists are
 * used: certlist holds a single "add certificate" row, and certinfolist shows one row per file
 * through CertDataAdapter. A row's delete button passes its position in a Bundle to showDialog,
 * which leads through onCreateDialog and createDelDialog to deleteCheckedCerts and then
 * updateList. The activity result starts as RESULT_CANCELED and becomes RESULT_OK once any
 * certificate is imported or deleted, so the caller can refresh its own list.
 */
package com.garsadex.vpn.client.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.vpn.client.service.auth.AuthKeyFile;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class CertManageActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = CertManageActivity.class.getSimpleName();

	/**
	 * Stays null until the first updateList call, which uses it to choose between building the
	 * adapter and refreshing it.
	 */
	private ListView listView = null;

	/**
	 * Dialog ids and request codes are separate namespaces, so sharing the value 1 with
	 * REQUEST_IMPORT_CERT causes no clash.
	 */
	private final static int CERT_DEL_DIALOG = 1;
	private final static int REQUEST_IMPORT_CERT = 1;

	private static final String DEL_CERT_BUNDLE_KEY = "DEL_CERT_POS";
	
	private void addNewCert() {
		// 获取SDCARD状态
		String state = Environment.getExternalStorageState();

		// 判断SD卡是否已挂载
		if (!Environment.MEDIA_MOUNTED.equals(state) &&
				!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// 提示SD卡未挂载
			new AlertDialog.Builder(this)
			.setTitle(R.string.sdcard_not_found)
			.setMessage(R.string.sdcard_not_found_content)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.OK, null)
			.create().show();

			// Both the mounted and the read-only mounted states let the import screen open; any
			// other state stops here after the alert.
			return;
		}

		// 尝试进入添加证书界面
		Intent intent = new Intent(this, ImportCertActivity.class);
		// The outcome arrives in onActivityResult under REQUEST_IMPORT_CERT.
		startActivityForResult(intent, REQUEST_IMPORT_CERT);
	}

	/**
	 * 创建删除提示框
	 *
	 * @param pos 要删除的证书在ListView中所在位置
	 * @return 创建的AlertDialog
	 */
	private Dialog createDelDialog(final int pos) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this)
		.setTitle(R.string.deletecaption)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(R.string.deletemessage)
		.setCancelable(false)
		.setPositiveButton(R.string.deletebutton, new DialogInterface.OnClickListener() {

			// The dialog is removed rather than dismissed on both buttons, so the next showDialog
			// rebuilds it through onCreateDialog with the new position instead of reusing the
			// position captured in this one.
			public void onClick(DialogInterface dialog, int id) {
				// The list is refreshed and the result flag set only when the file was actually
				// removed.
				if (deleteCheckedCerts(pos)) {
					updateList();

					// 设置有证书删除标志
					setResult(Activity.RESULT_OK);
				}

				// 移除删除对话框
				removeDialog(CERT_DEL_DIALOG);
			}
		})
		.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// 移除删除对话框
				removeDialog(CERT_DEL_DIALOG);
			}
		});

		return ab.create();
	}

	/**
	 * 删除指定位置的证书
	 *
	 * @param pos 要删除的证书在ListView中所在位置
	 */
	final boolean deleteCheckedCerts(int pos) {
		ListView list = (ListView) findViewById(R.id.certinfolist);
		// Rejects out-of-range positions, including the -1 that onCreateDialog passes when the
		// Bundle lacks the key.
		if (pos >= list.getCount() || pos < 0) {
			return false;
		}

		AuthKeyFile certData = (AuthKeyFile) list.getAdapter().getItem(pos);
		File deleteF = certData.getFile();
		// File.delete reports failure by returning false rather than throwing, so that value
		// becomes the method's result.
		boolean delete = deleteF.delete();
		Log.info(TAG, String.format("Delete cert file: %s (%s): %s", deleteF.getName(), certData, delete ? "seccess" : "failed"));

		return delete;
	}

	/**
	 * 由子Activity返回时要处理的方法
	 *
	 * @param requestCode
	 *            请求码，将传入调用本Activity的startActivityForResult()方法或其重载
	 * @param resultCode
	 *            子Activity返回的结果码，用于告知子Activity的做的操作是否完成
	 * @param data
	 *            子Activity返回的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 由添加证书界面返回的处理
		case REQUEST_IMPORT_CERT:
		{
			// Other result codes from the import screen leave the list and result flag unchanged.
			if (resultCode == Activity.RESULT_OK) {
				// 设置返回标志，通知登陆页更新证书列表
				setResult(Activity.RESULT_OK);

				updateList();
			}
		}
		break;

		default:
			break;
		}
	}

	// 初始化界面
	private void initUI() {
		setContentView(R.layout.certlist);

		ListView certList = (ListView) findViewById(R.id.certlist);
		// This list always has exactly one row, so any click on it means "add a certificate".
		certList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.att_row_type_and_value, R.id.content, new String[] {
				this.getString(R.string.addnewcert) }));

		certList.setOnItemClickListener(this);

		// 获取证书列表
		updateList();
	}

	/**
	 * 更新证书列表
	 */
	final void updateList() {
		// 新建数据列表
		ArrayList<AuthKeyFile> dataList = new ArrayList<AuthKeyFile>();

		File[] listFiles = this.getFilesDir().listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// The suffix match is case-sensitive: "a.p12" is listed but "a.P12" is not.
				return pathname.getName().endsWith(".p12")
						|| pathname.getName().endsWith(".pfx");
			}
		});

		for (int i = 0; i < listFiles.length; ++i) {
			dataList.add(new AuthKeyFile(listFiles[i]));
		}

		// The first call attaches a new adapter and the click listener; later calls swap in the
		// new list and notify the adapter so rows redraw.
		if (listView == null) {
			listView = (ListView) findViewById(R.id.certinfolist);

			CertDataAdapter adapter = new CertDataAdapter(CertManageActivity.this, dataList);
			listView.setAdapter(adapter);

			// 设置点击监听
			listView.setOnItemClickListener(this);
		} else {
			CertDataAdapter adapter = (CertDataAdapter) listView.getAdapter();
			adapter.setData(dataList);

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 点击“添加证书”项时进入添加证书界面
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		int pid = parent.getId();

		// Both lists share this listener, but only clicks on certlist act; tapping a certificate
		// row does nothing here.
		if (pid == R.id.certlist) {
			addNewCert();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return false;
	}

	class CertDataAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList data;

		public CertDataAdapter(Context context, ArrayList data) {
			mContext = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so ids cannot tell rows apart; positions are used instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(mContext)
					.inflate(R.layout.certinfolistitem, parent, false);

			AuthKeyFile certData = (AuthKeyFile) data.get(position);

			TextView certInfoTextView = (TextView) rl.findViewById(R.id.certinfo);
			ImageButton button = (ImageButton) rl.findViewById(R.id.certdel);

			certInfoTextView.setText(certData.toString());

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					// The row position is captured at bind time, and updateList rebinds rows after
					// each change.
					b.putInt(DEL_CERT_BUNDLE_KEY, position);
					showDialog(CERT_DEL_DIALOG, b);
				}
			});

			return rl;
		}

		public void setData(ArrayList data) {
			this.data = data;
		}
	}

	/**
	 * 创建界面；需要重启时回到入口界面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When a restart is needed the saved state is dropped and no UI is built; control goes
		// back to the entry screen.
		if (SystemConfiguration.getInstance().isNoModules() || AppUtils.hasLocaleChanged()) {
			// 需要重启到入口界面
			super.onCreate(null);
			ProcessUtils.restartECToEntry(this);
		} else {
			super.onCreate(savedInstanceState);
			// 返回没有证书删除标志
			setResult(Activity.RESULT_CANCELED);

			// 初始化显示界面
			initUI();
		}
	}

	// 创建对话框
	@Override
	protected Dialog onCreateDialog(int id, Bundle bdl) {
		// The Bundle is read before the id is checked, so every dialog request must supply one.
		final int pos = bdl.getInt(DEL_CERT_BUNDLE_KEY, -1);

		switch (id) {
		// 删除选中证书
		case CERT_DEL_DIALOG:
			return createDelDialog(pos);

		default:
			return super.onCreateDialog(id);
		}
	}

}
