/*
 * Settings screen that hosts a SettingListFragment in the list_fragment_setting container.
 * onCreate sets the background, layout and a transparent action bar, applies margins for the
 * current orientation and adds the fragment. The options menu's group 0 starts hidden, and
 * showDynamicMenu and hideDynamicMenu toggle it. Every selected item is forwarded to the fragment.
 * When isNoModules is true, onCreate passes a null saved state and returns before any layout is
 * set.
 */
package com.garsadex.vpn.client.tablet.setting;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.resource.BaseActivity;

public class SettingNavActivity extends BaseActivity {

	/**
	 * Its layout params are cast to FrameLayout.LayoutParams, so its parent must be a FrameLayout.
	 */
	private LinearLayout containerLayout;

	/**
	 * 选项菜单
	 */
	private Menu dynamicMenu = null;

	private void applyMargin() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
		Resources r = getResources();

		// Landscape gets 90dp left and right and 25dp top; at density 2.0 that is 180px and 50px.
		// Portrait clears all margins, and other orientations leave them unchanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// px = dp * (dpi / 160)
			float px1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, r.getDisplayMetrics());
			float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics());
			params.setMargins((int) px1, (int) px2, (int) px1, 0);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			params.setMargins(0, 0, 0, 0);
		}
	}

	private void initUI() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		SettingListFragment fragment = new SettingListFragment();

		Bundle args = new Bundle();

		fragment.setArguments(args);
		ft.add(R.id.list_fragment_setting, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	public Menu getDynamicMenu() {
		return this.dynamicMenu;
	}

	/**
	 * 隐藏动态菜单
	 */
	public void hideDynamicMenu() {
		if (this.dynamicMenu != null) {
			this.dynamicMenu.setGroupVisible(0, false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies margins when the activity receives the change itself, so they follow the new
		// orientation.
		applyMargin();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Passing null keeps any saved fragment state from being restored.
		super.onCreate(SystemConfiguration.getInstance().isNoModules() ? null : savedInstanceState);
		if (SystemConfiguration.getInstance().isNoModules()) {
			return;
		}

		getWindow().setBackgroundDrawableResource(R.drawable.setting_bg);
		this.setContentView(R.layout.activity_setting_layout);

		containerLayout = (LinearLayout) findViewById(R.id.setting_cont);

		getActionBar().setBackgroundDrawable(new ColorDrawable(0));
		this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);

		applyMargin();
		updateTimeQry();

		this.initUI();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.nav_setting, menu);
		// 默认不显示
		menu.setGroupVisible(0, false);
		// Stays null until the menu is created, which is why the show and hide methods check for
		// null.
		this.dynamicMenu = menu;

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		SettingListFragment fragment = (SettingListFragment) getFragmentManager().findFragmentById(
				R.id.list_fragment_setting);
		// Assumes the fragment added by initUI is in the container.
		return fragment.onOptionsItemSelected(item);
	}

	/**
	 * 显示动态菜单
	 */
	public void showDynamicMenu() {
		if (this.dynamicMenu != null) {
			this.dynamicMenu.setGroupVisible(0, true);
		}
	}
}
