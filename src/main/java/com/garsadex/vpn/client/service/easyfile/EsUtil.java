/*
 * Holds the file browser's shared constants and static helpers: preference keys, operation and
 * error codes, storage capacity checks, transfer-list checks, MIME lookup and text formatting.
 * Storage sizes come from the STORAGE_PATH string kept in the preferences file named by
 * SHARE_NAME. getAllSize and getAvailaleSize turn that path into byte counts through StatFs, and
 * isAvailable and capacityEnough compare against those counts. A file name maps to a MIME type
 * through the suffix arrays at the end of the class, and openFileWithApp uses that type to build a
 * view intent and report whether any activity can take it. The transfer checks read the cached
 * transfer list from SettingCache and match entries by path.
 */
package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static constants and static methods with no instance state, and every preference
 * helper here opens the same private preferences file.
 */
public class EsUtil
{
    public static final String          CURENT_DIR                  = "/";
    public static final String          UP_LEVEL_DIR                = "..";
    public static final int             FILE_LENGTH                 = 255;

    /**
     * Name of the private SharedPreferences file that getConfig, putConfig, getStrConfig and
     * putStrConfig all open, so int keys and string keys such as STORAGE_PATH live in one store.
     */
    public static final String          SHARE_NAME                  = "easyfile";
    public static final String          STORAGE_TYPE                = "storage_pos";
    public static final String          STORAGE_PATH                = "storage_path";
    public static final String          SORT_TYPE                   = "sort_type";
    public static final String          SORT_ICON                   = "sort_icon";
    public static final String          FILE_NAME                   = "file_name";
    public static final String          FILE_PATH                   = "file_path";
    public static final String          FILE_DST_PATH               = "file_dst_path";
    public static final String          FILE_SIZE                   = "file_size";
    public static final String          FILE_ICON                   = "file_icon";
    public static final String          START_TYPE                  = "start_type";
    public static final String          USER_DATA                   = "delete";
    public static final String          TRANSFER_TYPE               = "transfer_type";
    public static final String          TRANSFER_PROGRESS           = "transfer_progress";
    public static final String          TRANSFER_STATUE             = "transfer_statue";
    public static final String          SCALE_TYPE                  = "scale_type";
    public static final String          VISIT_DIRCTORY              = "visitDirctory";
    public static final String          VISIT_FILE                  = "visitFile";
    public static final String          OFFLINE_UPLOAD              = "upload_path";        // 离线下载上传文件路径
    public static final String          NETWORK_DISCONN             = "network_disconn";

    public static final String          MB                          = "MB";
    public static final String          KB                          = "KB";
    public static final String          GB                          = "GB";

    /**
     * Base for each step in convertUnit: 1024 bytes per KB and 1024 * 1024 = 1,048,576 bytes per
     * MB.
     */
    public static final int             UNIT                        = 1024;
    public static final int             SD_STORAGE                  = 0;
    public static final int             PHONE_STORAGE               = 1;
    public static final int             UNCHECK_STORAGE             = -1;

    /**
     * The product 1024 * 1024 * 1024 = 1,073,741,824 is computed in int and still fits below
     * Integer.MAX_VALUE before widening to long. It is the GB divisor in convertUnit and the size
     * limit in isFileSizeLarge.
     */
    private static final long           MAX_FILE_SIZE               = (1024 * 1024 * 1024); // 1G

    /**
     * Operation codes are chained by +1 from 0, so Sort is 1, CancelTask is 17 and Deleted is 20.
     * Inserting a code in the middle shifts every value after it, which matters wherever these
     * numbers are stored or exchanged.
     */
    public static final int             FOType_ListDirectory        = 0;
    public static final int             FOType_Sort                 = (FOType_ListDirectory + 1);

    public static final int             FOType_Search               = (FOType_Sort + 1);
    public static final int             FOType_OpenFile             = (FOType_Search + 1);
    public static final int             FOType_NewFolder            = (FOType_OpenFile + 1);
    public static final int             FOType_Delete               = (FOType_NewFolder + 1);
    public static final int             FOType_Rename               = (FOType_Delete + 1);
    public static final int             FOType_Copy                 = (FOType_Rename + 1);
    public static final int             FOType_Move                 = (FOType_Copy + 1);
    public static final int             FOType_StopCopy             = (FOType_Move + 1);
    public static final int             FOType_StopMove             = (FOType_StopCopy + 1);
    public static final int             FOType_RefreshDir           = (FOType_StopMove + 1);
    public static final int             FOType_GetTaskList          = (FOType_RefreshDir + 1);
    public static final int             FOType_Download             = (FOType_GetTaskList + 1);
    public static final int             FOType_Upload               = (FOType_Download + 1);
    public static final int             FOType_PauseTask            = (FOType_Upload + 1);
    public static final int             FOType_ResumeTask           = (FOType_PauseTask + 1);
    public static final int             FOType_CancelTask           = (FOType_ResumeTask + 1);

