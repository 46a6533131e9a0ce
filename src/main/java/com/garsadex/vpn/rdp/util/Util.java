/*
 * Static helpers for hex and IP formatting, appending bytes to a file, process memory and network
 * reports, a check on a bitmap's corner, storage path lookup and JPEG downscaling. Several helpers
 * read shared state through SFApplication's context and SettingCache rather than parameters, so
 * the application must be set up first. File and decode errors are swallowed and come back as
 * null, an empty string or no output rather than as exceptions.
 */
package com.garsadex.vpn.rdp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.rdp.proto.RdpException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class Util {
	/**
	 * Size in bytes. compressJpeg returns files at or above this size unchanged, without decoding
	 * them.
	 */
	public static final int MaxCrompressFileSize = 4 * 1024 * 1024;

	public static String hexdump(byte[] data, int offset, int len) {
		StringBuilder sb = new StringBuilder();

		// The end is clamped to the array, so an oversized len shortens the dump. With offset 10,
		// len 20 and 16 bytes, 6 bytes print.
		int offsetEnd = offset + len;
		if (offsetEnd > data.length) {
			offsetEnd = data.length;
		}

		sb.append("len = " + (offsetEnd - offset) + ", total = " + data.length);

		for (int i = offset; i < offsetEnd; i++) {
			// Breaks fall on absolute multiples of 16, not relative to offset. From offset 4,
			// bytes 4 to 15 share the header line.
			if ((i & 0x0F) == 0) {
				sb.append('\n');
			}

			sb.append(String.format("%02x ", data[i]));
		}

		return sb.toString();
	}

	public static String hexdump(int[] data, int offset, int len) {
		StringBuilder sb = new StringBuilder();

		int offsetEnd = offset + len;
		if (offsetEnd > data.length) {
			offsetEnd = data.length;
		}

		sb.append("len = " + len);

		for (int i = offset; i < offsetEnd; i++) {
			if ((i & 0x0F) == 0) {
				sb.append('\n');
			}

			sb.append(String.format("0x%08x, ", data[i]));
		}

		return sb.toString();
	}

	public static String integerToIp(int ip) {
		// The first octet comes from the highest byte, so 0xC0A80001 gives 192.168.0.1. The masks
		// keep negative ints from giving negative octets.
		return String.format("%d.%d.%d.%d", (ip >>> 24) & 0xff, (ip >>> 16) & 0xff, (ip >>> 8) & 0xff, ip & 0xff);
	}

	public static void dump2File(String path, byte[] data) {
		FileOutputStream fosFlag = null;
		try {

			File dump = new File(path);
			// Opened in append mode, so repeated calls add to one file. Any failure, such as a
			// missing directory, is silently dropped.
			fosFlag = new FileOutputStream(dump, true);

			fosFlag.write(data);
		} catch (Exception e) {
		} finally {
			if (fosFlag != null) {
				try {
					fosFlag.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static String getMemoryInfo() {

		ActivityManager activityManager = (ActivityManager) SFApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Only this process id is queried, so the single entry at index 0 is read.
		Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });

		String msg = "TotalPss = " + memoryInfo[0].getTotalPss() + ", ";
		msg += "TotalPrivateDirty = " + memoryInfo[0].getTotalPrivateDirty() + ", ";
		msg += "TotalSharedDirty = " + memoryInfo[0].getTotalSharedDirty();

		return "memoty info: " + msg;
	}

	public static String asciiToString(byte[] data) {
		int len = data.length;

		// Stops at the first zero byte, or uses the whole array if there is none. For example,
		// {'a','b',0,'c'} gives "ab", decoded with the platform default charset.
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0) {
				len = i;
				break;
			}
		}

		return new String(data, 0, len);
	}

	public static void dumpBitmap(Bitmap bitmap) throws RdpException {
		// The top-left 4x4 pixels are sampled. The buffer is prefilled with a non-black value, so
		// any slot that is not written cannot read as black.
		int[] pixels = new int[4 * 4];
		Arrays.fill(pixels, 0xFFFF0000);
		bitmap.getPixels(pixels, 0, 4, 0, 0, 4, 4);

		int i = 0;
		// i reaches 16 only if all sixteen pixels are exactly opaque black. A transparent or
		// near-black pixel ends the loop and no exception is thrown.
		for (; i < 4 * 4; i++) {
			if (pixels[i] != 0xFF000000) {
				break;
			}
		}

		// 全黑判断
		if (i == 4 * 4) {
			throw new RdpException("bitmap is black!!!");
		}
	}

	/**
	 * 解析拓展SD卡路径
	 * 
	 * @return 获取拓展sd卡存储路径
	 */
	public static String getExtendSdcardPth() {
		String sntPath = "";

		String lsdcardPath = getInternalSdcardPath();
		BufferedReader bufferedReader = null;

		try {
			bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Only lines that mention vfat or /mnt are parsed. Their space-separated fields
				// are device, mount point, type and options.
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					tokens.nextToken(); // device
					String mount = tokens.nextToken(); // mount point
					tokens.nextToken(); // file system

					List<String> flags = Arrays.asList(tokens.nextToken().split(",")); // flags
					boolean readonly = flags.contains("ro");

					if (mount.equals(lsdcardPath)) {
						continue;
					}
					// 过滤不可用路径
					if (!(readonly) && (line.contains("/dev/block/vold")) && !(line.contains("/mnt/secure")) && !(line.contains("/mnt/asec"))
							&& !(line.contains("/mnt/obb")) && !(line.contains("/dev/mapper")) && !(line.contains("tmpfs"))) {
						// The first writable mount on a /dev/block/vold device that is not secure,
						// asec, obb, mapper or tmpfs wins. If none is found, the result stays "".
						sntPath = mount;

						break;
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}
		}
		return sntPath;
	}

	// 获取应用程序内部sd卡根路径
	public static String getInternalSdcardPath() {

		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * 压缩图片
	 * 
	 * @return 处理过的文件路径
	 */
	public static String compressJpeg(String path, int zoom) {
		// zoom 1 targets a longest side of 1024 and zoom 2 targets 800. A zoom outside 0 to 2, a
		// null path or a missing file yields null.
		if (path == null || zoom < 0 || zoom > 2) {
			return null;
		}

		File source = new File(path);
		if (!source.exists()) {
			return null;
		}

		if (source.length() >= MaxCrompressFileSize) {
			// 文件太大
			return path;
		}

		System.currentTimeMillis();

		BitmapFactory.Options options = new BitmapFactory.Options();

		// This pass only fills outWidth and outHeight, and the bitmap it returns is null.
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		int fitWidth = options.outWidth;
		int fitHeight = options.outHeight;

		if (zoom == 0) {
			return path;
		} else if (zoom == 1) {
			if (Math.max(fitWidth, fitHeight) <= 1024) {
				// 图片小于1024不缩小
				return path;
			}

			// Keeps the aspect ratio using integer division. 3000x2000 becomes 1024x682, since
			// 2000*1024/3000 = 682.
			if (options.outWidth >= options.outHeight) {
				fitWidth = 1024;
			} else {
				fitWidth = options.outWidth * 1024 / options.outHeight;
			}
			if (options.outWidth >= options.outHeight) {
				fitHeight = options.outHeight * 1024 / options.outWidth;
			} else {
				fitHeight = 1024;
			}
		} else if (zoom == 2) {
			if (Math.max(fitWidth, fitHeight) <= 800) {
				// 图片小于800不缩小
				return path;
			}

			if (options.outWidth >= options.outHeight) {
				fitWidth = 800;
			} else {
				fitWidth = options.outWidth * 800 / options.outHeight;
			}
			if (options.outWidth >= options.outHeight) {
				fitHeight = options.outHeight * 800 / options.outWidth;
			} else {
				fitHeight = 800;
			}
		}

		// The ratio plus one is always at least 2 here. For 3000 against 1024 it gives 3. The
		// decoded result is then scaled to the exact fit size.
		options.inSampleSize = Math.max(options.outWidth, options.outHeight) / Math.max(fitWidth, fitHeight) + 1;

		options.inJustDecodeBounds = false;
		// A null decode or an OutOfMemoryError doubles the sample size and retries. Once it passes
		// 16, the method returns null.
		while (true) {
			try {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}

				bitmap = BitmapFactory.decodeFile(path, options);
				if (bitmap == null && options.inSampleSize <= 16) {
					options.inSampleSize = options.inSampleSize * 2;
				}

				if (options.inSampleSize > 16) {
					// 大于16级缩略，退出
					return null;
				}

				if (bitmap == null) {
					continue;
				}

				bitmap = Bitmap.createScaledBitmap(bitmap, fitWidth, fitHeight, true);

				break;
			} catch (OutOfMemoryError e) {
				options.inSampleSize = options.inSampleSize * 2;
				continue;
			} catch (Exception e) {
				return null;
			}
		}

		// Every call writes to the same file at JPEG quality 80, overwriting the previous output.
		String tempPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "tempEasyFile.jpg";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tempPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			out = null;
		} catch (Exception e) {
			Log.i("eim", "exp", e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		return tempPath;
	}

	/**
	 * 获取本地Sdcard/easyfile文件夹路径 支持缓存
	 * 
	 */

	public static String getUserLocalPath() {

		String userName = (String) SettingCache.getInstance().getSettingOrDefault("settings.userName", (Object) "");
		for (int i = 0; i < EsUtil.mSpecialStr.length; ++i) {
			userName = userName.replace(EsUtil.mSpecialStr[i], "_");
		}
		Context context = SFApplication.getAppContext().getApplicationContext();

		StringBuilder strBuilder = new StringBuilder();
		String path = EsUtil.getStrConfig("storage_path", "");
		// The root is chosen once and cached as storage_path: external storage when mounted,
		// otherwise the app's files directory. Later calls reuse it even if the mount state
		// changes.
		if ((path == null || (path.equals("")))) {

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				path = Environment.getExternalStorageDirectory().getPath();
			} else {
				path = context.getFilesDir().getPath();
			}

			EsUtil.putStrConfig(context, "storage_path", path);
		}
		strBuilder.append(path);
		strBuilder.append(File.separator);
		strBuilder.append("easyfile");
		strBuilder.append(File.separator);
		strBuilder.append(userName);
		strBuilder.append("/");
		strBuilder.append("__local");
		return strBuilder.toString();
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) SFApplication.getAppContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {
			// Returns true at the first network reporting CONNECTED. A missing service or a null
			// list gives false.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int s = 0; s < info.length; s++) {
					if (info[s].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 是否在线
	 */
	public static boolean isOnline() {
		// The cast requires cur_state to hold a Boolean when it is set.
		return (Boolean) SettingCache.getInstance().getGlobalOrDefault("cur_state", false);

	}

}
