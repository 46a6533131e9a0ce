/*
 * Detects hooking frameworks in two steps. It first scans installed applications for two known
 * package names, then reads this process's /proc/<pid>/maps and checks the mapped .so and .jar
 * paths for two known substrings. Either hit returns true at once. Any exception while reading the
 * map is caught, and the method then returns false.
 */
package com.garsadex.vpn.client.tablet.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class XposedManager
{

    public static boolean isInject(Context context)
    {

        // 遍历已安装的应用
        for (ApplicationInfo packageInfo : context.getApplicationContext().getPackageManager()
            .getInstalledApplications(PackageManager.GET_META_DATA))
        {
            // 检测是否存在相关应用
            if (packageInfo.packageName.equals("de.robv.android.xposed.installer"))
            {
                return true;
            }
            if (packageInfo.packageName.equals("com.saurik.substrate"))
            {
                return true;
            }
        }

        // 检测当前进程加载的库
        Set libraries = new HashSet();
        // myPid limits the read to the memory map of the current process.
        String mapsFilename = "/proc/" + android.os.Process.myPid() + "/maps";
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(mapsFilename));
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.endsWith(".so") || line.endsWith(".jar"))
                {
                    // Each maps line ends with the backing file path, e.g. "... 00000000 fd:00
                    // 1234 /system/lib/libc.so", so only the text after the last space is kept;
                    // the set drops repeated mappings of the same file.
                    int n = line.lastIndexOf(" ");
                    libraries.add(line.substring(n + 1));
                }
            }

            Iterator<String> libIt = libraries.iterator();
            while (libIt.hasNext())
            {
                String library = libIt.next();
                if (library.contains("com.saurik.substrate"))
                {
                    // A return from inside the loop still passes through finally, which closes the
                    // reader.
                    return true;
                }
                if (library.contains("XposedBridge.jar"))
                {
                    return true;
                }
            }
            reader.close();
        }
        catch (Exception e)
        {
            // Any failure, including an unreadable maps file, falls through to return false.
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
