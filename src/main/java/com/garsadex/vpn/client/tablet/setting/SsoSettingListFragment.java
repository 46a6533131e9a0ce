/*
 * Lists single sign-on entries loaded from the SsoSetting singleton and lets the user change the
 * account name and password of one entry or of several selected entries. A plain row tap opens
 * SsoDialogSettingFragment for that row. In multi-select mode, taps toggle each item's selected
 * flag instead, and the first menu item gathers the flagged positions for the same dialog. The
 * dialog checks the input and calls SsoSetting.updateSsoInfo on a worker thread. It then reports
 * through the static MsgHandler, which closes the saving dialog, clears selections and shows an
 * error dialog when needed.
 */
package com.garsadex.vpn.client.tablet.setting;

import com.garsadex.vpn.client.tablet.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.setting.SsoSetting;
import com.garsadex.vpn.client.service.setting.SsoSetting$SsoItem;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SsoSettingListFragment extends BaseFragment
    implements AdapterView.OnItemClickListener, IConfigCallback
{
  final static String TAG = "SsoSettingListFragment";
  
  /**
   * Codes MsgHandler switches on; for MSG_CHANGE_SSO_FINISHED the save result travels in arg1.
   */
  private final static int MSG_CHANGE_SSO_FINISHED = 1;
  private final static int MSG_CHANGE_ERROR_OVERFLOW = 2;
  
  /**
   * Ids passed to showDialog and dismissDialog, and built in onCreateDialog.
   */
  private final static int DIALOG_SAVING = 1;     // 保存提示
  private final static int DIALOG_ABOUT = 2;      // 关于对话框
  private final static int DIALOG_FAILED = 3;     // 保存单点登录配置信息失败
  private final static int DIALOG_OVERFLOW = 4;   // 保存单点登录配置信息失败
  
  /**
   * Bundle keys written by showSettingDialog and read back by
   * SsoDialogSettingFragment.onCreateDialog.
   */
  private final static String SSO_ITEMS = "sso_items";
  private final static String SSO_INDICES = "sso_indices";
  
  /**
   * Resets selected on every item and invalidates the adapter so each checkbox redraws unchecked;
   * runs on entering and leaving multi-select and after a save finishes.
   */
  final void clearSelection()
  {
    for (Object item : ssoItems)
      ((SsoSetting$SsoItem) item).selected = false;
    adapter.notifyDataSetInvalidated();
  }
  
  /**
   * Set in onCreateView; supplies the dynamic menu and the context for dialogs and row inflation.
   */
  SettingNavActivity parentActivity = null;
  
  /**
   * Decides whether a row tap toggles selection or opens the edit dialog, and whether the adapter
   * shows checkboxes; only onOptionsItemSelected flips it.
   */
  boolean isMultiSettingMode = false;
  
  SsoSettingAdapter adapter = null;
  
  /**
   * Positions in this list are the indices handed to the dialog and to updateSsoInfo.
   */
  private ArrayList ssoItems = null;
  
  /**
   * Static so the dialog's worker thread can post to it without holding the fragment; onStart
   * replaces it each time.
   */
  static MsgHandler mMsgHandler;  
  
  /**
   * Indices are positions into ssoItems: a single tap on the third row sends [2], and a
   * multi-select of rows 0 and 2 sends [0, 2].
   */
  private void showSettingDialog(ArrayList ssoIndices)
  {
    SsoDialogSettingFragment ssoSetDialog = new SsoDialogSettingFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList(SSO_ITEMS, ssoItems);
    args.putIntegerArrayList(SSO_INDICES, ssoIndices);
    ssoSetDialog.setArguments(args);
    ssoSetDialog.show(getFragmentManager(), "SsoDialogSettingFragmen");
  }
  
  /**
   * Runs on every onStart, so the items are reloaded and the adapter rebuilt whenever the fragment
   * becomes visible. Menu item 0 then shows "multi modify" or "complete", and item 1 is hidden or
   * shown as "cancel", matching isMultiSettingMode.
   */
  protected void initUI()
  {
    // 从 SsoSetting 获取数据
    SsoSetting.getInstance().loadItems();
    ssoItems = SsoSetting.getInstance().getItems();
    adapter = new SsoSettingAdapter(this, ssoItems);
    
    TextView titleTv = (TextView) getView().findViewById(R.id.text_title);
    titleTv.setText(R.string.sso);
    ListView listView = (ListView) getView().findViewById(R.id.listview);        
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    
    // 设置Menu
    Menu menu = parentActivity.getDynamicMenu();
    // getDynamicMenu may return null before the menu exists; the menu labels are then left as they
    // are.
    if (menu != null)
    {
      if (!isMultiSettingMode)
      {
        menu.getItem(0).setTitle(R.string.menu_multi_modify).setIcon(R.drawable.ic_menu_multi_modify);
        menu.getItem(1).setVisible(false);
      }
      else
      {
        menu.getItem(0).setTitle(R.string.complete).setIcon(R.drawable.ic_menu_tick);
        
        MenuItem mi = menu.getItem(1);
        mi.setTitle(R.string.cancel).setIcon(R.drawable.ic_menu_cancel);
        mi.setVisible(true);
      }
    }
  }
  
  /**
   * Every dialog is made non-cancelable, so the saving spinner stays up until MsgHandler dismisses
   * it; an unknown id yields null.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
    switch (id)
    {

      // Indeterminate spinner shown while the worker thread saves.
      case DIALOG_SAVING:
        dialog = new ProgressDialog(parentActivity);
        ((ProgressDialog) dialog).setMessage(getString(R.string.waiting_for_saving_data));
        ((ProgressDialog) dialog).setIndeterminate(true);
        break;
        
      case DIALOG_ABOUT:
        builder.setTitle(R.string.dlg_title_about)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(R.string.dlg_about_msg)
            .setPositiveButton(getString(R.string.dismiss), null);
        dialog = builder.create();
        break;
      
      case DIALOG_FAILED:
        builder.setTitle(R.string.err_save_failed)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.err_save_failed_msg)
            .setPositiveButton(getString(R.string.dismiss), null);
        dialog = builder.create();
        break;
      
      // Shown when the name or password exceeds 48 UTF-8 bytes; it uses the same title and message
      // as DIALOG_FAILED.
      case DIALOG_OVERFLOW:
        builder.setTitle(R.string.err_save_failed)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.err_save_failed_msg)
            .setPositiveButton(getString(R.string.dismiss), null);
        dialog = builder.create();
        break;
    }
    
    if (dialog != null)
      dialog.setCancelable(false);
    
    return dialog;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.sso_setting_listview, container, false);
    // The host must be a SettingNavActivity, or this cast throws ClassCastException.
    parentActivity = (SettingNavActivity)getActivity();
    return view;
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // setChecked also fires the adapter's listener on this row, which stores the same value in
    // item.selected.
    if(isMultiSettingMode)
    {
      CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
      checkBox.setChecked(!checkBox.isChecked());
      SsoSetting$SsoItem item = (SsoSetting$SsoItem)ssoItems.get(position);
      item.selected = checkBox.isChecked();
    }
    else
    {
      ArrayList ssoIndices = new ArrayList();
      ssoIndices.add(Integer.valueOf(position));
      showSettingDialog(ssoIndices);
    }
  }

  /**
   * Menu items are matched by identity against positions 0 and 1 of the dynamic menu. Item 0
   * enters multi-select, or if already in it sends the selected positions to the dialog. Item 1
   * shows About outside multi-select, or otherwise leaves the mode and restores the labels.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    Menu menu = parentActivity.getDynamicMenu();
    MenuItem save = menu.getItem(0);
    MenuItem cancel = menu.getItem(1);
    if (item == save) // 多选修改
    {
      if (!isMultiSettingMode)
      {
        isMultiSettingMode = true;
        clearSelection();
        
        save.setTitle(R.string.complete).setIcon(R.drawable.ic_menu_tick);
        cancel.setTitle(R.string.cancel).setIcon(R.drawable.ic_menu_cancel);
        cancel.setVisible(true);
      }
      else
      {
        // Indices are collected in ascending order; with nothing selected no dialog opens and the
        // mode stays on.
        ArrayList ssoIndices = new ArrayList();
        for (int i =0, len = ssoItems.size(); i < len; i++)
          if (((SsoSetting$SsoItem)ssoItems.get(i)).selected)
            ssoIndices.add(i);

        if (ssoIndices.size() > 0) 
          showSettingDialog(ssoIndices);
      }
    }
    else if (item == cancel)  
    {
      if (!isMultiSettingMode)
      {
        showDialog(DIALOG_ABOUT);
      }
      else
      {
        isMultiSettingMode = false;
        
        clearSelection();
        
        save.setTitle(R.string.menu_multi_modify).setIcon(R.drawable.ic_menu_multi_modify);
        cancel.setTitle(R.string.dlg_title_about).setIcon(R.drawable.info);
        cancel.setVisible(false);
      }
      
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onStart() {
    super.onStart();
    initUI();
    // The handler is created on the UI thread, so its messages are handled there; the dialog's
    // thread posts to whichever handler is current.
    mMsgHandler = new MsgHandler(this);
  }

  @Override
  public void configError(int errCode)
  {
  }

  /**
   * Holds the fragment weakly so queued messages do not keep it alive. Because the WeakReference
   * is static, every instance targets the fragment of the most recently constructed handler.
   */
  static class MsgHandler extends Handler
  {
    private static WeakReference weakReferenceFragment;
    
    MsgHandler(SsoSettingListFragment fragment)
    {
      weakReferenceFragment = new WeakReference(fragment);
    }
    
    @Override
    public void handleMessage(Message msg)
    {
      SsoSettingListFragment fragment = (SsoSettingListFragment) weakReferenceFragment.get();
      if (fragment != null)
      {
        int dialogId = -1;
        switch (msg.what)
        {
        case SsoSettingListFragment.MSG_CHANGE_SSO_FINISHED:
          fragment.dismissDialog(SsoSettingListFragment.DIALOG_SAVING);
          fragment.clearSelection();
          // A nonzero arg1 counts as failure. Zero refreshes the list and returns without any
          // dialog.
          if (msg.arg1 != 0)
            dialogId = SsoSettingListFragment.DIALOG_FAILED;
          else {
            fragment.adapter.notifyDataSetInvalidated();
            return;
          }
          break;
          
        case SsoSettingListFragment.MSG_CHANGE_ERROR_OVERFLOW:
          fragment.dismissDialog(SsoSettingListFragment.DIALOG_SAVING);
          dialogId = SsoSettingListFragment.DIALOG_OVERFLOW;
          break;
          
        default:
          return;
        }
        
        fragment.showDialog(dialogId);
      }
      else
      {
        // The fragment was already collected, so the message is dropped after logging.
        Log.error(SsoSettingListFragment.TAG, 
            "get SsoSettingListFragment null! Message not exected!msg"
                + ":" + msg.what);
      }
    }
    
  }

  /**
   * 修改单点登录用户名和密码的弹出框
   */
  public static class SsoDialogSettingFragment extends BaseDialogFragment
  {
    private static final String TAG ="SsoDialogSettingFragmen";
    private ArrayList ssoItems = null;
    ArrayList ssoIndices = null;
    
    /**
     * Reads the items and indices from the arguments. With exactly one index, the title reads
     * "modify - <rcName>" and the name field is prefilled with that item's account. Otherwise the
     * generic multi-modify title is used and the name field starts empty; the password field
     * always starts empty.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
      
      Bundle bundle = this.getArguments();
      if (bundle != null)
      {
        ssoItems  = bundle.getParcelableArrayList(SsoSettingListFragment.SSO_ITEMS);
        ssoIndices = getArguments().getIntegerArrayList(SsoSettingListFragment.SSO_INDICES);
      }
      
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      String subject;
      if ((ssoIndices != null && ssoIndices.size() == 1))
      {
        StringBuffer sb  = new StringBuffer(getResources().getString(R.string.btn_modify));
        // Example: indices [3] give the title btn_modify + " - " + rcName of item 3.
        sb.append(" - ").append(((SsoSetting$SsoItem)ssoItems.get((Integer)ssoIndices.get(0))).rcName);
        subject = sb.toString();
      }
      else
        subject =getResources().getString(R.string.menu_multi_modify);
      
      builder.setTitle(subject);
      
      LayoutInflater layoutInflater = LayoutInflater.from(this.getActivity());   
      final View dialogView = layoutInflater.inflate(R.layout.dialog_input_sso_name_pwd, null); 
      final EditText  userNameInput = (EditText)dialogView.findViewById(R.id.dialog_user_name);
      final EditText  pwdInput =  (EditText)dialogView.findViewById(R.id.dialog_password);
      
      if (ssoIndices != null && ssoIndices.size() == 1) 
      {   
        userNameInput.setText(((SsoSetting$SsoItem)ssoItems.get((Integer)ssoIndices.get(0))).account);
      }
      
      builder.setView(dialogView);
      
      builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialogInterface, int which)
        {
          
          // Shows DIALOG_SAVING before the save starts; MsgHandler in the list fragment later
          // dismisses DIALOG_SAVING when the result arrives.
          SsoDialogSettingFragment.this.showDialog(DIALOG_SAVING);

          // Runs off the UI thread so updateSsoInfo cannot block it; the text fields are read
          // inside the thread.
          Thread th = new Thread()
          {
            @Override
            public void run()
            {
              String name = userNameInput.getText().toString();
              String pwd = pwdInput.getText().toString();
              
              try {
                // The limit counts UTF-8 bytes, not characters: 16 three-byte CJK characters give
                // 48 and pass, while 17 give 51 and fail. An overflow sends only the overflow
                // message and skips the update.
                if (name.getBytes("utf-8").length > 48
                    || pwd.getBytes("utf-8").length > 48) {
                  SsoSettingListFragment.mMsgHandler.sendEmptyMessage(
                      SsoSettingListFragment.MSG_CHANGE_ERROR_OVERFLOW);
                  return;
                }
              } catch (UnsupportedEncodingException e) {
                // If the charset is unsupported, the check is skipped and the update still runs.
                Log.error(TAG, "", e);
              }
              
              int result = SsoSetting.getInstance().updateSsoInfo(name, pwd, ssoIndices);
              Log.error(TAG, "change sso conf result " + result);
              
              Message message = new Message();
              message.what = SsoSettingListFragment.MSG_CHANGE_SSO_FINISHED;
              // MsgHandler treats zero here as success and anything else as failure.
              message.arg1 = result;
              SsoSettingListFragment.mMsgHandler.sendMessage(message);
            }
          };
          
          th.start();
        }
      });
      
      builder.setNegativeButton(getString(R.string.cancel),
          null);
      
      return builder.create();
        
    }
  }

  /**
   * Inflates a fresh row on every call rather than reusing convertView, so each checkbox listener
   * is bound to exactly one item.
   */
  @SuppressWarnings("rawtypes")
  static class SsoSettingAdapter extends BaseAdapter
  {

    public SsoSettingAdapter(SsoSettingListFragment fragment, ArrayList data)
    {
      super();
      this.fragment = fragment;
      this.data = data;
    }

    @Override
    public int getCount()
    {
      return data.size();
    }

    @Override
    public Object getItem(int position)
    {
      return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      // Every id is 0; callers work with positions instead.
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      final SsoSetting$SsoItem item = (SsoSetting$SsoItem) data.get(position);

      View view = LayoutInflater.from(fragment.parentActivity).inflate(R.layout.sso_setting_item_list,
          parent, false);

      TextView title = (TextView) view.findViewById(R.id.subject);
      title.setText(item.rcName);

      TextView valueText = (TextView) view.findViewById(R.id.value);
      valueText.setText(item.account);
      
      CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
      // The box is checked before the listener is attached, so setting the initial state does not
      // write back to the item.
      checkBox.setChecked(item.selected);
      
      // INVISIBLE rather than GONE keeps the row layout the same in both modes.
      if (fragment.isMultiSettingMode) 
        checkBox.setVisibility(View.VISIBLE);
      else
        checkBox.setVisibility(View.INVISIBLE);   
      
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          item.selected = isChecked;
        }
      });

      return view;
    }
    
    final SsoSettingListFragment fragment;
    private ArrayList data = null;
    

  }

}
