/*
 * A dialog that covers the host activity's content area with a transparent, edge-to-edge window
 * and shows an optional message. The constructor inflates the layout once. show() sizes that view
 * to match the activity before displaying. onCreate then configures the window and its system bar
 * flags before setContentView, then binds and fills the message text. Focus changes reapply the
 * status bar flags, and hideNavigationBar can additionally hide the navigation bar.
 */
package com.garsadex.vpn.client.tablet.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.R;

public class FullScreenDialog extends Dialog {

    private final Activity mActivity;
    private final View contentView;
    private TextView mTvMessage;
    private String mMessgae;

    public FullScreenDialog(Activity activity, String message) {
        super(activity, R.style.e2e_dialog);
        mActivity = activity;
        // Inflated without a parent, so its layout params are null until show() assigns them;
        // super.show() then runs onCreate, which attaches this view with those params.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fullscreen, null, false);
        mMessgae = message;
    }

    private int getNavigationBarColor() {
        return Color.TRANSPARENT;
    }

    private String getResNameById(int id) {
        try {
            return getContext().getResources().getResourceEntryName(id);
        } catch (Exception e) {
        }
        return "";
    }

    private void initDialogConfig() {
        //去除布局内边距
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        //全局透明
        getWindow().getAttributes().format = PixelFormat.TRANSPARENT;
        //开启硬件加速
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        //显示键盘时，挤压当前的布局，使得布局内的控件显示在键盘的上方，不会被键盘遮挡
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //窗口铺满全屏
        getWindow().setLayout(-1, -1);
        //系统栏透明沉浸式, SYSTEM_UI_FLAG_LAYOUT_STABLE：固定布局,避免显示提示键盘或虚拟按键栏时，布局被挤压（未被隐藏/显示时自动适配）
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        //去除默认的window Background
        getWindow().setBackgroundDrawable(null);
        //4.4版本清除透明状态栏标志
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // Only on API 19 is the translucent status flag cleared.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {//状态栏透明，虚拟按键栏透明
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true);
        }else if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {//5.0 及以上由窗口绘制系统栏背景，状态栏透明
            // On API 21 and up, the translucent bar flags are cleared and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS makes the window paint both bars, with the status
            // bar transparent.
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            int navBarColor = getNavigationBarColor();
            // The navigation bar color is only set for a non-transparent value.
            if(navBarColor != Color.TRANSPARENT){
                getWindow().setNavigationBarColor(navBarColor);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // Runs after the version branch, so it applies on every API level.
        setWindowFlag(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, true);

    }

    private void initView() {
        mTvMessage = findViewById(R.id.tv_message);
    }

    private void initViewData() {
        // A null or empty message leaves the layout's own text untouched.
        if (mMessgae != null && !mMessgae.isEmpty()) {
            mTvMessage.setText(mMessgae);
        }
    }

    private void setStatusBarLightMode() {
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        // ORs onto the current flags so bits set elsewhere, such as by hideNavigationBar, are
        // kept; SYSTEM_UI_FLAG_FULLSCREEN also hides the status bar.
        int flag = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    /**
     * 隐藏虚拟按键栏
     */
    public void hideNavigationBar() {
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        int childCount = decorView.getChildCount();
        // Only direct children of the decor view are checked, matched by resource entry name; a
        // failed name lookup is swallowed, so that child is skipped.
        for (int i = 0; i < childCount; i++) {
            final View child = decorView.getChildAt(i);
            final int id = child.getId();
            if (id != View.NO_ID) {
                if ("navigationBarBackground".equals(getResNameById(id))) {
                    // INVISIBLE hides the background view but keeps its space in the layout.
                    child.setVisibility(View.INVISIBLE);
                }
            }
        }
        // IMMERSIVE_STICKY lets a swipe reveal the bars briefly without clearing these flags.
        int flag = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(flag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() == null) {
            return;
        }
        // Window setup must come before setContentView so the content is laid out under the final
        // flags.
        initDialogConfig();
        setStatusBarLightMode();
        setNavBarLightMode();
        setContentView(contentView);
        initView();
        initViewData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus change, gained or lost.
        setStatusBarLightMode();
        setNavBarLightMode();
    }

    public void setNavBarLightMode() {
        int sdkInt = Build.VERSION.SDK_INT;
    }

    public void setWindowFlag(int bits, boolean on) {
        // The attributes are changed and written back through setAttributes so the window applies
        // them. For example, with bits = A|B and on false, both A and B are cleared while other
        // flags stay.
        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        getWindow().setAttributes(winParams);
    }

    @Override
    public void show() {
        // Without an activity the dialog is never shown.
        if (mActivity == null) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        // Sizes come from the activity's first decor child. If it is not yet laid out, width and
        // height are 0. For example, a child 1200×1853 at top 63 gives params 1200×1853 with
        // topMargin 63.
        final View activityContentChild = ((ViewGroup) mActivity.getWindow().getDecorView()).getChildAt(0);
        if (params == null) {
            int width = activityContentChild.getWidth();
            int height = activityContentChild.getHeight();
            params = new ViewGroup.MarginLayoutParams(width, height);
        } else {
            params.width = activityContentChild.getWidth();
            params.height = activityContentChild.getHeight();
        }
        params.leftMargin = 0;
        params.topMargin = activityContentChild.getTop();
        contentView.setLayoutParams(params);
        super.show();
    }
}
