/*
 * Reports storage capacity in gigabytes. The constructor measures the partition that holds the
 * data directory with StatFs and stores its total and available byte counts. The four getters turn
 * the stored byte counts into decimal gigabyte strings. Two private helpers scan /proc/partitions
 * and /proc/mounts for mount points: one finds mounts backed by mmcblk0 partitions, and the other
 * finds vold-managed vfat or /mnt mounts.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class CapacityHelper {
	private long mInternalTotal = 0;
	private long mInternalAvailable = 0;
	private long mExternalTotal = 0;
	private long mExternalAvailable = 0;
	private static final long GB = 1024 * 1024 * 1024;

	private static final String TAG = "CapacityHelper";

	/**
	 * Makes two passes. The first records "major:minor" pairs for mmcblk0 partitions. The second
	 * resolves each mounted device to its canonical path and keeps the mount point if that path
	 * names mmcblk0 or contains a recorded pair. Returns null rather than an empty set when
	 * nothing matches.
	 */
	private Set getInternalPaths() {
		Set ret = new HashSet();
		Set mountPoints = new HashSet();

		try {
			BufferedReader br = new BufferedReader(new FileReader(
					"/proc/partitions"));
			String str = null;
			while ((str = br.readLine()) != null) {
				if (str.lastIndexOf("mmcblk0") < 0) {
					continue;
				}
				// collect "major:minor" of the internal block device partitions
				StringTokenizer tokTokenizer = new StringTokenizer(str, " ");
				// The first two columns of a /proc/partitions row are major and minor, so a row
				// starting "179 1" becomes "179:1".
				String maj_min = tokTokenizer.nextToken() + ":"
						+ tokTokenizer.nextToken();
				ret.add(maj_min);
			}
			br.close();
		} catch (Exception e) {
			Log.debug(TAG, "" + e.getMessage());
		}

		try {
			BufferedReader br = new BufferedReader(
					new FileReader("/proc/mounts"));
			String str = null;
			Pattern pattern = Pattern.compile("\\d+\\:\\d+");
			while ((str = br.readLine()) != null) {
				StringTokenizer tokTokenizer = new StringTokenizer(str, " ");
				String dev = tokTokenizer.nextToken();
				String mount = tokTokenizer.nextToken();
				// Skips pseudo filesystems whose source column is not a device path, such as proc
				// or tmpfs.
				if (!dev.startsWith("/")) {
					continue;
				}
				try {
					String target = new File(dev).getCanonicalPath();
					if (target.lastIndexOf("mmcblk0") < 0) {
						// The first digits:digits run in the canonical path is taken, so a path
						// ending in 179:3 yields "179:3", which is kept only if that pair was seen
						// in /proc/partitions.
						Matcher m = pattern.matcher(target);
						if (m.find()) {
							target = m.group();
							if (!ret.contains(target)) {
								continue;
							}
						} else {
							continue;
						}
					}
					mountPoints.add(mount);
				} catch (Exception e) {
					Log.debug(TAG, dev + ": " + e.getMessage());
				}
			}
			br.close();
		} catch (Exception e) {
			Log.debug(TAG, "" + e.getMessage());
		}

		if (mountPoints.size() == 0) {
			return null;
		} else {
			return mountPoints;
		}
	}

	/**
	 * Keeps vold block mounts unless they are secure, asec, obb, mapper or tmpfs mounts. A later
	 * line whose device column equals a collected mount point replaces that entry with its own
	 * mount point, so the result depends on the order of /proc/mounts. Returns null when nothing
	 * was found.
	 */
	private List getSDCardPaths() {
		List ret = new ArrayList();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/mounts"));
			String str = null;
			while ((str = br.readLine()) != null) {
				if (!str.contains("vfat") && !str.contains("/mnt")) {
					continue;
				}
				StringTokenizer tokTokenizer = new StringTokenizer(str, " ");
				String dev = tokTokenizer.nextToken();
				String mount = tokTokenizer.nextToken();
				if (str.contains("/dev/block/vold")) {
					if (!str.contains("/mnt/secure")
							&& !str.contains("/mnt/asec")
							&& !str.contains("/mnt/obb")
							&& !str.contains("/dev/mapper")
							&& !str.contains("tmpfs")) {
						ret.add(mount);
					}
				} else {
					// a bind mount of a known vold device replaces its mount point
					int index = ret.indexOf(dev);
					if (index >= 0) {
						ret.set(index, mount);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		if (ret.size() == 0) {
			return null;
		} else {
			return ret;
		}
	}

	public CapacityHelper() {
		try {
			StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
			// The cast to long comes before the multiply so the product cannot overflow int; for
			// example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is above the int
			// maximum.
			mInternalTotal = (long) statFs.getBlockCount()
					* statFs.getBlockSize();
			mInternalAvailable = (long) statFs.getAvailableBlocks()
					* statFs.getBlockSize();
		} catch (Exception e) {
			Log.debug(TAG, "Get Internal Capacity Failed: " + e.getMessage());
		}
	}

	public String getExternalAvailable() {
		// Float division gives fractional gigabytes, so 3221225472 bytes becomes "3.0".
		return "" + ((float) mExternalAvailable / GB);
	}

	public String getExternalTotal() {
		return "" + ((float) mExternalTotal / GB);
	}

	public String getInternalAvailable() {
		return "" + ((float) mInternalAvailable / GB);
	}

	public String getInternalTotal() {
		return "" + ((float) mInternalTotal / GB);
	}

}
