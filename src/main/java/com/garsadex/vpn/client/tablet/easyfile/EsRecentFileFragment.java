/*
 * Shows the recently opened files that RecentFM reports, in a list or, when there are none, an
 * empty-state view, and lets the user open, clear or act on them. Each entry's path prefix picks
 * the file manager: LocalFM for "/__local" and CloudFM for "/__cloud", and cloud entries are
 * skipped during offline login. The fragment registers itself as DelegateListener with both
 * managers, RecentFM and TransferFM, so results arrive in didSuccessWithOperationType and
 * didFailedWithOperationType, which refresh the list. showToolView stores the chosen file in
 * mDeleFile, and operation type 20 later removes that file from the recent settings.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.DelegateListener;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.LocalFM;
import com.garsadex.vpn.client.service.easyfile.RecentFM;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.resource.RdpResource;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.easyfile.data.EsRecentFileAdapter;
import com.garsadex.vpn.client.tablet.easyfile.data.EsToolView;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.RdpProgressCallback;

import java.util.ArrayList;
import java.util.Map;

public class EsRecentFileFragment extends Fragment implements AdapterView.OnItemClickListener, DelegateListener {

    public ListView mListView = null;

    EsRecentFileAdapter mAdapter = null;

    private CloudFM mClouldFM = null;
    private LocalFM mLocalFM = null;
    private Button mCleanBtn = null;

    RcNavActivity mParentActivity = null;
    private ESFile mDeleFile = null;
    private View mEmtryView = null;

    private EsToolView mToolView;

    /**
     * Maps an error code to a message from one of two string arrays and shows it as a toast. Codes
     * of 100 or more use the RDP array at index err - 100, so 105 shows entry 5. Other codes use
     * the VPN array directly. An index that is zero, negative or past the array's end falls back
     * to a fixed entry, 28 for RDP and 23 for VPN. So 100 gives entry 28, and 0 or -3 gives entry
     * 23.
     */
    private void handleErrMsg (int err) {
        String errMsg = "";
        if (err >= 100) {
            int subErr = err - 100;
            if (subErr >= getResources().getStringArray(com.garsadex.vpn.client.tablet.R.array.vpnlogin_rdp_errors).length || subErr <= 0) {
                subErr = 28;
            }
            errMsg = getResources().getStringArray(com.garsadex.vpn.client.tablet.R.array.vpnlogin_rdp_errors)[subErr];
            Toast.makeText(mParentActivity, errMsg, Toast.LENGTH_SHORT).show();
        } else {
            if (err >= getResources().getStringArray(com.garsadex.vpn.client.tablet.R.array.vpn_errors).length || err <= 0) {
                err = 23;
            }
            errMsg = getResources().getStringArray(com.garsadex.vpn.client.tablet.R.array.vpn_errors)[err];
            Toast.makeText(mParentActivity, errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    public static EsRecentFileFragment newInstance(Bundle args) {
        EsRecentFileFragment fragment = new EsRecentFileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks before clearing. Cancel only closes the dialog. Delete wipes every recent entry in
     * RcSettings and then reloads the list through updateData.
     */
    final void showConfirmDelete() {
        AlertDialog.Builder b = new AlertDialog.Builder(mParentActivity)
                .setTitle(mParentActivity.getString(R.string.delete_recent_file_tip)).setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.myfile_delete_dialog_delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RcSettings.getInstance().clearRecent();
                                updateData();
                            }
                        });
        b.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_easyfile_recent_file, parent, false);
        // The cast throws ClassCastException if the hosting activity is not an RcNavActivity.
        mParentActivity = (RcNavActivity) getActivity();
        mClouldFM = new CloudFM(mParentActivity, this);
        mLocalFM = new LocalFM(mParentActivity, this);
        // Both managers report back to this fragment, because it was passed to them as their
        // delegate above.
        mLocalFM.init();
        mClouldFM.init();
        mToolView = new EsToolView(mParentActivity);
        // Registered here and cleared in onDestroy, so RecentFM stops calling a destroyed
        // fragment.
        RecentFM.getInstance().setListener(this);
        mListView = (ListView) view.findViewById(R.id.fragment_easyfile3_listview);
        mCleanBtn = (Button) view.findViewById(R.id.recentfile_btn_delete);
        mEmtryView = view.findViewById(R.id.recent_file_has_null);
        mCleanBtn.setVisibility(View.VISIBLE);
        mAdapter = new EsRecentFileAdapter(this);
        mListView.setOnItemClickListener(EsRecentFileFragment.this);
        mCleanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ESFile> files = mAdapter.getListItems();
                // The confirmation appears only when the adapter holds at least one file; a null
                // or empty list does nothing.
                if (files != null && files.size() > 0) {
                    showConfirmDelete();
                }
            }
        });
        return view;
    }

    /**
     * Reads the current list from RecentFM and toggles which view is visible. A null list and an
     * empty list are handled alike. When the list is empty, the adapter's items are left as they
     * were. When it has items, the adapter is refilled and set on the ListView again each time.
     */
    final void updateData() {
        ArrayList<ESFile> recentFiles = RecentFM.getInstance().getRecentFileList();
        if (recentFiles == null || recentFiles.size() == 0) {
            mListView.setVisibility(View.GONE);
            mEmtryView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmtryView.setVisibility(View.GONE);
            mAdapter.setListItems(recentFiles);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void didFailedWithOperationType(int type, int error) {
        // A detached fragment has no activity for toasts or dialogs, so the callback is ignored.
        if (getActivity() == null)
            return;
        mToolView.dismissToolViewProgress();
        switch (type) {
        // For operation type 20, a failure still drops mDeleFile from the recent list and
        // refreshes, just as success does. No error toast is shown for it.
        case 20:
            if (mDeleFile != null) {
                RcSettings.getInstance().removeRecent(mDeleFile);
            }
            updateData();
            break;
        default:
            handleErrMsg(error);
            break;
        }

    }

    @Override
    public void didSuccessWithOperationType(int type, Object response) {
        if (getActivity() == null)
            return;
        mToolView.dismissToolViewProgress();
        switch (type) {
        // For operation type 3, the response is either an Intent to launch or a resource map to
        // open over RDP. The Intent branch returns early and skips updateData. If no activity can
        // handle the Intent, a "not supported" toast is shown.
        case 3:
            if (response instanceof Intent) {
                try {
                    startActivity((Intent) response);
                } catch (Exception e) {
                    Toast.makeText(mParentActivity, R.string.file_no_support, Toast.LENGTH_SHORT).show();
                }
                return;
            } else {
                // Unchecked cast: a response that is neither an Intent nor a Map throws
                // ClassCastException here.
                final Map<String, Object> resourceInfo = (Map<String, Object>) response;
                final RdpResource resource = new RdpResource();
                resource.setListener(new RdpProgressCallback(mParentActivity));
                resource.open(mParentActivity, resourceInfo);
            }
            updateData();
            break;

        case 20:
            if (mDeleFile != null) {
                RcSettings.getInstance().removeRecent(mDeleFile);
            }
            // This toast is shown only on success; the failure path for type 20 stays silent.
            Toast.makeText(mParentActivity, R.string.easyfile_removefile_success, Toast.LENGTH_SHORT).show();
            mToolView.dismissToolViewProgress();
            updateData();
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        RecentFM.getInstance().setListener(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<ESFile> files = mAdapter.getListItems();
        // The path prefix chooses the manager. Paths with any other prefix are ignored. Cloud
        // files do nothing while the login is offline.
        if (files.get(position).getPath().startsWith("/__local")) {
            mLocalFM.openFile(files.get(position));
        } else if (files.get(position).getPath().startsWith("/__cloud")) {
            if (!SettingCache.getInstance().isOfflineLogin()) {
                mClouldFM.openFile(files.get(position));
            }
        }
    }

    @Override
    public void onResume() {
        // The list is rebuilt each time the fragment resumes, so changes made elsewhere appear
        // here. The TransferFM listener is pointed back at this fragment.
        updateData();
        TransferFM.getInstance().setListener(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    protected void showFailDialog(String err) {
        AlertDialog alert = new AlertDialog.Builder(mParentActivity).setMessage(err).create();
        alert.show();
    }

    public void showToolView(View contentView, ESFile file) {
        // The file is stored first so that a later type 20 callback knows which recent entry to
        // remove. For a cloud file during offline login, it is still stored even though no popup
        // opens.
        mDeleFile = file;
        if (file.getPath().startsWith("/__local")) {
            mToolView.showToolPopWindow(mListView, contentView, mLocalFM, file);
        } else if (file.getPath().startsWith("/__cloud")) {
            if (!SettingCache.getInstance().isOfflineLogin()) {
                mToolView.showToolPopWindow(mListView, contentView, mClouldFM, file);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // mToolView stays null until onCreateView runs, so this check prevents a
        // NullPointerException. Any open popup is closed before the new configuration is applied.
        if (mToolView != null) {
            dismissToolView();
        }
        super.onConfigurationChanged(config);
    }

    public void dismissToolView() {
        mToolView.dismissPopWindow();
    }
}