    /**
     * Copyed, Moved and Deleted continue the same chain at 18, 19 and 20.
     */
    public static final int             FOType_Copyed               = (FOType_CancelTask + 1);
    public static final int             FOType_Moved                = (FOType_Copyed + 1);
    public static final int             FOType_Deleted              = (FOType_Moved + 1);

    public static final String          PREVIEW_ACTION              = "com.android.preview.photo";
    public static final String          CAPACITY_ACTION             = "com.garsadex.capacity.fill";
    public static final String          TRANSFER_ACTION             = "com.garsadex.efs.transfer";
    public static final String          TRANSFER_CHANAGE_ACTION     = "com.garsadex.efs.change.transfer";
    public static final String          CONNECTIVITY_CHANGE_ACTION  = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String          TRANSFER_CLASS              = "EsTransferFile";
    public static final String          RECENT_CLASS                = "EsRecentFile";

    /**
     * 缺省列表显示小图标
     */
    public static final String          DEFAULT_ICON                = "file";
    public static final String          DEFAULT_FOLDER              = "folder";

    private static final String         DOC_TYPE                    = "application/msword";
    private static final String         XLS_TYPE                    = "application/vnd.ms-excel";
    private static final String         HTML_TYPE                   = "text/html";
    private static final String         VCARD_TYPE                  = "text/x-vcard";
    private static final String         PDF_TYPE                    = "application/pdf";
    private static final String         PPT_TYPE                    = "application/vnd.ms-powerpoint";
    private static final String         DEFAULT_TYPE                = "";
    private static final String         TXT_TYPE                    = "text/plain";
    private static final String         APK_TYPE                    = "application/vnd.android.package-archive";
    private static final String         IAMGE_TYPE                  = "image/*";
    private static final String         VIDEO_TYPE                  = "video/*";
    private static final String         AUDIO_TYPE                  = "audio/*";

    private static final String         GALLERY                     = "gallery";

    private static final String         DRAWABLE                    = "drawable";

    public static final String          kTempEFD                    = ".~EFD";
    private static final String         LOCAL_DIR                   = "_local";

    // >>>>> common error code >>>>>
    public static final int             EFS_ERR_OK                  = 0;
    /**
     * Codes 0 to 27 form the common set: EFS_ERR_OK is 0 and the failures count up from 1 with no
     * gaps.
     */
    public static final int             EFS_ERR_PARTFAIL            = 1;
    public static final int             EFS_ERR_PARAM               = 2;
    public static final int             EFS_ERR_FILEEXIST           = 3;
    public static final int             EFS_ERR_RIGHT               = 4;
    public static final int             EFS_ERR_PATHLEN             = 5;
    public static final int             EFS_ERR_PATH                = 6;
    public static final int             EFS_ERR_SVRLOGIN            = 7;
    public static final int             EFS_ERR_FORMAT              = 8;
    public static final int             EFS_ERR_SERVER              = 9;
    public static final int             EFS_ERR_NORC                = 10;
    public static final int             EFS_ERR_NOLOGIN             = 11;
    public static final int             EFS_ERR_BUSY                = 12;
    public static final int             EFS_ERR_ERRCMD              = 13;
    public static final int             EFS_ERR_URLCHECK            = 14;
    public static final int             EFS_ERR_FORBIDDEN           = 15;
    public static final int             EFS_ERR_UBCHECK             = 16;
    public static final int             EFS_ERR_MAXUSER             = 17;
    public static final int             EFS_ERR_SVRBUSY             = 18;
    public static final int             EFS_ERR_ZIPLIST             = 19;
    public static final int             EFS_ERR_NOSPACE             = 20;
    public static final int             EFS_ERR_FILENOEXIST         = 21;
    public static final int             EFS_ERR_USERPASS            = 22;
    public static final int             EFS_ERR_SYS                 = 23;
    public static final int             EFS_ERR_EFSVERSION          = 24;
    public static final int             EFS_ERR_OPTQDBM             = 25;
    public static final int             EFS_ERR_SVRCANCEL           = 26;
    public static final int             EFS_ERR_UPEMPTY             = 27;

    // <<<<< common error code <<<<<

