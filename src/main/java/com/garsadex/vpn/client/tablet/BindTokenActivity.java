/*
 * Screen for binding a time-based one-time password to an authenticator app. The intent extras
 * user, secret, algorithm, digits, period and the optional issuer are turned into an otpauth URI;
 * the first tap on the Google button opens it with ACTION_VIEW and the next tap reports success. A
 * link swaps to a panel showing the account and secret for manual entry, and back first leaves
 * that panel before cancelling. The result is RESULT_OK for a finished binding and RESULT_CANCELED
 * for back, while onCreate may instead restart the app or jump to ConnectActivity depending on
 * SettingCache and SystemConfiguration.
 */
package com.garsadex.vpn.client.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

public class BindTokenActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys read by getData; callers put the values under these names.
     */
    public static final String USER = "user";

    public static final String SECRET = "secret";

    public static final String ALGORITHM = "algorithm";

    public static final String DIGITS = "digits";

    public static final String PERIOD = "period";

    public static final String ISSUER = "issuer";

    private static final String TAG = "BindTokenActivity";

    /**
     * Values of mGoogleBindStatus, before and after the authenticator app was opened.
     */
    private static final int STATUS_UNBIND = 0;

    private static final int STATUS_BINDED = 1;

    private ImageView mBackIv;

    private Button mGoogleBindBtn;

    private Button mOtherBindBtn;

    private LinearLayout mGoogleBindLL;

    private LinearLayout mOtherBindLL;

    private TextView mSwitchBindTv;

    private TextView mAccountTv;

    private TextView mPwd;

    private int mGoogleBindStatus = 0;

    private String mUser;

    private String mSecret;

    /**
     * The otpauth URI built by getData and opened by the Google button.
     */
    private String mOptpInfo;
    
    /**
     * Kept so onDestroy can dismiss a message that is still showing and the cancel listener can
     * pass it to the OK callback.
     */
    Dialog mMessageDialog = null;

    private void getData() {
        Intent intent = this.getIntent();
        mUser = intent.getStringExtra(USER);
        mSecret = intent.getStringExtra(SECRET);
        String algorithm = intent.getStringExtra(ALGORITHM);
        String digits = intent.getStringExtra(DIGITS);
        String period = intent.getStringExtra(PERIOD);

        // 生成 otpauth 格式的 URI，供令牌应用绑定
        mOptpInfo = String.format(
                "otpauth://totp/%s?secret=%s&algorithm=%s&digits=%s&period=%s", Uri.encode(mUser), mSecret,
                algorithm, digits, period);
        String issuer = intent.getStringExtra(ISSUER);
        // The issuer parameter is appended only when the extra is non-empty.
        if (!TextUtils.isEmpty(issuer)) {
            mOptpInfo += "&issuer=" + Uri.encode(issuer);
        } else {
            Log.i(TAG, "issuer is null!");
        }
    }

    private void goBack(boolean bindSuccess) {
        setResult(bindSuccess ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private void initViews() {
        mGoogleBindLL = (LinearLayout) findViewById(R.id.ll_google_bind);
        mOtherBindLL = (LinearLayout) findViewById(R.id.ll_other_bind);
        mGoogleBindBtn = (Button) findViewById(R.id.bind_google);
        mOtherBindBtn = (Button) findViewById(R.id.bind_other);
        mSwitchBindTv = (TextView) findViewById(R.id.other_opt_bind);
        mAccountTv = (TextView) findViewById(R.id.account);
        mPwd = (TextView) findViewById(R.id.pwd);
        mBackIv = (ImageView) findViewById(R.id.back);

        mGoogleBindBtn.setOnClickListener(this);
        mOtherBindBtn.setOnClickListener(this);
        mSwitchBindTv.setOnClickListener(this);
        mBackIv.setOnClickListener(this);
    }

    /**
     * Despite their names, titleId and messageId take the texts themselves, and an iconId of 0
     * means no icon. Cancelling the dialog, for example with Back, calls the same listener as OK,
     * so both exits take the same action, and with a null listener both just close.
     */
    private void showMessageBox(CharSequence titleId, CharSequence messageId, int iconId,
            final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(titleId).setMessage(messageId)
            .setPositiveButton(R.string.dialog_ok, listener);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        mMessageDialog = builder.create();
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onClick(mMessageDialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        };
        mMessageDialog.setOnCancelListener(cancelListener);
        mMessageDialog.show();
    }

    /**
     * Two-step button: the first press opens the otpauth URI and relabels the button, the next
     * press returns RESULT_OK. If no app handles the URI, startActivity throws, the status stays
     * unbound and a notice is shown, so the user can press again.
     */
    private void startGoogleVertifyApp() {
        if (mGoogleBindStatus == STATUS_UNBIND) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mOptpInfo));
                startActivity(intent);
                mGoogleBindBtn.setText(R.string.bind_finished);
                mGoogleBindStatus = 1;
            } catch (Exception e) {
                showMessageBox(getString(R.string.notice),
                        getString(R.string.can_not_start_google_authenticator_app),
                        android.R.drawable.ic_dialog_alert, null);
                Log.e(TAG, "can not start google auth app! " + e.getMessage());
            }
        } else {
            goBack(true);
        }
    }

    /**
     * Toggles between the two panels; the account and secret are filled from the values getData
     * set each time the manual panel is shown.
     */
    private void switchBindWay() {
        if (mGoogleBindLL.getVisibility() == View.VISIBLE) {
            mGoogleBindLL.setVisibility(View.GONE);
            mOtherBindLL.setVisibility(View.VISIBLE);
            mAccountTv.setText(mUser);
            mPwd.setText(mSecret);
        } else {
            mGoogleBindLL.setVisibility(View.VISIBLE);
            mOtherBindLL.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bind_other:
                goBack(true);
                break;
            case R.id.other_opt_bind:
                switchBindWay();
                break;
            case R.id.bind_google:
                startGoogleVertifyApp();
                break;
            // The back arrow leaves the manual panel first; only from the Google panel does it
            // cancel.
            case R.id.back:
                if (mOtherBindLL.getVisibility() == View.VISIBLE) {
                    switchBindWay();
                    break;
                }
                goBack(false);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // from_menu defaults to false when it was never stored. When it is false and the locale
        // changed or there are no modules, super.onCreate(null) is still called, as Android
        // requires, saved state is dropped and the app restarts at its entry.
        boolean fromMenu = (Boolean) SettingCache.getInstance().getGlobalOrDefault(
                "from_menu", Boolean.valueOf(false));
        if (!fromMenu && (AppUtils.hasLocaleChanged() || SystemConfiguration.getInstance().isNoModules())) {
            super.onCreate(null);
            Log.e(TAG, "EC has crash. so restart");
            ProcessUtils.restartECToEntry(this);
            return;
        }

        super.onCreate(savedInstanceState);
        
        //5.0后
        if (Build.VERSION.SDK_INT >= 21) {
        	// Set after super.onCreate but before setContentView, so the views inflated from the
        	// layout still pick up the theme.
        	setTheme(android.R.style.Theme_Material_NoActionBar);
        }
        
        if (!fromMenu) {
            SystemConfiguration config = SystemConfiguration.getInstance();
            if (config.isNoModules()) {
                Intent intent = new Intent(this, ConnectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                return;
            }
        }
        // initViews must follow setContentView because it looks its views up in bind_token.
        setContentView(R.layout.bind_token);

        initViews();
        getData();
    }

    @Override
    protected void onDestroy() {
        if (mMessageDialog != null && mMessageDialog.isShowing()) {
            mMessageDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
