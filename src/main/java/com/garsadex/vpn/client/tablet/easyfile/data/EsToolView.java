/*
 * Builds and positions the per-item tool popups for a file list. Local files under "/__local" get
 * open, upload and transfer buttons, files under "/__cloud" get open, download-and-open, download
 * and delete buttons, and transfer rows get cancel, resume and pause buttons. The show methods
 * choose a layout, wire its click handlers to capture the selected file and BaseFM, then place one
 * PopupWindow above or below the tapped row. Download clicks set the inherited mCmd and mTemSelect
 * and pass through size, existence, capacity and network checks. doOpeater then acts on that
 * shared state to start an activity or a download. Each handler dismisses the popup once it has
 * acted.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import com.garsadex.vpn.client.tablet.R;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garsadex.vpn.client.service.easyfile.BaseFM;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.easyfile.EsBaseFileFragment;
import com.garsadex.vpn.client.tablet.easyfile.EsDownLoadActivity;
import com.garsadex.vpn.client.tablet.easyfile.EsUpLoadActivity;

import java.io.File;
import java.util.ArrayList;

public class EsToolView extends EsBaseFileFragment {

    /**
     * The list last passed to a show method; doOpeater uses it to refresh the list after starting
     * a download.
     */
    private ListView mListView;
    /**
     * At most one popup is kept: setPopWindowStyle dismisses this one before replacing it.
     */
    private PopupWindow mPopupWindow = null;
    private ProgressDialog mProgressDialog = null;

    /**
     * The context is stored in the inherited mContext, which every dialog, toast, intent and
     * TransferFM call here relies on, so it must be an Activity-capable context.
     */
    public EsToolView(Context context) {
        super();
        mContext = context;
    }

    /**
     * Inflates the local-file tool layout and enables each button from a one-element list holding
     * the selected file, since the EsUtil checks take lists.
     */
    private View getLocalLayout(ListView listView, View itemView,
            ESFile selectedFile, BaseFM fm) {
        View view = LayoutInflater.from(itemView.getContext()).inflate(
                R.layout.tablet_file_tool_local, null);
        final BaseFM fmTem = fm;
        final ESFile fileTem = selectedFile;

        final View openFile = view.findViewById(R.id.tool_local_open);
        final View uploadFile = view.findViewById(R.id.tool_local_upload);
        final View transferFile = view.findViewById(R.id.tool_local_transfer);

        final ArrayList<ESFile> toolSelected = new ArrayList<ESFile>();
        toolSelected.add(selectedFile);

        // The upload check runs first so the offline-login override below always has the last
        // word.
        uploadFile.setEnabled(EsUtil.checkUpLoadFile(toolSelected, ""));
        // 如果是离线登录则直接设置为不可点击
        if (SettingCache.getInstance().isOfflineLogin()) {
            uploadFile.setEnabled(false);
        }

        transferFile.setEnabled(EsUtil.checkTransferFile(toolSelected));

        // The open, upload and transfer actions are delegated to separate listener objects that
        // are given this fragment plus the captured file and, where needed, fm.
        openFile.setOnClickListener(new EsToolViewClosure7(this, fmTem, fileTem));

        uploadFile.setOnClickListener(new EsToolViewClosure8(this, fileTem));

        transferFile.setOnClickListener(new EsToolViewClosure9(this, fileTem, fmTem));
        return view;
    }

    /**
     * Opens EsDownLoadActivity with the file's name, path, icon and size under the same four
     * bundle keys doOpeater uses for the upload activity.
     */
    private void startDownloadOpen(ESFile file) {
        Intent intent = new Intent(mContext, EsDownLoadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("file_name", file.getName());
        bundle.putString("file_path", file.getPath());
        bundle.putString("file_icon", file.getImageName());
        bundle.putLong("file_size", file.getSize());
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * Inflates the cloud-file layout and enables the buttons from storage permissions looked up by
     * the file's absolute path. Permission code 2 gates both download buttons, and code 1 gates
     * the transfer button together with the EsUtil checks.
     */
    private View getRemoteLayout(ListView listView, View itemView,
            ESFile selectedFile, BaseFM fm) {
        View view = LayoutInflater.from(itemView.getContext()).inflate(
                R.layout.tablet_file_tool_remote, null);
        final BaseFM fmTem = fm;
        final ESFile fileTem = selectedFile;

        final View openFile = view.findViewById(R.id.tool_remote_open);
        final View downloadOpen = view.findViewById(R.id.tool_download_open);
        final View downloadFile = view.findViewById(R.id.tool_remote_download);
        final View transferFile = view.findViewById(R.id.tool_remote_transfer);

        final ArrayList<ESFile> toolSelected = new ArrayList<ESFile>();
        toolSelected.add(selectedFile);

        int storageId = ESCommon.getInstance().getStorageControlFromAbsolutePath(
                selectedFile.getPath());
        downloadOpen
                .setEnabled(ESCommon.getInstance().getPermissions(storageId, 2));
        downloadFile
                .setEnabled(ESCommon.getInstance().getPermissions(storageId, 2)
                        && EsUtil.checkDownFile(toolSelected));
        transferFile
                .setEnabled(ESCommon.getInstance().getPermissions(storageId, 1)
                        && EsUtil.checkTransferFile(toolSelected));

        openFile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fmTem.openFile(fileTem);
                dismissPopWindow();
            }
        });

        // Download-and-open sets mCmd to 5 and makes mTemSelect hold only this file. It then
        // checks in order: a file that is too large gives a toast, an existing local copy gives
        // the overwrite dialog, enough capacity goes on to the network and availability checks,
        // and anything else gives a capacity toast.
        downloadOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCmd = 5;
                mTemSelect.clear();
                mTemSelect.add(fileTem);
                
                if ( EsUtil.isFileSizeLarge(mTemSelect)) {
                    Toast.makeText(mContext, R.string.fs_file_size_large,
                            Toast.LENGTH_SHORT).show();
                }
                else if (EsUtil.checkFileExist(mContext, mTemSelect)) {
                    fileExistDialog(mContext, mTemSelect);
                } else if (EsUtil.capacityEnough(mContext, mTemSelect)) {
                    // When detectNetwork is false, the dialog message includes the total selected
                    // size converted to a readable unit.
                    if (!detectNetwork()) {
                        String message = mContext.getString(R.string.check_wifi,
                                EsUtil.convertUnit(mContext, EsUtil.getFileSize(mTemSelect)));
                        showNetworkDialog("check_wifi", message);
                    } else {
                        if (!EsUtil.isAvailable(mContext)) {
                            showCapacityDialog();
                        } else {
                            checkSameFile();
                        }
                    }
                } else {
                    Toast.makeText(mContext, R.string.rtf_capacity_not_enough,
                            Toast.LENGTH_SHORT).show();
                }
                // The popup is dismissed on every branch, including the toast-only ones.
                dismissPopWindow();
            }
        });

        // Plain download follows the same chain with mCmd 4, minus the local-existence check, so
        // an existing local file is not offered the overwrite dialog here.
        downloadFile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCmd = 4;
                mTemSelect.clear();
                mTemSelect.add(fileTem);
                
                if ( EsUtil.isFileSizeLarge(mTemSelect)) {
                    Toast.makeText(mContext, R.string.fs_file_size_large,
                            Toast.LENGTH_SHORT).show();
                }
                else if (EsUtil.capacityEnough(mContext, mTemSelect)) {
                    if (!detectNetwork()) {
                        String message = mContext.getString(R.string.check_wifi,
                                EsUtil.convertUnit(mContext, EsUtil.getFileSize(mTemSelect)));
                        showNetworkDialog("check_wifi", message);
                    } else {
                        if (!EsUtil.isAvailable(mContext)) {
                            showCapacityDialog();
                        } else {
                            checkSameFile();
                        }
                    }
                } else {
                    Toast.makeText(mContext, R.string.rtf_capacity_not_enough,
                            Toast.LENGTH_SHORT).show();
                }
                dismissPopWindow();
            }
        });

        // This button opens the delete confirmation for a one-element list. The file's user data
        // is tagged "delete" right away, before the user answers the dialog.
        transferFile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ESFile> list = new ArrayList<ESFile>();
                list.add(fileTem);
                showConfirmDelete(fmTem, list);
                dismissPopWindow();
                fileTem.setUserData(new String("delete"));
            }
        });
        return view;
    }

    /**
     * Inflates the transfer-row layout; cancel is always visible, and resume and pause follow the
     * task's status code.
     */
    private View getTransferLayout(ListView listView, View itemView,
            ESFile selectedFile, BaseFM fm) {
        View view = LayoutInflater.from(itemView.getContext()).inflate(
                R.layout.tablet_file_tool_transfer, null);
        final ESFile fileTem = selectedFile;

        final View cancelTask = view.findViewById(R.id.tool_transfer_cancel);
        final View startTask = view.findViewById(R.id.tool_transfer_resume);
        final View pauseTask = view.findViewById(R.id.tool_transfer_pause);

        cancelTask.setVisibility(View.VISIBLE);

        // Status 0 or 1 shows pause, 2 shows resume, and 3 or 4 hides both; any other value leaves
        // both as the layout defines them.
        if (fileTem.getEsTransferTask().getStatus() == 0
                || fileTem.getEsTransferTask().getStatus() == 1) {
            pauseTask.setVisibility(View.VISIBLE);
            startTask.setVisibility(View.GONE);
        } else if (fileTem.getEsTransferTask().getStatus() == 2) {
            pauseTask.setVisibility(View.GONE);
            startTask.setVisibility(View.VISIBLE);
        } else if (fileTem.getEsTransferTask().getStatus() == 3
                || fileTem.getEsTransferTask().getStatus() == 4) {
            pauseTask.setVisibility(View.GONE);
            startTask.setVisibility(View.GONE);
        }

        // The list adapter must be an unwrapped EsFileTransferAdapter, and the row tag must be an
        // Integer position. The row is removed from the adapter before the task is cancelled.
        cancelTask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EsFileTransferAdapter adapter = (EsFileTransferAdapter) (listView
                        .getAdapter());
                adapter.removeItem((Integer) itemView.getTag());
                TransferFM.getInstance().initContext(mContext)
                        .cancelTask(fileTem, true, null);
                dismissPopWindow();
            }
        });

        // Resume sets status 0 first, matching the status that shows pause, then asks TransferFM
        // to resume the task.
        startTask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fileTem.getEsTransferTask().setStatus(0);
                TransferFM.getInstance().initContext(mContext)
                        .resumeTask(fileTem, null);
                // Only a visible row has a child view to refresh. For example, position 7 with
                // first visible 5 refreshes child index 2, while an off-screen row is left for the
                // adapter to bind later.
                int position = (Integer) itemView.getTag();
                if (position >= listView.getFirstVisiblePosition()
                        && position <= listView.getLastVisiblePosition()) {
                    View tempView = listView.getChildAt(position
                            - listView.getFirstVisiblePosition());
                    EsFileTransferAdapter adapter = (EsFileTransferAdapter) (listView
                            .getAdapter());
                    adapter.refreshItem(tempView, fileTem);
                }
                dismissPopWindow();
            }
        });

        // Pause mirrors resume: status 2, which shows resume, is set before TransferFM pauses the
        // task, and the visible row is redrawn the same way.
        pauseTask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fileTem.getEsTransferTask().setStatus(2);
                TransferFM.getInstance().initContext(mContext)
                        .pauseTask(fileTem, null);
                int position = (Integer) itemView.getTag();
                if (position >= listView.getFirstVisiblePosition()
                        && position <= listView.getLastVisiblePosition()) {
                    View tempView = listView.getChildAt(position
                            - listView.getFirstVisiblePosition());
                    EsFileTransferAdapter adapter = (EsFileTransferAdapter) (listView
                            .getAdapter());
                    adapter.refreshItem(tempView, fileTem);
                }
                dismissPopWindow();
            }
        });
        return view;
    }

    /**
     * Asks whether to overwrite the first file's local copy. That copy's path is the user's local
     * home dir plus "/__local" and the file name, and it is handed to the overwrite handler. The
     * decline handler gets the whole list.
     */
    protected void fileExistDialog(Context context, ArrayList<ESFile> alWidget) {
        String fileName = alWidget.get(0).getName();
        String localPath = ESCommon.getInstance().getUserLocalHomeDir()
                + "/__local" + File.separator + fileName;

        LayoutInflater factory = LayoutInflater.from(context);
        new AlertDialog.Builder(context)
                .setTitle(R.string.rtf_file_exist)
                .setPositiveButton(
                        R.string.rtf_overwrite,
                        new EsToolViewClosure6(this, context, localPath))
                .setNegativeButton(R.string.rtf_not_overwrite,
                        new EsToolViewClosure5(this, alWidget, context)).create().show();
    }

    /**
     * Shown when EsUtil.isAvailable is false. Only OK continues to checkSameFile, and cancel drops
     * the request.
     */
    @Override
    protected void showCapacityDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.rtf_continue)
                .setNegativeButton(R.string.action_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.setting_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkSameFile();
                                dialog.dismiss();
                            }
                        }).create().show();

    }

    /**
     * Info-only alert used by doOpeater when a download is larger than the reported free space; it
     * has no follow-up action.
     */
    private void showSdcardSizeLowAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.sdcard_capacity_low)
                .setPositiveButton(R.string.setting_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create().show();
    }

    /**
     * On OK, the progress dialog is shown and fm.deleteFile runs on a new background thread so the
     * UI thread is not blocked. Nothing in this class closes the progress afterwards;
     * dismissToolViewProgress is the public way to do it.
     */
    final void showConfirmDelete(BaseFM fm, ArrayList<ESFile> list) {
        final ArrayList<ESFile> fileTem = list;
        final BaseFM fmTem = fm;
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.dialog_delete))
                .setNegativeButton(R.string.action_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.setting_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showToolViewProgress();
                                new Thread() {
                                    public void run() {
                                        fmTem.deleteFile(fileTem);
                                    }
                                }.start();
                            }
                        }).create().show();
    }

    /**
     * Reports the progress dialog only, not the popup; it is false before the first
     * showToolViewProgress.
     */
    public boolean isShowing() {
        if (null != mProgressDialog) {
            return mProgressDialog.isShowing();
        }
        return false;
    }

    public void dismissToolViewProgress() {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Acts on the command set by a handler, always using mTemSelect's first element. 3 starts
     * EsUpLoadActivity, 4 starts a download, and 5 opens EsDownLoadActivity.
     */
    @Override
    protected void doOpeater(boolean isOpen) {
        if (mCmd == 3) {
            if (mTemSelect.get(0) == null) {
                return;
            }
            Intent intent = new Intent(mContext, EsUpLoadActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("file_name", mTemSelect.get(0).getName());
            bundle.putString("file_path", mTemSelect.get(0).getPath());
            bundle.putString("file_icon", mTemSelect.get(0).getImageName());
            bundle.putLong("file_size", mTemSelect.get(0).getSize());
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        } else if (mCmd == 4) {
            // A download starts only if its size fits in EsUtil.getAvailaleSize. For example, a
            // 500 MB file against 300 MB free shows the low-space alert and returns before any
            // list refresh.
            if (mTemSelect.get(0) != null) {
                long size = mTemSelect.get(0).getSize();
                if (size > EsUtil.getAvailaleSize(mContext)) {
                    showSdcardSizeLowAlert();
                    return;
                }
                TransferFM.getInstance().initContext(mContext).downloadFile(mTemSelect.get(0),
                        0, isOpen, null);
                Toast.makeText(mContext, R.string.app_is_downloading,
                        Toast.LENGTH_SHORT).show();
            }
            // mListView is null when the last show call got a null list, so the refresh is
            // skipped.
            if (mListView == null || mListView.getAdapter() == null) {
                return;
            }
            BaseAdapter ada;
            // A RefreshListView wraps its adapter in a HeaderViewListAdapter, so the inner
            // BaseAdapter must be unwrapped before it can be notified.
            if (mListView instanceof RefreshListView) {
                ada = (BaseAdapter) (((HeaderViewListAdapter) ((RefreshListView) (mListView)).getAdapter()).getWrappedAdapter());
            } else {
                ada = (BaseAdapter) mListView.getAdapter();
            }
            ada.notifyDataSetChanged();
        } else if (mCmd == 5) {
            ESFile file = mTemSelect.get(0);
            if (file != null)
                startDownloadOpen(file);
        }
    }

    /**
     * Reuses the dialog already showing instead of stacking a second one, so repeated deletes keep
     * one spinner.
     */
    public void showToolViewProgress() {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            return;
        }
        mProgressDialog = new ProgressDialog(mContext);
        String message = mContext.getString(R.string.menu_loading);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * mListView is stored before the null check, so a null list also clears the list doOpeater
     * would refresh. The item view must already be laid out with a nonzero height, or the integer
     * division below throws.
     */
    public void showToolPopWindow(ListView listView, View itemView, BaseFM fm,
            ESFile selectedFile) {
        mListView = listView;
        if (null == listView)
            return;

        if (itemView == null || selectedFile == null) {
            return;
        }
        // Two row heights act as the unit for toolViewLocation. For example, 60 px rows in a 600
        // px list give 600 / 120 = 5.
        int itemHeight = itemView.getHeight() + itemView.getHeight();

        int menuWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                332, mContext.getResources().getDisplayMetrics());
        int toolViewLocation = listView.getHeight() / itemHeight;
        int popY = 0;
        View popupWindowView = null;
        // Only the two path prefixes produce a popup; any other path returns with nothing shown.
        if (selectedFile.getPath().startsWith("/__local")) {
            popupWindowView = getLocalLayout(listView, itemView, selectedFile, fm);
        } else if (selectedFile.getPath().startsWith("/__cloud")) {
            popupWindowView = getRemoteLayout(listView, itemView, selectedFile, fm);
        }

        if (popupWindowView == null) {
            return;
        }

        LinearLayout linearLayoutImage = (LinearLayout) (popupWindowView
                .findViewById(R.id.popup_button_layout));
        linearLayoutImage.setGravity(Gravity.CENTER);
        // The popup opens below the row when enough list remains under it. For example, with
        // toolViewLocation 5, tag 8 and first visible 5, the comparison is 5 > 4, so it opens
        // below. It also opens below when more than two rows are visible past this one. Otherwise
        // it opens above.
        if ((toolViewLocation > (Integer) itemView.getTag()
                - listView.getFirstVisiblePosition() + 1)
                || listView.getLastVisiblePosition() > ((Integer) itemView
                        .getTag() + 2)) {
            popY = itemView.getHeight();
            linearLayoutImage
                    .setBackgroundResource(R.drawable.es_tab_pop_option_arrow_up);
        } else {
            // popY is halved when passed on. With 60 px rows, that is +30 below or -90 above,
            // measured from the row's top.
            popY = 0 - itemView.getHeight() * 3;
            linearLayoutImage
                    .setBackgroundResource(R.drawable.es_tab_pop_option_arrow_down);
        }
        setPopWindowStyle(itemView, menuWidth, popupWindowView, popY / 2);
    }

    /**
     * Same placement as showToolPopWindow, but with a narrower 164 dp menu, the transfer layout
     * and transfer arrow images. The below test uses tag + 1 instead of tag + 2.
     */
    public void showToolTransferPopWindow(ListView listView, View itemView,
            BaseFM fm, ESFile selectedFile) {
        mListView = listView;
        if (null == listView)
            return;

        if (itemView == null || selectedFile == null) {
            return;
        }
        int itemHeight = itemView.getHeight() + itemView.getHeight();

        int toolViewLocation = listView.getHeight() / itemHeight;
        int menuWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                164, mContext.getResources().getDisplayMetrics());
        int popY = 0;
        View popupWindowView = getTransferLayout(listView, itemView,
                selectedFile, fm);

        if (popupWindowView == null) {
            return;
        }

        LinearLayout linearLayoutImage = (LinearLayout) (popupWindowView
                .findViewById(R.id.popup_button_layout));
        linearLayoutImage.setGravity(Gravity.CENTER);
        if ((toolViewLocation > (Integer) itemView.getTag()
                - listView.getFirstVisiblePosition() + 1)
                || listView.getLastVisiblePosition() > ((Integer) itemView
                        .getTag() + 1)) {
            popY = itemView.getHeight();
            linearLayoutImage
                    .setBackgroundResource(R.drawable.es_tab_pop_transfer_arrow_up);
        } else {
            popY = 0 - itemView.getHeight() * 3;
            linearLayoutImage
                    .setBackgroundResource(R.drawable.es_tab_pop_transfer_arrow_down);
        }
        setPopWindowStyle(itemView, menuWidth, popupWindowView, popY / 2);
    }

    /**
     * May return null before the first popup, or a popup that is already dismissed.
     */
    public PopupWindow getPopWindow() {
        return mPopupWindow;
    }

    /**
     * Replaces any open popup with a focusable, outside-touchable one at an absolute screen
     * position.
     */
    private void setPopWindowStyle(View targetView, int width,
            View popupWindowView, int popY) {
        dismissPopWindow();
        mPopupWindow = new PopupWindow(popupWindowView, width,
                LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);

        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        // shift left so the popup's arrow points at the center of the item
        int propX = -(int)(width * 0.871f - targetView.getWidth() / 2);
        // The vertical position is the item's top on screen plus the already-halved popY offset.
        int propY = location[1] + popY;
        mPopupWindow.showAtLocation(popupWindowView, Gravity.LEFT | Gravity.TOP,
                location[0] + propX, propY );
    }

    /**
     * Safe to call at any time: it does nothing with no popup or one already closed, which is why
     * every handler can call it unconditionally.
     */
    public void dismissPopWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

}
