/*
 * Shows the remote desktop settings as a list, reads the current values from the SettingCache
 * singleton and the SrapOptions held by SystemConfiguration, and writes each change back at once.
 * onStart fetches SrapOptions and then calls initUI, and the options decide whether the lossy
 * compression and stream merge rows appear. Tapping a row either flips its checkbox and saves the
 * new boolean, or opens one of four single-choice dialogs through showDialog and onCreateDialog.
 * Each dialog keeps the tapped index in a last*Index field and saves only when the save button is
 * pressed, then refreshes the list. Turning on sound recording first checks the RECORD_AUDIO
 * runtime permission, and onRequestPermissionsResult with request code 6 either completes or
 * reverts the change.
 */
package com.garsadex.vpn.client.tablet.setting;

import com.garsadex.vpn.client.tablet.R;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.utils.PermissionUtil;
import com.garsadex.vpn.rdp.proto.SrapOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RdpComSettingFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "RdpComSettingFragment";
    /**
     * Positions in R.array.lossy_compress_types as the dialog shows them, from high at 0 to
     * disabled at 3; getLossyCompressIndex and saveLossyCompress convert between these positions
     * and the stored type and quality.
     */
    private static final int LOSSY_IDX_DISABLED = 3;
    private static final int LOSSY_IDX_LOW = 2;
    private static final int LOSSY_IDX_MEDIUM = 1;
    private static final int LOSSY_IDX_HIGH = 0;
    /**
     * Positions in R.array.merge_types; the stored type numbers differ from these, since adaptive
     * at position 0 is stored as type 2 and forced at position 1 as type 1.
     */
    private static final int MERGE_IDX_ADAPTIVE = 0;
    private static final int MERGE_IDX_FORCED = 1;
    private static final int MERGE_IDX_DISABLED = 2;

    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog; they are consecutive,
     * starting at 1.
     */
    private static final int DIALOG_QUALITY = 1;
    private static final int DIALOG_RESOLUTION = DIALOG_QUALITY + 1;
    private static final int DIALOG_LOSSY_COMPRESS = DIALOG_RESOLUTION + 1;
    private static final int DIALOG_STREAM_MERGE = DIALOG_LOSSY_COMPRESS + 1;

    /**
     * Each holds the last radio item tapped in its dialog, and -1 means nothing has been tapped
     * yet, so save writes nothing; none is reset to -1 after a save in this class.
     */
    int lastLossyCompressIndex = -1;
    int lastScreenColorIndex = -1;
    int lastScreenSizeIndex = -1;
    int lastStreamMergeIndex = -1;

    /**
     * Refreshed in onStart and after each JSON-valued save; while null the lossy and merge rows
     * are left out and both index getters report disabled.
     */
    private SrapOptions mSrapOptions = null;

    /**
     * Assigned in initUI; the dialog save handlers cast its adapter to BaseAdapter to redraw the
     * rows after a change.
     */
    ListView listView;

    SettingNavActivity parentActivity;

    /**
     * Stored under "tag" in each row map and read back in onItemClick to pick the action, so each
     * value must be unique.
     */
    private static final int TAG_QUALITY = 1;
    private static final int TAG_RESOLUTION = 2;
    private static final int TAG_RECONNECT = 3;
    private static final int TAG_POPUP_KEYBRD = 4;
    private static final int TAG_LOSSY_COMPRESSION = 5;
    private static final int TAG_STREAM_MERGE = 6;
    private static final int TAG_SMOOTH_FONT = 7;
    private static final int TAG_DRAG_WINDOW = 8;
    private static final int TAG_ANIMATION = 9;
    private static final int TAG_THEMING = 10;
    private static final int TAG_AUTO_ROTATE = 11;
    private static final int TAG_SND_PLAY = 12;
    private static final int TAG_SND_RECORD = 13;
    private static final int TAG_OPEN_RDP = 14;

    // checkbox
    CheckBox mRecordCheckBox;
    boolean mIsRecordCheckBoxChecked;

    /**
     * Labels of the two auto-resolution entries, loaded in onCreateView; saveScreenSize and
     * getScreenSizeText compare by equals, so they must differ from each other and from every "W x
     * H" entry.
     */
    private String autoResolutionLargeStr;
    private String autoResolutionSmallStr;

    /**
     * Preselects the item matching the current options; tapping an item only records its index,
     * and save converts and stores it and redraws the list.
     */
    private Dialog createLossyCompressDialog() {
        String[] items = getResources().getStringArray(R.array.lossy_compress_types);

        return (new AlertDialog.Builder(parentActivity)).setTitle(R.string.lossy_compress)
            .setSingleChoiceItems(items, getLossyCompressIndex(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        lastLossyCompressIndex = which;
                    }
                })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Stays -1 when save is pressed without tapping, in which case the preselected
                    // value is not written again.
                    if (lastLossyCompressIndex != -1) {
                        saveLossyCompress(lastLossyCompressIndex);
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }
            })
            .create();
    }

    /**
     * screenColors runs parallel to items, so one index selects both the label and the depth;
     * preselection comes from settings.rdpBpp, which defaults to 16.
     */
    private Dialog createQualityDialog() {
        final int[] screenColors = new int[] {
            16, 24
        };
        String[] items = new String[] {
            "16" + parentActivity.getString(R.string.colorFormat),
            "24" + parentActivity.getString(R.string.colorFormat)
        };

        return (new AlertDialog.Builder(parentActivity)).setTitle(R.string.quality)
            .setSingleChoiceItems(items, getScreenColorIndex(screenColors),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        lastScreenColorIndex = which;
                    }
                })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (lastScreenColorIndex != -1) {
                        // For example, tapping the second item stores 24.
                        saveScreenColor(screenColors[lastScreenColorIndex]);
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }
            })
            .create();
    }

    /**
     * Item order matters: entries 0 and 1 are the auto sizes that getScreenSizeIndex returns for
     * arSize, and the fixed entries must keep the exact "W x H" form that saveScreenSize splits.
     */
    private Dialog createResolutionDialog() {
        final String[] items = {autoResolutionLargeStr, autoResolutionSmallStr, "800 x 600",
            "1024 x 768", "1280 x 1024", "1280 x 720", "1920 x 1080"};

        return (new AlertDialog.Builder(parentActivity)).setTitle(R.string.resolution)
            .setSingleChoiceItems(items, getScreenSizeIndex(items),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        lastScreenSizeIndex = which;
                    }
                })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (lastScreenSizeIndex != -1) {
                        // Passes the label text, not the index; saveScreenSize tells auto from
                        // fixed sizes by comparing strings.
                        saveScreenSize(items[lastScreenSizeIndex]);
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }
            })
            .create();
    }

    /**
     * Same flow as the lossy dialog, with the index converted to a stored merge type by
     * saveStreamMerge.
     */
    private Dialog createStreamMergeDialog() {
        String[] items = getResources().getStringArray(R.array.merge_types);

        return (new AlertDialog.Builder(parentActivity)).setTitle(R.string.streamMerge)
            .setSingleChoiceItems(items, getStreamMergeIndex(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        lastStreamMergeIndex = which;
                    }
                })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (lastStreamMergeIndex != -1) {
                        saveStreamMerge(lastStreamMergeIndex);
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }
            })
            .create();
    }

    /**
     * Maps the stored quality to a band: below 40 is low, 40 to 60 is medium, above 60 is high;
     * the 80, 50 and 30 written by saveLossyCompress map back to high, medium and low.
     */
    final int getLossyCompressIndex() {
        if (mSrapOptions == null) {

            return LOSSY_IDX_DISABLED;
        }

        // Type 0 means compression is off, whatever quality is stored.
        if (mSrapOptions.lossyCompressType == 0) {
            return LOSSY_IDX_DISABLED;
        }

        int quality = mSrapOptions.lossyCompressQuality;
        if (quality < 40) {
            return LOSSY_IDX_LOW;
        } else if (quality <= 60) {
            return LOSSY_IDX_MEDIUM;
        } else {
            // quality > 60
            return LOSSY_IDX_HIGH;
        }
    }

    /**
     * Linear search for the stored depth; a value not in the array, such as 32, gives index 0, so
     * the 16-bit item is preselected; the stored value must be an Integer for the cast.
     */
    private int getScreenColorIndex(final int[] screenColors) {
        int colorDepth = (Integer) SettingCache.getInstance()
            .getSettingOrDefault("settings.rdpBpp", 16);

        int index = 0;

        for (int i = 0; i < screenColors.length; i++) {
            if (colorDepth == screenColors[i]) {
                index = i;

                break;
            }
        }

        return index;
    }

    /**
     * With auto resolution off, builds "W x H" from the stored size and looks for it in sizes; a
     * missing or unmatched size gives 0, the large auto entry. With auto on, arSize 2 gives 0 and
     * any other value gives 1.
     */
    private int getScreenSizeIndex(final String[] sizes) {
        int index = 0;

        SettingCache cache = SettingCache.getInstance();

        Integer width = (Integer) cache.getSetting("settings.rdpWidth");
        Integer height = (Integer) cache.getSetting("settings.rdpHeight");
        Boolean autoResolution = (Boolean) cache.getSetting("settings.rdpAutoResolution");
        int arSize = cache.getInt("settings.rdpARSize", 2);
        String resolution;

        // A missing auto-resolution flag is treated as off.
        if (autoResolution == null || !autoResolution) {
            if (width == null || height == null) {
                return index;
            }

            resolution = "" + width + " x " + height;

            for (int i = 0; i < sizes.length; i++) {
                if (sizes[i].equals(resolution)) {
                    index = i;

                    break;
                }
            }
        } else {
            // For example, arSize 1 selects index 1, the small auto entry.
            index = arSize == 2 ? 0 : 1;
        }

        return index;
    }

    /**
     * Builds the text shown for the current resolution with the same branching as
     * getScreenSizeIndex, returning an auto label or the stored width and height.
     */
    final String getScreenSizeText() {
        SettingCache cache = SettingCache.getInstance();

        Integer width = (Integer) cache.getSetting("settings.rdpWidth");
        Integer height = (Integer) cache.getSetting("settings.rdpHeight");
        Boolean autoResolution = (Boolean) cache.getSetting("settings.rdpAutoResolution");
        int arSize = cache.getInt("settings.rdpARSize", 2);
        String resolution;

        if (autoResolution == null || !autoResolution) {
            resolution = "" + width + " x " + height;
        } else {
            resolution = arSize == 2 ? autoResolutionLargeStr : autoResolutionSmallStr;
        }

        return resolution;
    }

    /**
     * Inverse of saveStreamMerge: stored type 0 gives disabled, 2 gives adaptive, and any other
     * value gives forced.
     */
    final int getStreamMergeIndex() {
        if (mSrapOptions == null) {
            return MERGE_IDX_DISABLED;
        }

        int mergeType = mSrapOptions.streamMergeType;
        if (mergeType == 0) {
            return MERGE_IDX_DISABLED;
        } else if (mergeType == 2) {
            return MERGE_IDX_ADAPTIVE;
        } else {
            return MERGE_IDX_FORCED;
        }
    }

    /**
     * Builds one map per row with "name" and "tag"; list order is display order, and the whole
     * list is rebuilt on every onStart, so changed options show after the fragment starts again.
     */
    @SuppressWarnings("unchecked")
    protected void initUI() {
        // getView needs the view created in onCreateView, which the lifecycle runs before onStart.
        TextView tvTitle = (TextView) getView().findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.remote_config_common);

        listView = (ListView) getView().findViewById(R.id.ivConfig);

        List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
        Map<String, Object> data;

        // screen settings
        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.quality));
        data.put("tag", TAG_QUALITY);
        lst.add(data);

        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.resolution));
        data.put("tag", TAG_RESOLUTION);
        lst.add(data);

        // advanced options
        if (mSrapOptions != null) {
            if (mSrapOptions.lossyCompressConfiguable) {
                data = new HashMap<String, Object>();
                data.put("name", getString(R.string.lossy_compress));
                data.put("tag", TAG_LOSSY_COMPRESSION);
                lst.add(data);
            }

            if (mSrapOptions.streamMergeConfigurable) {
                data = new HashMap<String, Object>();
                data.put("name", getString(R.string.streamMerge));
                data.put("tag", TAG_STREAM_MERGE);
                lst.add(data);
            }
        }

        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.smooth_font));
        data.put("tag", TAG_SMOOTH_FONT);
        lst.add(data);

        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.drag_window));
        data.put("tag", TAG_DRAG_WINDOW);
        lst.add(data);

        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.animation));
        data.put("tag", TAG_ANIMATION);
        lst.add(data);

        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.theming));
        data.put("tag", TAG_THEMING);
        lst.add(data);

        //add enable rdp switch
        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.open_rdp));
        data.put("tag", TAG_OPEN_RDP);
        lst.add(data);

        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.reconnect));
        data.put("tag", TAG_RECONNECT);
        lst.add(data);

        //add show keyboard always
        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.pop_up_keyboard));
        data.put("tag", TAG_POPUP_KEYBRD);
        lst.add(data);

        // play sound
        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.playSounds));
        data.put("tag", TAG_SND_PLAY);
        lst.add(data);

        // record sound
        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.recordAudioSounds));
        data.put("tag", TAG_SND_RECORD);
        lst.add(data);

        data = new HashMap<String, Object>();
        data.put("name", getString(R.string.screen_rotation));
        data.put("tag", TAG_AUTO_ROTATE);
        lst.add(data);

        // The adapter renders the rows; onItemClick reads each row's map back through
        // getItemAtPosition.
        RemoteCommonEditAdapter adapter = new RemoteCommonEditAdapter(parentActivity, lst);
        listView.setAdapter(adapter);
        // The fragment itself handles taps, dispatching on the row's tag.
        listView.setOnItemClickListener(this);
    }

    /**
     * Maps a dialog id to its builder; an unknown id gives null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_QUALITY:

                return createQualityDialog();

            case DIALOG_RESOLUTION:

                return createResolutionDialog();

            case DIALOG_LOSSY_COMPRESS:

                return createLossyCompressDialog();

            case DIALOG_STREAM_MERGE:

                return createStreamMergeDialog();

            default:

                return null;
        }
    }

    /**
     * Loads the auto-resolution labels and the host activity that the dialogs and initUI use
     * later; the cast requires the host to be a SettingNavActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        autoResolutionLargeStr = getString(R.string.autoResolutionLarge);
        autoResolutionSmallStr = getString(R.string.autoResolutionSmall);
        View view = inflater.inflate(R.layout.remote_config, container, false);
        parentActivity = (SettingNavActivity) getActivity();

        return view;
    }

    /**
     * Checkbox rows flip the box in the tapped view and save the new state at once; dialog rows
     * only open a dialog and save later.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        @SuppressWarnings("unchecked")
        int tag = (Integer) ((Map<String, Object>) parent.getItemAtPosition(position)).get("tag");
        CheckBox chBox;
        // The check comes before the switch, so while it is true every tap is ignored, for dialogs
        // and toggles alike.
        if (SystemConfiguration.getInstance().isAfExtraInfo()) {
            return;
        }
        switch (tag) {
            case TAG_QUALITY:
                this.showDialog(DIALOG_QUALITY);
                break;

            case TAG_RESOLUTION:
                this.showDialog(DIALOG_RESOLUTION);
                break;

            case TAG_LOSSY_COMPRESSION:
                this.showDialog(DIALOG_LOSSY_COMPRESS);
                break;

            case TAG_STREAM_MERGE:
                this.showDialog(DIALOG_STREAM_MERGE);
                break;

            case TAG_AUTO_ROTATE:
                // The box is found inside the tapped row view, and its state is read after
                // flipping, so the saved value matches what is shown.
                chBox = (CheckBox) itemView.findViewById(R.id.ivCheckBox);
                chBox.setChecked(!chBox.isChecked());
                saveAutoRotate(chBox.isChecked());
                break;

            case TAG_RECONNECT:
                chBox = (CheckBox) itemView.findViewById(R.id.ivCheckBox);
                chBox.setChecked(!chBox.isChecked());
                saveReconnect(chBox.isChecked());
                break;

            case TAG_POPUP_KEYBRD:
                chBox = (CheckBox) itemView.findViewById(R.id.ivCheckBox);
                chBox.setChecked(!chBox.isChecked());
                saveAutoShowKeyboard(chBox.isChecked());
                break;

            case TAG_SMOOTH_FONT:
                chBox = (CheckBox) itemView.findViewById(R.id.ivCheckBox);
                chBox.setChecked(!chBox.isChecked());
                saveSmoothFont(chBox.isChecked());
                break;

            case TAG_DRAG_WINDOW:
                chBox = (CheckBox) itemView.findViewById(R.id.ivCheckBox);
                chBox.setChecked(!chBox.isChecked());
                saveDragWindow(chBox.isChecked());
                break;

            case TAG_ANIMATION:
                chBox = (CheckBox) itemView.findViewById(R.id.ivCheckBox);
                chBox.setChecked(!chBox.isChecked());
                saveAnimation(chBox.isChecked());
                break;

            case TAG_THEMING:
                chBox = (CheckBox) itemView.findViewById(R.id.ivCheckBox);
                chBox.setChecked(!chBox.isChecked());
                saveTheming(chBox.isChecked());
                break;

            case TAG_SND_PLAY:
                chBox = (CheckBox) itemView.findViewById(R.id.ivCheckBox);
                chBox.setChecked(!chBox.isChecked());
                saveSndPlay(chBox.isChecked());
                break;
            case TAG_SND_RECORD:
                // Unlike the other toggles, the box and its new state are kept in fields, and
                // handleRecordSwitch decides whether permission is needed before anything is
                // saved.
                chBox = mRecordCheckBox = (CheckBox) itemView.findViewById(R.id.ivCheckBox);
                chBox.setChecked(!chBox.isChecked());
                mIsRecordCheckBoxChecked = chBox.isChecked();
                handleRecordSwitch();
                break;
            case TAG_OPEN_RDP:
                chBox = (CheckBox) itemView.findViewById(R.id.ivCheckBox);
                chBox.setChecked(!chBox.isChecked());
                saveRDPState(chBox.isChecked());
                break;
            default:
        }
    }

    /**
     * Handles request code 6; any other code goes to the superclass. On refusal nothing is stored
     * here, so settings.rdpSndRecord keeps its earlier value while the box is unchecked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 6:
                boolean isRequestPermissionSuccess = false;
                // Pairs grantResults[i] with permissions[i]; an empty result, as on a cancelled
                // request, leaves the flag false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED &&
                        Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                        isRequestPermissionSuccess = true;
                        break;
                    }
                }
                if (isRequestPermissionSuccess) {
                    // Permission is now granted, so true is saved directly, matching the checked
                    // box.
                    saveSndRecord(true);
                } else {
                    // mRecordCheckBox was set in onItemClick before the request; only the view is
                    // unchecked here.
                    mRecordCheckBox.setChecked(false);
                    List<String> permissionList = new ArrayList<String>();
                    permissionList.add(Manifest.permission.RECORD_AUDIO);
                    if (PermissionUtil.hasNoGrantedPermissionNoShowAagin(this, permissionList)) {
                        // permanently denied: point the user to the permission settings
                        showRequestPermissionFailedDialog(parentActivity);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Options are fetched before initUI because initUI reads them to choose rows; this runs each
     * time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();

        mSrapOptions = SystemConfiguration.getInstance().getSrapOptions();

        initUI();
    }

    /**
     * Every boolean save method follows this pattern: put the value in the cache, then call
     * saveSettings.
     */
    final void saveAutoRotate(boolean autoRotate) {
        SettingCache cache = SettingCache.getInstance();

        cache.putSetting("settings.rdpAutoRotate", autoRotate);
        cache.saveSettings();
    }

    final void saveAutoShowKeyboard(boolean showKeyboard) {
        SettingCache cache = SettingCache.getInstance();

        cache.putSetting("settings.rdpAutoShowKeyBoard", showKeyboard);
        cache.saveSettings();
    }

    final void saveDragWindow(boolean dragWindow) {
        SettingCache cache = SettingCache.getInstance();

        cache.putSetting("settings.rdpDragWindow", dragWindow);
        cache.saveSettings();
    }

    final void saveAnimation(boolean animation) {
        SettingCache cache = SettingCache.getInstance();

        cache.putSetting("settings.rdpAnimation", animation);
        cache.saveSettings();
    }

    /**
     * Converts a dialog index to JSON with clientCfg true and a type: disabled gives type 0 with
     * no quality, and medium at index 1 gives type 1 with quality 50.
     */
    final void saveLossyCompress(int type) {
        JSONObject compressor = new JSONObject();

        try {
            compressor.put("clientCfg", true);

            if (type == LOSSY_IDX_DISABLED) {
                compressor.put("type", 0);
            } else {
                compressor.put("type", 1);

                int quality;

                if (type == LOSSY_IDX_HIGH) {
                    quality = 80;
                } else if (type == LOSSY_IDX_MEDIUM) {
                    quality = 50;
                } else {
                    // The low index, and any other value that is neither high nor medium, ends
                    // here.
                    quality = 30;
                }

                compressor.put("quality", quality);
            }

            SettingCache cache = SettingCache.getInstance();

            cache.putSetting("settings.lossCompressor", compressor);
            cache.saveSettings();
            // Re-read because the index getters use mSrapOptions rather than SettingCache.
            mSrapOptions = SystemConfiguration.getInstance().getSrapOptions();
        } catch (JSONException e) {
            com.garsadex.vpn.client.service.utils.logger.Log.error(TAG,
                "Failed saving settings.", e);
        }
    }

    final void saveReconnect(boolean reconnect) {
        SettingCache cache = SettingCache.getInstance();

        cache.putSetting("settings.rdpReconnect", reconnect);
        cache.saveSettings();
    }

    final void saveScreenColor(int colorDepth) {
        SettingCache cache = SettingCache.getInstance();

        cache.putSetting("settings.rdpBpp", colorDepth);
        cache.saveSettings();
    }

    /**
     * All four keys are written each time: an auto label sets the flag and arSize, 2 for large and
     * 1 for small, while width and height are still written as 800 and 600; a fixed size such as
     * "1280 x 720" gives width 1280, height 720, and arSize 2.
     */
    final void saveScreenSize(String resolution) {
        boolean autoResolution;
        int arSize = 2;
        int width = 800;
        int height = 600;

        if (resolution.equals(autoResolutionLargeStr)) {
            autoResolution = true;
            arSize = 2;
        } else if (resolution.equals(autoResolutionSmallStr)) {
            autoResolution = true;
            arSize = 1;
        } else {
            autoResolution = false;

            // Splits on exactly " x "; a label in another form leaves one part missing or not a
            // number, and parsing throws.
            String[] fragment = resolution.split(" x ");
            width = Integer.parseInt(fragment[0]);
            height = Integer.parseInt(fragment[1]);
        }

        SettingCache cache = SettingCache.getInstance();

        cache.putSetting("settings.rdpAutoResolution", autoResolution);
        cache.putSetting("settings.rdpARSize", arSize);
        cache.putSetting("settings.rdpWidth", width);
        cache.putSetting("settings.rdpHeight", height);
        cache.saveSettings();
    }

    final void saveSmoothFont(boolean smoothFont) {
        SettingCache cache = SettingCache.getInstance();

        cache.putSetting("settings.rdpSmoothFont", smoothFont);
        cache.saveSettings();
    }

    final void saveSndPlay(boolean sndPlay) {
        SettingCache cache = SettingCache.getInstance();

        cache.putSetting("settings.rdpSndPlay", sndPlay);
        cache.saveSettings();
    }

    /**
     * Maps adaptive index 0 to type 2, forced index 1 to type 1, and any other index to type 0,
     * stored as JSON with clientCfg true; mSrapOptions is then re-read for the index getter.
     */
    final void saveStreamMerge(int type) {
        JSONObject merge = new JSONObject();

        try {
            merge.put("clientCfg", true);

            int mergeType;

            if (type == MERGE_IDX_ADAPTIVE) {
                mergeType = 2;
            } else if (type == MERGE_IDX_FORCED) {
                mergeType = 1;
            } else {
                // type == MERGE_IDX_DISABLED
                mergeType = 0;
            }

            merge.put("type", mergeType);

            SettingCache cache = SettingCache.getInstance();

            cache.putSetting("settings.streamMerge", merge);
            cache.saveSettings();
            mSrapOptions = SystemConfiguration.getInstance().getSrapOptions();
        } catch (JSONException e) {
            com.garsadex.vpn.client.service.utils.logger.Log.error(TAG,
                "Failed saving settings.", e);
        }
    }

    final void saveTheming(boolean theming) {
        SettingCache cache = SettingCache.getInstance();

        cache.putSetting("settings.rdpTheming", theming);
        cache.saveSettings();
    }

    /**
     * Sole writer of settings.rdpSndRecord, reached from handleRecordSwitch, the permission
     * request, the permission result and turnOffRecordSwitch.
     */
    private void saveSndRecord(boolean record) {
        SettingCache cache = SettingCache.getInstance();
        cache.putSetting("settings.rdpSndRecord", record);
        cache.saveSettings();
    }

    final void saveRDPState(boolean state) {
        SettingCache cache = SettingCache.getInstance();
        cache.putSetting("settings.openRDP", state);
        cache.saveSettings();
    }

    /**
     * Stores false for recording when RECORD_AUDIO is not granted; the checkbox view is left as it
     * is.
     */
    final void detectRecordPermission() {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.RECORD_AUDIO);

        List<String> denyPermissions = PermissionUtil.getNotGrantedPermissions(permissions, parentActivity);
        if (!denyPermissions.isEmpty()) {
            turnOffRecordSwitch();
        }
    }

    /**
     * When permission is missing, starts the request and leaves the save to
     * onRequestPermissionsResult; otherwise saves the checked state directly.
     */
    private void requestRecordPermissionIfNeeded() {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        List<String> denyPermissions = PermissionUtil.getNotGrantedPermissions(permissions, parentActivity);
        boolean needRequestPermission = !denyPermissions.isEmpty();
        if (needRequestPermission) {
            Log.info(TAG, "shouldRequestPermissions: " + needRequestPermission);
            PermissionUtil.startRequestPermissions(denyPermissions, this);
        } else {
            saveSndRecord(mIsRecordCheckBoxChecked);
        }
    }

    /**
     * Shown when the permission is refused and PermissionUtil reports it will not be asked again;
     * it cannot be cancelled, so one button must be chosen. The settings button opens the app's
     * permission screen without saving, and the cancel button stores false.
     */
    private void showRequestPermissionFailedDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.no_record_permission_title)
            .setMessage(R.string.dialog_no_record_permission_failed)
            .setPositiveButton(R.string.setting, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PermissionUtil.gotoAppPermissionManageActivity(activity);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.imagine_lost_cancel, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    turnOffRecordSwitch();
                    dialog.dismiss();
                }
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Only writes false to the settings; the checkbox view is not changed.
     */
    private void turnOffRecordSwitch() {
        saveSndRecord(false);
    }

    /**
     * Turning recording on goes through the permission check, while turning it off saves false at
     * once with no permission check.
     */
    public void handleRecordSwitch() {
        if (mIsRecordCheckBoxChecked) {
            requestRecordPermissionIfNeeded();
        } else {
            Log.info(TAG, "begin toogleRecordCheckbox");
            saveSndRecord(false);
        }
    }
}