    // >>>>> local error code >>>>>
    public static final int             EFS_ERR_INIT                = 100;
    /**
     * Local codes run from 100 (EFS_ERR_INIT) to 133, which keeps them apart from the 0 to 27
     * common range.
     */
    public static final int             EFS_ERR_CONNECT             = 101;
    public static final int             EFS_ERR_SEND                = 102;
    public static final int             EFS_ERR_RECV                = 103;
    public static final int             EFS_ERR_TIMEOUT             = 104;
    public static final int             EFS_ERR_GETHANDLE           = 105;
    public static final int             EFS_ERR_CURL_INIT           = 106;

    public static final int             EFS_ERR_ADDLIST             = 107;
    public static final int             EFS_ERR_CURLSETOPT          = 108;
    public static final int             EFS_ERR_CURLADDHANDLE       = 109;

    public static final int             EFS_ERR_LOCALPARAM          = 110;

    public static final int             EFS_ERR_MAKEPOSTDATA        = 111;
    public static final int             EFS_ERR_CURLGETINFO         = 112;
    public static final int             EFS_ERR_WRITE_READ          = 113;
    public static final int             EFS_ERR_SVRERR              = 114;
    public static final int             EFS_ERR_GETJOB              = 115;

    public static final int             EFS_ERR_OPENLOCALFILE       = 116;
    public static final int             EFS_ERR_GETDOWNFILEINFO     = 117;
    public static final int             EFS_ERR_SVRRETINVALID       = 118;
    public static final int             EFS_ERR_LOCALFILEEXIST      = 119;

    public static final int             EFS_ERR_FOLDER_EXCIST       = 120;
    public static final int             EFS_ERR_URLENCODE           = 121;
    public static final int             EFS_ERR_TASKEXIST           = 122;
    public static final int             EFS_ERR_ALLOCMEM            = 123;
    public static final int             EFS_ERR_CANCEL              = 124;
    public static final int             EFS_ERR_EMPTYFOLDERNAME     = 125;
    public static final int             EFS_ERR_EMPTYFILE           = 126;
    public static final int             EFS_ERR_SELECTERR           = 127;
    public static final int             EFS_ERR_UNKNOWN             = 128;
    public static final int             EFS_ERR_OPENFILE            = 129;
    public static final int             EFS_ERR_FILE_EXCIST         = 130;
    public static final int             EFS_ERR_COPY                = 131;
    /**
     * EFS_FILE_NO_EXIST and EFS_APPLICATON_NO_EXIST are the two failure codes openFileWithApp
     * returns; EFS_ERR_OK is its success code.
     */
    public static final int             EFS_FILE_NO_EXIST           = 132;
    public static final int             EFS_APPLICATON_NO_EXIST     = 133;

    // <<<<< local error code <<<<<

    // 断点宏定义
    public final static int             REMEBER_CHECK               = 1;                    // 断点记录
    public final static int             REMEBER_UNCHECK             = 0;

    public final static String          REMEBER_CHECK_WIFI          = "check_wifi";         // 是否wifi下才允许上传和下载

    public final static String          REMEBER_CHECK_2M            = "check_2M";
    public final static String          REMEBER_CHECK_REMOTE        = "check_remote";

    // 预览或查看文件的操作类型
    public static final int             COPY_ACTION                 = 1;
    public static final int             MOVE_ACTION                 = 2;
    public static final int             UPLOAD_ACTION               = 3;
    public static final int             DOWNLOAD_ACTION             = 4;
    public static final int             DOWNLOAD_OPEN_ACTION        = 5;
    public static final int             SEARCH_ACTION               = 6;
    /**
     * TACK_CAMERA and TACK_PHOTO take the values 5 and 6, the same numbers held by
     * DOWNLOAD_OPEN_ACTION and SEARCH_ACTION.
     */
    public static final int             TACK_CAMERA                 = 5;
    public static final int             TACK_PHOTO                  = 6;
    /**
     * Log tag used by checkFileExist; getSimpleName gives the class name without its package.
     */
    private static final String         TAG                         = EsUtil.class.getSimpleName();
    public static final String          SHARE_FILE                  = ".share";

    // 获取SD卡总空间
    public static long getAllSize(Context context)
    {
        // Total bytes of the volume at the STORAGE_PATH preference. An unset path becomes an empty
        // File, which does not exist, so the result is 0 rather than a StatFs failure.
        String sdcard = getStrConfig(STORAGE_PATH, "");
        File sdFile = new File(sdcard);
        if (sdFile.exists())
        {
            // Both StatFs counts are ints here, but assigning them to long locals makes blockSize
            // * allBlocks a long product. So 4096-byte blocks times 1,000,000 blocks gives
            // 4,096,000,000 without int overflow.
            StatFs sf = new StatFs(sdFile.getPath());
            // 获取单个数据块的大小(Byte)
            long blockSize = sf.getBlockSize();
            // 获取所有数据块数
            long allBlocks = sf.getBlockCount();

            return blockSize * allBlocks;
        }

        return 0;
    }

