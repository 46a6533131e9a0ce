/*
 * Plain mutable holder for one file entry's name, size, modification time, kind, icon and
 * directory flag, all defaulting to zero, null or false.
 */
package com.garsadex.vpn.rdp.proto;

import android.graphics.drawable.Drawable;

public class FileItem {
	public long modified = 0;
	public long size = 0;
	public int kind = 0;
	public String name = null;
	public Drawable icon = null;
	public boolean isDirectory = false;
}
