/*
 * Works with the apps on the device that carry the com.garsadex.easyapp.version metadata key:
 * listing them newest first, checking whether any exist, reading their installed version,
 * launching them, and starting installation of a package file. Static helpers take a Context as an
 * argument, while instance methods use the Context given to the constructor. registerReceiver and
 * unregisterReceiver pair up around an AppChangeReceiver, built with this manager, that gets
 * package added, replaced and removed broadcasts.
 */
package com.garsadex.vpn.client.service.appstore;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AppManager {
	private Context				context		= null;
	private AppChangeReceiver	receiver	= null;
	AppChangeListener			listener	= null;

	public AppManager(final Context context) {
		this.context = context;
	}

	/**
	 * First loads the icon from the package's own APK by pointing a new AssetManager at its
	 * sourceDir through the non-public addAssetPath method, called by reflection. On any failure
	 * that AssetManager is closed and PackageManager.getApplicationIcon is tried, then defaultIcon
	 * is returned.
	 */
	public static Drawable getAppIcon(final Context context, final String packageName, final Drawable defaultIcon) {
	    Drawable icon = null;
	    AssetManager assetManager = null;

	    try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            final int icon_id = packageInfo.applicationInfo.icon;

            assetManager = AssetManager.class.newInstance();
            final Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", new Class[] { String.class });
            addAssetPath.invoke(assetManager, new Object[] { packageInfo.applicationInfo.sourceDir });

            final Resources res = context.getResources();
            Resources resources = new Resources(assetManager, res.getDisplayMetrics(), res.getConfiguration());
            icon = resources.getDrawable(icon_id);

            assetManager.close();
        } catch (Exception e) {
            Log.d("AppStore.AppManager", "can't get original icon");
            if (assetManager != null) {
                assetManager.close();
            }
            try {
                icon = context.getPackageManager().getApplicationIcon(packageName);
            } catch (Exception e2) {
                Log.d("AppStore.AppManager", "can't get non-original icon, use default icon");
                icon = defaultIcon;
            }
        }

		return icon;
	}

	/**
	 * Returns a raw List of AppEntry for packages with the version metadata key, sorted by
	 * lastUpdateTime with the newest first; icon is left null.
	 */
	public static List loadEasyAppList(final Context context) {
		List appList = new ArrayList();

		final PackageManager pkm = context.getPackageManager();
		final List<PackageInfo> packageInfos = pkm.getInstalledPackages(PackageManager.GET_META_DATA);
		for (final PackageInfo info : packageInfos) {
			if (info.applicationInfo != null && info.applicationInfo.metaData != null
					&& info.applicationInfo.metaData.getString("com.garsadex.easyapp.version") != null) {

				final AppEntry app = new AppEntry();
				app.label = info.applicationInfo.loadLabel(pkm).toString();
				app.packageName = info.packageName;
				app.timestamp = info.lastUpdateTime;
				app.icon = null;

				appList.add(app);
			}
		}

		Log.d("AppStore.AppManager", "item: " + appList.size());
		// With an empty list this is a call over 0 to -1, which returns at once.
		sortByUpdateTime(appList, 0, appList.size() - 1);

		return appList;
	}

	/**
	 * Recursive in-place quicksort, descending by timestamp; ranges with fewer than two entries
	 * end the recursion.
	 */
	private static void sortByUpdateTime(final List array, final int left_index, final int right_index) {
		if (left_index >= right_index) {
			return;
		}

		final int base_num_index = partition(array, left_index, right_index);
		sortByUpdateTime(array, left_index, base_num_index - 1);
		sortByUpdateTime(array, base_num_index + 1, right_index);
	}

	/**
	 * The middle entry is the pivot and is parked at right_index; entries with a larger timestamp
	 * are swapped to the front, then the pivot goes right after them and its index is returned.
	 * For [3, 9, 5] over 0 to 2: pivot 9 is swapped to the end giving [3, 5, 9], no entry is
	 * larger, so i becomes 0 and the final swap gives [9, 5, 3] with 0 returned. Equal timestamps
	 * end up to the right of the pivot.
	 */
	private static int partition(final List array, int left_index, int right_index) {

		final int base_num_index = (left_index + right_index) / 2;
		final AppEntry base_num = (AppEntry) array.get(base_num_index);

		array.set(base_num_index, array.get(right_index));
		array.set(right_index, base_num);

		int i = left_index - 1;
		int j = left_index;
		while (j < right_index) {
			if (((AppEntry) array.get(j)).timestamp > base_num.timestamp) {
				i = i + 1;
				final AppEntry temp = (AppEntry) array.get(i);
				array.set(i, array.get(j));
				array.set(j, temp);
			}
			j = j + 1;
		}
		i = i + 1;
		array.set(right_index, array.get(i));
		array.set(i, base_num);

		return i;
	}

	/**
	 * Returns false at the first matching package without scanning the rest.
	 */
	public static boolean noEasyAppInstalled(final Context context) {
		final PackageManager pkm = context.getPackageManager();

		final List<PackageInfo> packageInfos = pkm.getInstalledPackages(PackageManager.GET_META_DATA);
		for (final PackageInfo info : packageInfos) {
			if (info.applicationInfo != null && info.applicationInfo.metaData != null
					&& info.applicationInfo.metaData.getString("com.garsadex.easyapp.version") != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Does nothing while a receiver is registered. The package data scheme is required because
	 * these broadcasts carry package: URIs, and a filter with no data scheme would not match them.
	 */
	public void registerReceiver() {
		if (receiver != null) {
			return;
		}

		receiver = new AppChangeReceiver(this);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		context.registerReceiver(receiver, filter);
	}

	public void setListener(final AppChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing if the file does not exist. From Android N the file is shared through
	 * FileProvider with a read grant, since file URIs cannot be handed to other apps there; older
	 * versions use Uri.fromFile. A failure to start the installer is logged, not thrown.
	 */
	public void installApk(final String path) {
		File file = null;
		try {
			file = new File(path);
		} catch (final Exception e1) {
			Log.error("AppStore.AppManager", "getFilePath failed", e1);
		}

		if (file != null && file.exists()) {
			final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, SFApplication.getAppContext().getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Uri data = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				data = FileProvider.getUriForFile(context, "com.garsadex.vpn.client.tablet.fileProvider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				data = Uri.fromFile(file);
			}
			intent.setDataAndType(data, "application/vnd.android.package-archive");

			try {
				context.startActivity(intent);
			} catch (final Exception e) {
				Log.error("AppStore.AppManager", "Couldn't start Activity for intent", e);
			}
		}
	}

	/**
	 * With no receiver registered it only clears the field.
	 */
	public void unregisterReceiver() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
		receiver = null;
	}

	/**
	 * Any exception while finding or starting the launch intent is logged and gives false.
	 */
	public boolean launchApp(final String packageName) {
		try {
			final Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			context.startActivity(intent);
			return true;
		} catch (final Exception e) {
			Log.error("AppStore.AppManager", "launch failed: " + packageName, e);
			return false;
		}
	}

	/**
	 * Returns null when the package is missing, has no metadata (the resulting exception is
	 * caught), or lacks the key.
	 */
	public String getInstalledVersion(final String packageName) {
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_META_DATA);
			final String version = packageInfo.applicationInfo.metaData.getString("com.garsadex.easyapp.version");
			return version;
		} catch (final Exception e) {
			Log.error("AppStore.AppManager", "get installed app failed: ", e);
			return null;
		}
	}

	/**
	 * Scans the installed packages again on each call; nothing is cached.
	 */
	public List getEasyAppList() {
		return loadEasyAppList(context);
	}
}