    // 获取SD卡可用空间
    public static long getAvailaleSize(Context context)
    {
        // Same lookup as getAllSize, but it counts only the blocks available to the app; a missing
        // path likewise gives 0.
        String sdcard = getStrConfig(STORAGE_PATH, "");
        File sdFile = new File(sdcard);
        if (sdFile.exists())
        {
            StatFs sf = new StatFs(sdFile.getPath());

            // 获取单个数据块的大小(Byte)
            long blockSize = sf.getBlockSize();
            // 获取可用数据块数量
            long availableBlocks = sf.getAvailableBlocks();

            return blockSize * availableBlocks;
        }
        return 0;
    }

    public static boolean isAvailable(Context context)
    {
        // A zero total, as when the storage path is missing, returns false before the division, so
        // the ratio never divides by zero.
        if (getAllSize(context) <= 0)
        {
            return false;
        }

        // Example: 400 MB free of 10,240 MB total gives about 0.039, which is at or below the 0.05
        // floor, so the volume counts as unavailable. getAllSize is called again here, which
        // repeats the preferences read and the StatFs query.
        float ratio = getAvailaleSize(context) / ((float) getAllSize(context) * 1.0f);
        if (ratio <= CAPACITY_PERCENTAGE)
        {
            return false;
        }
        return true;
    }

    // 可用空间占总空间的最低比例
    public static final float CAPACITY_PERCENTAGE = 0.05F;

    private static String getOpenType(String fileName)
    {
        // Tests the name against the suffix arrays in this fixed order and returns the MIME type
        // of the first match. Matching is a lowercase endsWith with no dot, so both 'notes.TXT'
        // and 'music' (which ends in 'c') give text/plain. An unmatched name yields the empty
        // DEFAULT_TYPE, which openFileWithApp treats as having no app.
        String ret = "";
        if (checkFileTypeInStringArray(fileName, mFileTypeImage))
        {
            ret = IAMGE_TYPE;
        }
        else if (checkFileTypeInStringArray(fileName, mFileTypeWebText))
        {
            ret = HTML_TYPE;
        }
        else if (checkFileTypeInStringArray(fileName, mFileTypePdf))
        {
            ret = PDF_TYPE;
        }
        else if (checkFileTypeInStringArray(fileName, mFileTypePPT))
        {
            ret = PPT_TYPE;
        }
        else if (checkFileTypeInStringArray(fileName, mFileTypeExcel))
        {
            ret = XLS_TYPE;
        }
        else if (checkFileTypeInStringArray(fileName, mFileTypeWord))
        {
            ret = DOC_TYPE;
        }
        else if (checkFileTypeInStringArray(fileName, mFileTypeVideo))
        {
            ret = VIDEO_TYPE;
        }
        else if (checkFileTypeInStringArray(fileName, mFileTypeText))
        {
            ret = TXT_TYPE;
        }
        else if (checkFileTypeInStringArray(fileName, mFileTypeApk))
        {
            // The APK list is tested before the package list and also holds jar, zip, rar and gz,
            // so a name such as 'data.zip' stops here with the package-archive type.
            ret = APK_TYPE;
        }
        else if (checkFileTypeInStringArray(fileName, mFileTypePackage))
        {
            ret = DEFAULT_TYPE;
        }
        else if (checkFileTypeInStringArray(fileName, mFileTypeAudio))
        {
            ret = AUDIO_TYPE;
        }
        else if (checkFileTypeInStringArray(fileName, mFileTypeVcard))
        {
            ret = VCARD_TYPE;
        }
        else
        {
            ret = DEFAULT_TYPE;
        }

        return ret;
    }

    public static long getFileSize(ArrayList<ESFile> fileList)
    {
        // Sums getSize over the list; a null or empty list gives 0.
        if (fileList == null)
        {
            return 0;
        }

        long fileSize = 0;
        for (int i = 0; i < fileList.size(); ++i)
        {
            fileSize += fileList.get(i).getSize();
        }
        return fileSize;
    }

