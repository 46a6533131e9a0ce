/*
 * Orders ESFile entries by the sort type read from the shared manager at each comparison, so
 * changing that type changes later sorts without building a new comparator. compare casts both
 * objects to ESFile and hands them to compareFiles. Branches that do not return early end with a
 * string comparison of the two keys they chose.
 */
package com.garsadex.vpn.client.service.easyfile;

import java.util.Comparator;

class FileSortComparator implements Comparator {

	final BaseFM fm;

	FileSortComparator(BaseFM baseFM) {
		fm = baseFM;
	}

	public int compareFiles(ESFile esfile1, ESFile esfile2) {
		String key1;
		String key2;
		switch (fm.mCurrentSortType) {
		//按文件名排序
	    case 0:

	        if (esfile1.isDirectory() && !esfile2.isDirectory()) {
	            return -1;
	        }
	        // This line is reached only when the pair is not folder-then-file, so the test is
	        // false only for file-then-folder, which returns 1. Two files or two folders fall back
	        // to lower-cased name order.
	        if (esfile1.isDirectory() && esfile2.isDirectory()
	                || esfile1.isDirectory() || !esfile2.isDirectory()) {

	            key1 = esfile1.getName().toLowerCase();
	            key2 = esfile2.getName().toLowerCase();
	        } else {
	            return 1;
	        }
	        break;

	    case 1: //按文件大小排序
	        if (esfile1.isDirectory() && !esfile2.isDirectory()) {
	            return -1;
	        } else if (!esfile1.isDirectory() && esfile2.isDirectory()) {
	            return 1;
	        }

	        if (esfile1.isDirectory() && esfile2.isDirectory()) {
	            key1 = esfile1.getName().toLowerCase();
	            key2 = esfile2.getName().toLowerCase();
	        } else {
	            // Files sort by size, largest first, so a 500-byte file comes before a 20-byte
	            // one, and equal sizes tie at 0. Folder pairs order by name instead.
	            if (esfile1.getSize() > esfile2.getSize()) {
	                return -1;
	            } else if (esfile1.getSize() == esfile2.getSize()) {
	                return 0;
	            }
	            return 1;
	        }
	        break;

	    case 2: //按时间排序
	        if (esfile1.isDirectory() && !esfile2.isDirectory()) {
	            return -1;
	        } else if (!esfile1.isDirectory() && esfile2.isDirectory()) {
	            return 1;
	        }

	        // Newest first. This also applies to folder pairs, because this branch never compares
	        // them by name.
	        if (esfile1.getModifyTime() > esfile2.getModifyTime()) {
	            return -1;
	        } else if (esfile1.getModifyTime() == esfile2.getModifyTime()) {
	            return 0;
	        }

	        return 1;
	    case 3:
	        if (esfile1.isDirectory() && !esfile2.isDirectory()) {
	            return -1;
	        }
	        if (esfile1.isDirectory() && esfile2.isDirectory()) {
	            key1 = esfile1.getName().toLowerCase();
	            key2 = esfile2.getName().toLowerCase();
	        } else if (!esfile1.isDirectory() && esfile2.isDirectory()) {
	            return 1;
	        } else {
	            String type1 = "";
	            String type2 = "";
	            // Keys are the lower-cased text after the last dot, or empty when there is no dot.
	            // So "a.TXT" gives "txt", and "README" sorts ahead of any file with an extension.
	            int i1 = esfile1.getName().lastIndexOf(".");
	            int i2 = esfile2.getName().lastIndexOf(".");
	            if (i1 != -1) {
	                type1 = esfile1.getName().substring(i1 + 1);
	            }
	            if (i2 != -1) {
	                type2 = esfile2.getName().substring(i2 + 1);
	            }
	            key1 = type1.toLowerCase();
	            key2 = type2.toLowerCase();
	        }
	        break;
	    default:
	        return 0;
		}
		return key1.compareTo(key2);
	}

	public int compare(Object obj, Object obj1) {
		return compareFiles((ESFile) obj, (ESFile) obj1);
	}
}