    public static boolean checkTransferFile(ArrayList<ESFile> fileList)
    {
        // Returns false as soon as any file shares its path with a cached transfer whose task
        // status is below 2, whatever the task type. A null list on either side, or no matching
        // path, returns true. Example: a file matching a task with status 1 returns false, while a
        // match with status 2 passes.
        ArrayList<ESFile> transferFiles = SettingCache.getInstance().getTransferInfos();
        if (transferFiles == null || fileList == null)
        {
            return true;
        }

        for (int i = 0; i < fileList.size(); ++i)
        {
            for (int j = 0; j < transferFiles.size(); ++j)
            {
                if (fileList.get(i).getPath().equals(transferFiles.get(j).getPath()))
                {
                    if (transferFiles.get(j).getEsTransferTask().getStatus() < 2)
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public static boolean checkDownFile(ArrayList<ESFile> fileList)
    {
        // Same scan as checkTransferFile, but a match only blocks when its task also has type 0. A
        // matching path with type 1 and status 0 still returns true.
        ArrayList<ESFile> transferFiles = SettingCache.getInstance().getTransferInfos();
        if (transferFiles == null || fileList == null)
        {
            return true;
        }

        for (int i = 0; i < fileList.size(); ++i)
        {
            for (int j = 0; j < transferFiles.size(); ++j)
            {
                if (fileList.get(i).getPath().equals(transferFiles.get(j).getPath()))
                {
                    if (transferFiles.get(j).getEsTransferTask().getStatus() < 2 && transferFiles.get(j).getEsTransferTask().getTaskType() == 0)
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public static boolean checkUpLoadFile(ArrayList<ESFile> fileList, String path)
    {
        // Blocks only on a matching path whose task has status below 2 and type 1. Null lists and
        // non-matching paths return true, as in the other two checks.
        ArrayList<ESFile> transferFiles = SettingCache.getInstance().getTransferInfos();
        if (transferFiles == null || fileList == null)
        {
            return true;
        }

        for (int i = 0; i < fileList.size(); ++i)
        {
            for (int j = 0; j < transferFiles.size(); ++j)
            {
                ESFile file = transferFiles.get(j);
                if (fileList.get(i).getPath().equals(file.getPath()))
                {
                    if (file.getEsTransferTask().getStatus() < 2 && file.getEsTransferTask().getTaskType() == 1)
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public static ESFile changeDstToSrc(ESFile file)
    {
        // Swaps the two ends in place: the file's path becomes the task's destination, then the
        // destination becomes the file's absolute path. The destination is read before it is
        // overwritten. Reversing the two calls would copy the absolute path into both. Returns the
        // same object, or null for null.
        if (file == null)
        {
            return null;
        }

        EsTransferTask task = file.getEsTransferTask();
        file.setPath(task.getDstAbsolutePath());
        task.setDstAbsolutePath(file.getAbsolutePath());

        return file;
    }

    public static ESFile changeSrcToDsp(ESFile file)
    {
        // Always copies the task destination into the file's absolute path. Only for task type 2
        // does it also swap the path and the destination, saving the old path first so it can
        // become the new destination.
        if (file == null)
        {
            return null;
        }

        EsTransferTask task = file.getEsTransferTask();
        file.setAbsolutePath(task.getDstAbsolutePath());
        if (task.getTaskType() == 2)
        {
            String srcPath = file.getPath();
            String dstPath = task.getDstAbsolutePath();
            String userLocalHome = ESCommon.getInstance().getUserLocalHomeDir();
            // Strips the user local home prefix so the stored path is relative to it. Example:
            // home '/h' and destination '/h/__local/a.txt' give the path '/__local/a.txt', which
            // localFileExist turns back into a full path by adding the home. A null home, or a
            // destination outside it, is kept whole.
            if (userLocalHome != null && dstPath.startsWith(userLocalHome))
            {
                dstPath = dstPath.substring(ESCommon.getInstance().getUserLocalHomeDir().length());
            }

            file.setPath(dstPath);
            task.setDstAbsolutePath(srcPath);
        }

        return file;
    }

    public static boolean capacityEnough(Context context, ArrayList<ESFile> files)
    {
        // Sums the sizes and compares them with the free space at the storage path. Equal counts
        // as enough, and a null list is treated as fitting. A missing storage path reports 0 free,
        // so any nonzero total fails.
        if (files == null)
        {
            return true;
        }

        long fileSize = 0;
        for (int i = 0; i < files.size(); ++i)
        {
            fileSize += files.get(i).getSize();
        }

        return !(getAvailaleSize(context) < fileSize);
    }

    public static int getIcon(Context context, String fileName)
    {
        // Looks up a drawable name keyed by the whole lowercased fileName and reloads the icon map
        // once when it is null or empty. The name is resolved with getIdentifier in this app's
        // package. getIdentifier gives 0 for an unknown name, so a missing key or drawable falls
        // back to the DEFAULT_ICON drawable.
        int icon = -1;
        Map<String, String> iconMap = RcSettings.getInstance().getIcons();
        if (iconMap == null || iconMap.size() == 0)
        {
            RcSettings.getInstance().loadIcons();
            iconMap = RcSettings.getInstance().getIcons();
        }
        String iconStr = iconMap.get(fileName.toLowerCase());
        String iconPackageName = context.getPackageName();
        if (iconStr != null)
        {
            icon = context.getResources().getIdentifier(iconStr, DRAWABLE, iconPackageName);
        }

        if (icon <= 0)
        {
            icon = context.getResources().getIdentifier(EsUtil.DEFAULT_ICON, DRAWABLE, iconPackageName);
        }

        return icon;
    }

    public static int getConfig(Context context, String key, int defValue)
    {
        // Reads an int from the SHARE_NAME file and returns defValue when the key is absent.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defValue);
    }

    public static void putConfig(Context context, String key, int value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        // commit writes on the calling thread and returns only after the store is updated, so the
        // value is in place when putConfig returns.
        editor.commit();
    }

    public static void getSystemIntent(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // Queries activities for the intent as given, so its action, data and type must already be
        // set. The first match whose lowercased package name contains 'gallery' is pinned with
        // setPackage, and the loop stops. With no such match the intent is left as it was; nothing
        // is returned or started.
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

        int i;
        if (resolveInfoList != null)
        {
            for (i = 0; i < resolveInfoList.size(); ++i)
            {
                if (resolveInfoList.get(i).activityInfo.packageName.toLowerCase().contains(GALLERY))
                {
                    intent.setPackage(resolveInfoList.get(i).activityInfo.packageName);
                    break;
                }
            }
        }

    }

    public static String convertUnit(Context context, long size)
    {
        // Picks the largest unit whose threshold the size strictly exceeds and formats it with two
        // decimals. Examples: 1536 gives '1.50KB', 3,145,728 gives '3.00MB', and exactly 1,048,576
        // gives '1024.00KB'; exactly 1,073,741,824 gives '1024.00MB', and 0 gives '0.00KB'.
        // DecimalFormat follows the default locale, so the decimal mark can be a comma.
        if (size > MAX_FILE_SIZE)
        {
            DecimalFormat df = new DecimalFormat("##0.00");
            float tmpSize = size / (float) MAX_FILE_SIZE;
            return df.format(tmpSize) + GB;
        }
        if (size > UNIT * UNIT)
        {
            DecimalFormat df = new DecimalFormat("##0.00");
            float tmpSize = size / (float) (UNIT * UNIT);
            return df.format(tmpSize) + MB;
        }
        else
        {
            DecimalFormat df = new DecimalFormat("##0.00");
            float tmpSize = size / (float) UNIT;
            return df.format(tmpSize) + KB;
        }
    }

    public static String formatModifyTime(Context context, long time)
    {
        // Reads the system 12/24-hour setting. Only the exact value '24' selects the 24-hour
        // pattern, so an unset (null) setting falls to the 12-hour form.
        String dataFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

        if (dataFormat != null && dataFormat.equals("24"))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date d1 = new Date(time);
            return sdf.format(d1);
        }
        else
        {
            // Builds the 12-hour form piece by piece: %tl is the hour without padding, %tM the
            // two-digit minute and %Tp the uppercase AM/PM marker. So 14:05 becomes '2:05 PM'
            // after the date and a space.
            SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");
            Date d0 = new Date(time);
            String str0 = sdf0.format(d0) + " ";
            str0 = str0 + String.format("%tl", d0) + ":";
            str0 = str0 + String.format("%tM", d0) + " ";

            str0 = str0 + String.format("%Tp", d0);
            return str0;
        }
    }

    public static String subString(String str, int subSLength)
    {
        if (str == null)
        {
            return "";
        }
        else
        {
            // 按默认编码的字节数截取字符串
            int tempSubLength = subSLength;
            String subStr = ""; // 截取字符串
            int subLength = 0; // 已截取的字节数
            char[] chars = str.toCharArray();
            // Keeps whole chars while their running byte count in the default charset stays within
            // subSLength. With UTF-8, 'ab中文' and a limit of 4 keep 'a' (1 byte) and 'b' (2 bytes);
            // adding '中' would reach 5 bytes, so the result is 'ab'. A limit of 0 or less returns
            // the empty string.
            for (int i = 0; i < chars.length && tempSubLength > subLength; i++)
            {
                // Each char is encoded on its own, so its cost is its own byte length, whatever
                // comes before it in the string.
                int charLength = String.valueOf(chars[i]).getBytes().length;
                if (subLength + charLength > tempSubLength)
                {
                    break;
                }
                subLength += charLength;
                subStr += chars[i];
            }
            return subStr;
        }
    }

    // 生成图片文件名 IMG_yyyy-MM-dd-HH-mm-ss.jpg
    public static String generatePhotoFileName()
    {
        Date date = new Date(System.currentTimeMillis());
        // The pattern puts hyphens between the time fields, so the name contains none of the
        // characters isIllegalFileName rejects. The time uses the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String fileName = "IMG_" + dateFormat.format(date) + ".jpg";
        return fileName;
    }

    public static void putStrConfig(Context context, String key, String value)
    {
        // Writes through the passed context, while getStrConfig reads through the application
        // context. Both open SHARE_NAME, so they reach the same store.
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getStrConfig(String key, String defValue)
    {
        // Takes no context argument, so the application context from SFApplication must already be
        // available. getAllSize and getAvailaleSize depend on this call for STORAGE_PATH.
        SharedPreferences sharedPreferences = SFApplication.getAppContext().getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defValue);
    }

    public static String removeBlankString(String str)
    {
        if (str == null)
        {
            return "";
        }

        // Strips leading spaces only, then trailing spaces and dots in any mix; tabs and other
        // whitespace stay. Example: '  a b. .' loses its two leading spaces, then '.', ' ' and '.'
        // from the end, leaving 'a b'. A string of only spaces or dots becomes empty.
        while (!(str.equals("")) && str.charAt(0) == ' ')
        {
            str = str.substring(1, str.length());
        }

        while (!(str.equals("")) && (str.charAt(str.length() - 1) == ' ' || str.charAt(str.length() - 1) == '.'))
        {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }

    public static void runOnUiThread(Runnable runnable)
    {
        // Compares thread ids with the main looper's thread. Off the main thread the runnable is
        // posted and runs later, so the caller continues before it finishes. On the main thread it
        // runs at once, before this call returns.
        if (SFApplication.getAppContext().getMainLooper().getThread().getId() != Thread.currentThread().getId())
        {
            new Handler(SFApplication.getAppContext().getMainLooper()).post(runnable);
        }
        else
        {
            runnable.run();
        }
    }

    public static boolean isFileSizeLarge(ArrayList<ESFile> list)
    {
        if (list == null)
        {
            return false;
        }

        if (list.size() == 0)
        {
            return false;
        }

        // Returns true when any entry is at least MAX_FILE_SIZE bytes; the >= means a file of
        // exactly 1,073,741,824 bytes counts as large.
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).getSize() >= MAX_FILE_SIZE)
            {
                return true;
            }
        }

        return false;
    }

    public static boolean checkFileExist(Context context, ArrayList<ESFile> list)
    {
        // Lists the '__local' folder under the user local home and reports whether any entry's
        // name matches the first list item's name, ignoring case; only that first item is
        // compared. A missing or unreadable folder makes listFiles return null, which gives false.
        String lactionPath = ESCommon.getInstance().getUserLocalHomeDir();
        lactionPath += "/__local" + File.separator;

        File dir = new File(lactionPath);

        File[] files = dir.listFiles();

        if (files == null)
        {
            return false;
        }

        for (int i = 0; i < files.length; i++)
        {
            if (list.get(0).getName().equalsIgnoreCase(files[i].getName()))
            {
                return true;
            }
        }

        // Reached only when no name matched, so the log records the path of the item that was not
        // found.
        Log.d(TAG, "path " + list.get(0).getPath());
        return false;
    }

    public static int openFileWithApp(Context context, Intent intent, String path)
    {
        // Prepares the view intent and reports whether any activity can take it, but never starts
        // it; the caller does that after EFS_ERR_OK. Null arguments and a name with no known MIME
        // type return EFS_APPLICATON_NO_EXIST, and a missing file returns EFS_FILE_NO_EXIST.
        if (context == null || path == null || intent == null)
        {
            return EFS_APPLICATON_NO_EXIST;
        }

        File file = new File(path);
        if (!file.exists())
        {
            return EFS_FILE_NO_EXIST;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = EsUtil.getOpenType(file.getName());
        if (type == null || type.equals(""))
        {
            return EFS_APPLICATON_NO_EXIST;
        }

        Uri uri = null;
        // From Android N a FileProvider content URI is used instead of a file URI, with read
        // permission granted to the app that receives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            uri = FileProvider.getUriForFile(context, "com.garsadex.vpn.client.tablet.fileProvider", file);
            // setFlags overwrites rather than adds, so the read-URI permission is the only flag
            // until the next addFlags.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
        {
            uri = Uri.fromFile(file);
        }

        // Re-adds FLAG_ACTIVITY_NEW_TASK because setFlags on the N branch replaced every earlier
        // flag. On older versions the flag is already set, and adding it again changes nothing.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, type);

        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

        if (resolveInfoList == null || resolveInfoList.isEmpty())
        {
            return EFS_APPLICATON_NO_EXIST;
        }

        return EFS_ERR_OK;
    }

    public static boolean localFileExist(String path)
    {
        if (path == null)
        {
            return false;
        }

        // Paths starting with '/__local' are relative to the user local home and get that prefix
        // back here; any other path is checked as given. Example: '/__local/a.txt' with home '/h'
        // tests '/h/__local/a.txt'.
        if (path.startsWith("/__local"))
        {
            path = ESCommon.getInstance().getUserLocalHomeDir() + path;
        }

        File file = new File(path);
        return file.exists();
    }

    /**
     * 计算文件的MD5值，文件为空或不存在时返回null
     */
    public static String getFileMD5(File file)
    {
        if (file == null || !file.exists())
        {
            return null;
        }
        BigInteger bi = null;

        byte[] buffer = new byte[1024];
        int len = 0;
        MessageDigest md = null;
        FileInputStream in = null;
        try
        {
            md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Streams the file in 1024-byte chunks, so memory use stays fixed whatever the file
            // size. read returns -1 only at end of file, and a short read passes just len bytes to
            // the digest.
            while ((len = in.read(buffer, 0, 1024)) != -1)
            {
                md.update(buffer, 0, len);
            }
            // Signum 1 makes the digest a non-negative number, so a first byte of 0x80 or above
            // doesn't print as negative.
            bi = new BigInteger(1, md.digest());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception while reading or digesting, such as from opening a directory, returns
            // null. The finally block still closes the stream.
            return null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // BigInteger drops leading zero bytes, so %032x pads back to the full 32 hex digits of a
        // 16-byte MD5. Without the padding, a digest starting with 0x00 would print shorter.
        return String.format("%032x", bi);

    }

    // ///////////////////////支持的文件类型///////////////////////////////////////////

    private final static String   PACKAGE_NAME        = "com.garsadex.vpn.client.phone";
    /**
     * Substrings that make a name illegal in isIllegalFileName. Backslash and quote appear
     * escaped, so the array holds 11 single characters.
     */
    public static final String[]  mSpecialStr         = new String[] { "/", "\"", "|", "\\", "<", ">", "*", "?", ":", "$", "^" };

    /**
     * Suffix lists compared in lowercase with endsWith and no dot, so entries must be lowercase.
     * getOpenType decides the order in which the lists are tried.
     */
    private static final String[] mFileTypeImage      = new String[] { "png", "gif", "jpg", "jpeg", "bmp" };
    private static final String[] mFileTypeAudio      = new String[] { "mp3", "wav", "ogg", "midi" };
    private static final String[] mFileTypeVideo      = new String[] { "mp4", "rmvb", "avi", "flv" };
    private static final String[] mFileTypePackage    = new String[] { "jar", "zip", "rar", "gz" };
    private static final String[] mFileTypeWebText    = new String[] { "htm", "html", "php", "jsp" };
    private static final String[] mFileTypeText       = new String[] { "txt", "java", "c", "cpp", "py", "xml", "json", "log" };
    private static final String[] mFileTypeWord       = new String[] { "doc", "docx" };
    private static final String[] mFileTypeExcel      = new String[] { "xls", "xlsx" };
    private static final String[] mFileTypePPT        = new String[] { "ppt", "pptx" };
    private static final String[] mFileTypePdf        = new String[] { "pdf" };
    private static final String[] mFileTypeApk        = new String[] { "jar", "zip", "rar", "gz", "apk", "img" };
    private static final String[] mFileTypeVcard      = new String[] { "vcf" };

    public static boolean isIllegalFileName(String fileName)
    {
        // Returns true if the name contains any string from mSpecialStr anywhere, as in 'a:b' or
        // 'x?'; position doesn't matter.
        for (String str : mSpecialStr)
        {
            if (fileName.contains(str))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean checkFileTypeInStringArray(String fileName, String[] strings)
    {
        for (String str : strings)
        {
            // Lowercases with the default locale before each suffix test, so 'PHOTO.JPG' matches
            // 'jpg'.
            if (fileName.toLowerCase(Locale.getDefault()).endsWith(str))
            {
                return true;
            }
        }
        return false;
    }

}
