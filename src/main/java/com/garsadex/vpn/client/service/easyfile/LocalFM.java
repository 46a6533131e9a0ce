/*
 * Implements the file manager operations on device storage. ESFile paths are home-relative: they
 * are mapped onto real files by prefixing mUserLocalHomeDir, and the prefix is stripped again when
 * entries are built. The file operations run on the calling thread and report their outcome by
 * posting a LocalSuccessRunnable or LocalFailureRunnable through EsUtil.runOnUiThread, tagged with
 * an operation type and, on failure, an error code. listDirectory, search, newFolder and rename
 * share mCurrentAbsoluteDir and the inherited list, so the current directory set by init,
 * listDirectory or setCurrentAbsolutePath decides where relative names resolve. init makes
 * "/__local" current and creates it if absent.
 */
package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;
import android.content.Intent;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.AWorkManager;
import com.garsadex.vpn.client.service.work.WorkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class LocalFM extends BaseFM
{
    private static final String TAG = LocalFM.class.getSimpleName();

    public LocalFM(Context context, DelegateListener delegateListener)
    {
        super(context, delegateListener);
    }

    @Override
    public void checkSameFile(int nType, String operator, ArrayList pathList, String dstpath)
    {
    }

    /**
     * Walks the tree below parentFile depth first, adding to the shared list every file or
     * directory whose lower-cased name contains keyword; keyword must already be lower case, as
     * search passes it. Directories are descended into whether or not their own name matches. Each
     * match goes through getItem, so ".~EFD" files and "/__local/.share" paths are still left out.
     */
    private void addSearchItem(File parentFile, String keyword)
    {
        if (null == keyword)
        {
            return;
        }

        if (null != parentFile)
        {
            if (parentFile.exists())
            {
                File[] childList = parentFile.listFiles();
                if (null != childList && childList.length > 0)
                {
                    for (int i = 0; i < childList.length; i++)
                    {
                        if (childList[i].isDirectory())
                        {
                            if (childList[i].getName().toLowerCase().contains(keyword))
                            {
                                // Strips the home prefix to get the home-relative path that
                                // getItem expects; getItem adds the prefix back.
                                String remoteAbsolutePath = childList[i].getPath().substring(mUserLocalHomeDir.length());
                                ESFile esFile = this.getItem(remoteAbsolutePath);
                                if (null != esFile)
                                {
                                    list.add(esFile);
                                }
                            }

                            this.addSearchItem(childList[i], keyword);
                        }
                        else
                        {
                            if (childList[i].getName().toLowerCase().contains(keyword))
                            {
                                String remoteAbsolutePath = childList[i].getPath().substring(mUserLocalHomeDir.length());
                                ESFile esFile = this.getItem(remoteAbsolutePath);
                                if (null != esFile)
                                {
                                    list.add(esFile);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The listener is not called directly: delivery is posted through EsUtil.runOnUiThread, and
     * the listener is checked for null only when the runnable runs.
     */
    private void callBackFail(int operationType, int errorCode)
    {
        // error code 11 is also reported to the work manager while it is active
        if (WorkManager.getInstance().isActive() && 11 == errorCode)
        {
            AWorkManager.getInstance(SFApplication.getAppContext()).handleError();
        }
        EsUtil.runOnUiThread(new LocalFailureRunnable(this, operationType, errorCode));
    }

    /**
     * Posts a success for the operation type. The result object may be a list, an Intent or null,
     * depending on the operation.
     */
    private void callBackSuccess(int type, Object list)
    {
        EsUtil.runOnUiThread(new LocalSuccessRunnable(this, type, list));
    }

    /**
     * Returns true at the first string-array entry that the lower-cased file name ends with.
     * Entries are compared as written, so only lower-case extensions in the resource can match.
     */
    private boolean checkFileTypeInStringArray(String szFileName, int szArrayResID)
    {
        boolean isImage = false;
        for (String extension : mContext.getResources().getStringArray(szArrayResID))
        {
            if (szFileName.toLowerCase(Locale.getDefault()).endsWith(extension))
            {
                isImage = true;
                break;
            }
        }

        return isImage;
    }

    /**
     * Resolves a name against mCurrentAbsoluteDir unless isAbsolutePath accepts it as it stands.
     * ".." drops the last segment, so "/__local/a/b" becomes "/__local/a". "/" keeps the current
     * directory. Any other name is appended, so "docs" under "/__local" gives "/__local/docs".
     */
    private String convertToCloudAbsolutePath(String szRelativeDir)
    {
        if (isAbsolutePath(szRelativeDir))
        {
            return szRelativeDir;
        }
        else
        {

            String path;
            if (szRelativeDir.equals("..")) //返回上级目录
            {
                path = mCurrentAbsoluteDir.substring(0, mCurrentAbsoluteDir.lastIndexOf(File.separator));
            }
            else if (szRelativeDir.equals("/"))
            {
                path = mCurrentAbsoluteDir;
            }
            else
            {
                path = mCurrentAbsoluteDir + File.separator + szRelativeDir;
            }
            return path;
        }
    }

    /**
     * Native routine that listDirectory runs on the full local path before reading that directory.
     */
    private native void fixPathName(String path);

    /**
     * Builds an ESFile for a home-relative path. It returns null when the path is null, the file
     * is missing, the name ends with ".~EFD", or the relative path lies under "/__local" followed
     * by ".share". The image name is "folder" for directories and "file" when the name has no dot.
     * Otherwise it is the text after the last dot as written, so "report.PDF" gives "PDF" and
     * ".profile" gives "profile".
     */
    private ESFile getItem(String remotePath)
    {
        if (remotePath == null)
        {
            return null;
        }
        File file = new File(convertAbsoluteLocalPath(remotePath));
        if (file.exists() == false)
        {
            return null;
        }
        if (file.getName().endsWith(".~EFD"))
        {
            return null;
        }
        ESFile titleFile = new ESFile();
        String imageName = "";
        boolean isFolder = false;
        if (file.isDirectory())
        {
            imageName = "folder";
            isFolder = true;
        }
        else
        {
            String szPath = file.getName();
            int extensionIndex = szPath.lastIndexOf(".");
            if (extensionIndex == -1)
            {
                imageName = "file";
            }
            else
            {
                imageName = szPath.substring(extensionIndex + 1);
            }
        }
        titleFile.setName(file.getName());
        titleFile.setDirectory(isFolder);
        titleFile.setImageName(imageName);
        titleFile.setModifyTime(file.lastModified());
        // Stores the path relative to the home directory, the form the rest of this class passes
        // back into convertAbsoluteLocalPath.
        titleFile.setPath(file.getPath().substring(mUserLocalHomeDir.length()));
        titleFile.setSize(file.length());
        // Checked after the entry is built because it tests the relative path just set.
        if (titleFile.getPath().startsWith("/__local" + File.separator + ".share"))
        {
            return null;
        }

        return titleFile;
    }

    /**
     * Returns true only when pathList is non-empty, file exists, and some ESFile in the list has a
     * path string equal to file.getPath(). Both paths must therefore be in the same form, either
     * home-relative or absolute.
     */
    private boolean isAutoRename(File file, ArrayList pathList, boolean autoRenameType)
    {
        boolean flag = false;
        if (pathList.size() > 0)
        {
            if (null != file && file.exists())
            {
                for (int i = 0; i < pathList.size(); i++)
                {
                    if (((ESFile) pathList.get(i)).getPath().equals(file.getPath()))
                    {
                        flag = true;
                        break;
                    }
                }
            }
        }

        return flag;
    }

    /**
     * Returns a path that already begins with mUserLocalHomeDir unchanged and otherwise prefixes
     * that directory. So "/__local/a.txt" becomes the home path followed by "/__local/a.txt", and
     * null yields the home directory itself. The pass-through lets recursive helpers feed
     * File.getPath() results back in.
     */
    public String convertAbsoluteLocalPath(String remoteAbsolutePath)
    {
        if (remoteAbsolutePath != null && remoteAbsolutePath.startsWith(mUserLocalHomeDir))
        {
            return remoteAbsolutePath;
        }
        String fixedPath = "";
        if (remoteAbsolutePath == null)
        {
            fixedPath = "";
        }
        else
        {
            fixedPath = remoteAbsolutePath;
        }
        return mUserLocalHomeDir + fixedPath;
    }

    /**
     * Copies the directory at srcPath into dstPath as a folder of the same name, then copies its
     * contents recursively. Both paths may be home-relative or absolute. Returns false when either
     * path is null or missing, or at the first child that fails; whatever was copied before that
     * stays in place.
     */
    protected boolean copyDirectiory(String srcPath, String dstPath, boolean bOverWrite)
    {
        if (srcPath == null || dstPath == null)
        {
            return false;
        }

        File srcPathFile = new File(convertAbsoluteLocalPath(srcPath));
        if (!srcPathFile.exists())
        {
            return false;
        }
        File dstPathFile = new File(convertAbsoluteLocalPath(dstPath));
        if (!dstPathFile.exists())
        {
            return false;
        }

        String newFolder = dstPath + File.separator + srcPathFile.getName();
        File[] children = null;
        // Without overwrite, an existing target gets a numbered name. "photos" becomes
        // "photos(1)"; if that exists too, the suffix is stripped and "photos(2)" is tried, until
        // a free name is found and created.
        if (bOverWrite == false)
        {
            if (new File(convertAbsoluteLocalPath(newFolder)).exists())
            {
                for (int i = 1; ; i++)
                {
                    newFolder = newFolder + "(" + i + ")";
                    File file = new File(convertAbsoluteLocalPath(newFolder));
                    if (file.exists() == false)
                    {
                        file.mkdir();
                        break;
                    }
                    if (file.exists())
                    {
                        String exactPath = newFolder.substring(0, newFolder.lastIndexOf("(" + i + ")"));
                        newFolder = exactPath;
                    }
                }
            }
            else
            {
                File file = new File(convertAbsoluteLocalPath(newFolder));
                file.mkdir();
            }
        }
        else
        {
            // With overwrite, a missing target is created along with any missing parents, and an
            // existing one has delete and then mkdir called on it.
            File file = new File(convertAbsoluteLocalPath(newFolder));
            if (file.exists() == false)
            {
                file.mkdirs();
            }
            else
            {
                file.delete();
                file.mkdir();
            }
        }
        // Children are copied with overwrite set because they land in the folder just prepared.
        // Their paths are absolute, which convertAbsoluteLocalPath passes through.
        children = srcPathFile.listFiles();
        if (null != children && children.length > 0)
        {
            for (int i = 0; i < children.length; i++)
            {
                if (children[i].isDirectory())
                {
                    if (copyDirectiory(children[i].getPath(), newFolder, true) == false)
                    {
                        return false;
                    }
                }
                else
                {
                    if (copyFile(children[i].getPath(), newFolder, true) == false)
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Copies one file into the directory dstPath under its own name, or under a numbered name when
     * overwrite is off and the name is taken. Returns false for null or missing paths, or for any
     * exception during the copy, which is logged. Streams opened before a failure are closed in
     * the finally block.
     */
    protected boolean copyFile(String srcPath, String dstPath, boolean bOverWrite)
    {
        if (srcPath == null || dstPath == null)
        {
            return false;
        }

        InputStream is = null;
        OutputStream os = null;

        try
        {
            File srcPathFile = new File(convertAbsoluteLocalPath(srcPath));
            if (!srcPathFile.exists())
            {
                return false;
            }
            File dstPathFile = new File(convertAbsoluteLocalPath(dstPath));
            if (!dstPathFile.exists())
            {
                return false;
            }
            String src_file_name = srcPathFile.getName();
            String newFileName = src_file_name;
            File file = null;
            // With overwrite, an existing target is deleted and recreated empty before the copy
            // writes into it.
            if (bOverWrite)
            {
                String destFile = dstPath + File.separator + src_file_name;
                file = new File(convertAbsoluteLocalPath(destFile));
                if (file.exists() == true)
                {
                    file.delete();
                    file.createNewFile();
                }
            }
            else
            {
                String destFile = dstPath + File.separator + src_file_name;
                file = new File(convertAbsoluteLocalPath(destFile));
                if (file.exists() == true)
                {
                    // Tries numbered names until one is free, placing the counter before the last
                    // dot, so "a.txt" first becomes "a(1).txt".
                    for (int i = 1; ; i++)
                    {
                        try
                        {
                            newFileName = newFileName.substring(0, newFileName.lastIndexOf(".")) + "(" + i + ")" + newFileName.substring(newFileName.lastIndexOf("."));
                        }
                        catch (StringIndexOutOfBoundsException e)
                        {
                            Log.warn(TAG, e.toString());
                            newFileName = newFileName + "(" + i + ")";
                        }
                        File checkFile = new File(convertAbsoluteLocalPath(dstPath + File.separator + newFileName));
                        if (checkFile.exists() == false)
                        {
                            destFile = dstPath + File.separator + newFileName;
                            file = new File(convertAbsoluteLocalPath(destFile));
                            break;
                        }
                    }
                }
            }

            is = new FileInputStream(srcPathFile);
            os = new FileOutputStream(file);

            // Streams through a 1024-byte buffer; read returns -1 at end of file, which ends the
            // loop.
            byte[] b = new byte[1024];
            int temp = 0;
            while ((temp = is.read(b)) > 0)
            {
                os.write(b, 0, temp);
            }
        }
        catch (Exception e)
        {
            Log.error(TAG, e.toString());
            return false;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Copies each ESFile in pathList into dstPath, picking copyDirectiory or copyFile by its
     * directory flag, and reports operation 18. A null argument or the first failed item reports
     * error 131 and stops, so items copied before it stay copied. srcPath is only compared with
     * dstPath.
     */
    @Override
    public void copyWithSrc(String srcPath, ArrayList pathList, String dstPath, boolean bOverWrite)
    {
        if (srcPath == null || dstPath == null || pathList == null)
        {
            callBackFail(18, 131);
            return;
        }
        // A copy into the source folder itself with overwrite set is reported as success without
        // touching any files.
        if (srcPath.equals(dstPath) && bOverWrite == true)
        {
            callBackSuccess(18, null);
            return;
        }
        boolean bCopy = false;
        for (int i = 0; i < pathList.size(); i++)
        {
            if (((ESFile) pathList.get(i)).isDirectory())
            {
                bCopy = copyDirectiory(((ESFile) pathList.get(i)).getPath(), dstPath, bOverWrite);
                if (bCopy == false)
                {
                    callBackFail(18, 131);
                    return;
                }
            }
            else
            {
                bCopy = copyFile(((ESFile) pathList.get(i)).getPath(), dstPath, bOverWrite);
                if (bCopy == false)
                {
                    callBackFail(18, 131);
                    return;
                }
            }
        }

        callBackSuccess(18, null);

    }

    /**
     * Deletes each listed entry through deleteFileOrFolder and ends with a type 20 success
     * carrying the same list. A null or empty list goes straight to that success.
     */
    @Override
    public void deleteFile(ArrayList remotePathList)
    {
        File file = null;
        if (null != remotePathList && remotePathList.size() > 0)
        {
            for (int i = 0; i < remotePathList.size(); i++)
            {
                ESFile fmLeaf = (ESFile) remotePathList.get(i);
                file = new File(this.convertAbsoluteLocalPath(fmLeaf.getPath()));
                // An entry that no longer exists reports error 21 and ends the call, so later
                // entries are left alone.
                if (!file.exists())
                {
                    callBackFail(20, 21);
                    return;
                }
                boolean bRet = this.deleteFileOrFolder(fmLeaf.getPath());
                if (false == bRet)
                {
                    this.callBackFail(20, 21);
                }
            }
        }

        this.callBackSuccess(20, remotePathList);
    }

    /**
     * Removes a file, or a directory after first removing its contents recursively, because
     * File.delete only removes empty directories. Returns false only for a null path or a missing
     * file.
     */
    protected boolean deleteFileOrFolder(String remoteAbsolutePath)
    {
        if (remoteAbsolutePath == null)
        {
            return false;
        }

        File file = new File(convertAbsoluteLocalPath(remoteAbsolutePath));
        if (file.exists() == false)
        {
            return false;
        }

        if (file.isFile())
        {
            file.delete();
            return true;
        }
        else if (file.isDirectory())
        {
            File[] files = file.listFiles();
            if (null == files || files.length == 0)
            {
                file.delete();
            }
            else
            {
                for (File leaf : files)
                {
                    // Child paths are made home-relative before recursing, matching the form this
                    // method takes.
                    this.deleteFileOrFolder(leaf.getPath().substring(mUserLocalHomeDir.length()));
                }
                file.delete();
            }
        }

        return true;
    }

    /**
     * Runs the base initialisation, then makes "/__local" the current directory and creates it
     * under the home directory if absent; mkdir creates only that last level.
     */
    @Override
    public void init()
    {
        super.init();
        mCurrentAbsoluteDir = "/__local";
        File localRootDir = new File(this.convertAbsoluteLocalPath(mCurrentAbsoluteDir));
        if (!localRootDir.exists())
        {
            localRootDir.mkdir();
        }
    }

    @Override
    public void listDirectory(String szRelativeDir, boolean bForce)
    {
        // The two-argument form reports its result under operation type 0.
        this.listDirectory(szRelativeDir, bForce, 0);
    }

    /**
     * Synchronized because it rewrites mCurrentAbsoluteDir and the shared list. Resolves directory
     * against the current one, refills list with one entry per child that getItem accepts, and
     * reports a sorted copy under the given operation type. A null or missing directory reports
     * error 6. For a missing directory, the current directory has already been changed.
     */
    @Override
    public synchronized void listDirectory(String directory, boolean bForce, int operationType)
    {
        if (null == directory)
        {
            //获取目录失败
            this.callBackFail(operationType, 6);
            return;
        }

        mCurrentAbsoluteDir = convertToCloudAbsolutePath(directory);

        ArrayList list2 = new ArrayList();
        list.clear();

        this.fixPathName(this.convertAbsoluteLocalPath(mCurrentAbsoluteDir));
        File currentAbsoluteDirFile = new File(this.convertAbsoluteLocalPath(mCurrentAbsoluteDir));
        if (currentAbsoluteDirFile.exists())
        {
            //获取目录成功
            for (int i = 0; i < currentAbsoluteDirFile.list().length; i++)
            {
                String remoteAbsolutePath = mCurrentAbsoluteDir + File.separator + currentAbsoluteDirFile.list()[i];
                ESFile titleFile = this.getItem(remoteAbsolutePath);
                if (null != titleFile)
                {
                    list.add(titleFile);
                }
            }

            // Sorting a copy keeps the shared list in listing order while the listener gets the
            // order chosen by mCurrentSortType.
            list2.addAll(list);
            list2 = this.sortDirectoryWithSortType(list2, mCurrentSortType);
            this.callBackSuccess(operationType, list2);
        }
        else
        {
            //获取目录失败
            this.callBackFail(operationType, 6);
        }
    }

    @Override
    public String localizedPath(String remotePath)
    {
        return null;
    }

    /**
     * Moves each listed entry into dstPath with File.renameTo, or merges it by copy and delete
     * when overwriting onto an existing folder. A failure reports operation type 8 with error 131
     * and stops at that item, leaving earlier moves done. Success is reported under type 19, so a
     * listener must watch both types.
     */
    @Override
    public void moveWithSrc(String srcPath, ArrayList pathList, String dstPath, boolean bOverWrite)
    {
        if (srcPath == null || dstPath == null || pathList == null)
        {
            callBackFail(8, 131);
            return;
        }

        // A move into the source folder itself with overwrite set is reported as success with no
        // file changes.
        if (srcPath.equals(dstPath) && bOverWrite == true)
        {
            this.callBackSuccess(19, null);
            return;
        }
        String destFolderPath = dstPath;
        String destMoveFile = "";
        File dstfile = new File(convertAbsoluteLocalPath(destFolderPath));
        if (!dstfile.exists())
        {
            //目标文件夹不存在
            this.callBackFail(8, 131);
            return;
        }
        for (int i = 0; i < pathList.size(); i++)
        {
            File srcfile = new File(convertAbsoluteLocalPath(((ESFile) (pathList.get(i))).getPath()));
            if (!srcfile.exists())
            {
                this.callBackFail(8, 131);
                return;
            }
            String newMoveFolder = destFolderPath + File.separator + srcfile.getName();
            // Without overwrite, the target name is first made unique. Folders get "name(1)",
            // "name(2)" and so on; files use the same numbering as copyFile, so "a.txt" becomes
            // "a(1).txt".
            if (bOverWrite == false)
            {
                if (new File(convertAbsoluteLocalPath(newMoveFolder)).exists())
                {
                    if (new File(convertAbsoluteLocalPath(newMoveFolder)).isDirectory())
                    {
                        for (int j = 1; ; j++)
                        {
                            newMoveFolder = newMoveFolder + "(" + j + ")";
                            File file = new File(convertAbsoluteLocalPath(newMoveFolder));
                            if (file.exists() == false)
                            {
                                destMoveFile = newMoveFolder;
                                break;
                            }
                            if (file.exists())
                            {
                                String exactPath = newMoveFolder.substring(0, newMoveFolder.lastIndexOf("(" + j + ")"));
                                newMoveFolder = exactPath;
                            }
                        }
                    }
                    else
                    {
                        String newFileName = srcfile.getName();
                        for (int j = 1; ; j++)
                        {
                            try
                            {
                                newFileName = newFileName.substring(0, newFileName.lastIndexOf(".")) + "(" + j + ")" + newFileName.substring(newFileName.lastIndexOf("."));
                            }
                            catch (StringIndexOutOfBoundsException e)
                            {
                                Log.warn(TAG, e.toString());
                                newFileName = newFileName + "(" + j + ")";
                            }
                            File checkFile = new File(convertAbsoluteLocalPath(destFolderPath + File.separator + newFileName));
                            if (checkFile.exists() == false)
                            {
                                destMoveFile = destFolderPath + File.separator + newFileName;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    destMoveFile = newMoveFolder;
                }
                if (!srcfile.renameTo(new File(convertAbsoluteLocalPath(destMoveFile))))
                {
                    this.callBackFail(8, 131);
                    return;
                }
            }
            else
            {
                File movefile = new File(convertAbsoluteLocalPath(newMoveFolder));
                // Overwriting onto an existing folder merges: each child is copied in with
                // overwrite, then the source is deleted and the rename step is skipped.
                if (movefile.exists() && movefile.isDirectory())
                {
                    File[] files = srcfile.listFiles();
                    for (int j = 0; j < files.length; j++)
                    {
                        if (files[j].isDirectory())
                        {
                            if (!this.copyDirectiory(files[j].getPath(), newMoveFolder, true))
                            {
                                this.callBackFail(8, 131);
                                return;
                            }
                        }
                        else
                        {
                            if (!this.copyFile(files[j].getPath(), newMoveFolder, true))
                            {
                                this.callBackFail(8, 131);
                                return;
                            }
                        }
                    }
                    this.deleteFileOrFolder(srcfile.getPath());
                    continue;
                }
                else
                {
                    // Any other existing target is deleted so renameTo can take its name.
                    // movefile's path is already absolute, which convertAbsoluteLocalPath passes
                    // through.
                    this.deleteFileOrFolder(movefile.getPath());
                }
                if (!srcfile.renameTo(new File(convertAbsoluteLocalPath(newMoveFolder))))
                {
                    this.callBackFail(8, 131);
                    return;
                }
            }
        }

        this.callBackSuccess(19, null);
    }

    /** Makes the folder in the given directory; if it is there already the listener hears so. */
    public void isExistSub(String folderName, String path)
    {
        // Changes the shared current directory for all later relative operations; a null path
        // leaves it as it was.
        setCurrentAbsolutePath(path);
        newFolder(folderName);
    }

    /**
     * Creates folderName inside the current directory and then re-lists it, so the listener gets
     * the refreshed list under operation type 4. A name already taken reports error 120. A null or
     * empty name produces no callback at all.
     */
    @Override
    public void newFolder(String folderName)
    {
        if (folderName != null && !folderName.equals(""))
        {
            File newFolder = new File(convertAbsoluteLocalPath(mCurrentAbsoluteDir + File.separator + folderName));
            if (newFolder.exists())
            {
                //文件名已存在
                this.callBackFail(4, 120);
            }
            else
            {
                newFolder.mkdir();
                this.listDirectory(mCurrentAbsoluteDir, false, 4);
            }
        }
    }

    /**
     * Asks EsUtil to fill an Intent for opening the local file. A result of 0 means success, and
     * the Intent itself becomes the result for operation 3. Only a successful open adds the entry
     * to the recent files. A non-zero result is passed on as the error code, and a null entry
     * reports 130.
     */
    @Override
    public void openFile(ESFile esFile)
    {
        if (null == esFile)
        {
            this.callBackFail(3, 130);
            return;
        }
        Intent intent = new Intent();
        int ret = EsUtil.openFileWithApp(mContext, intent, this.convertAbsoluteLocalPath(esFile.getPath()));
        if (0 == ret)
        {
            this.callBackSuccess(3, intent);
            RecentFM.getInstance().recordRecentFile(esFile);
        }
        else
        {
            this.callBackFail(3, ret);
        }
    }

    /**
     * Renames the entry named newName in the current directory to origName, then re-lists under
     * operation type 6. Reports error 3 when either name is null, or when origName already exists
     * unless the two names differ only in letter case, which lets a case-only change proceed.
     */
    @Override
    public void rename(String newName, String origName)
    {
        if (newName != null && origName != null)
        {
            File oldFile = new File(convertAbsoluteLocalPath(mCurrentAbsoluteDir + File.separator + newName));
            File newFile = new File(convertAbsoluteLocalPath(mCurrentAbsoluteDir + File.separator + origName));
            if (newFile.exists() && !newName.equalsIgnoreCase(origName))
            {
                //文件名已存在
                this.callBackFail(6, 3);
            }
            else
            {
                oldFile.renameTo(newFile);
                this.listDirectory(mCurrentAbsoluteDir, false, 6);
            }
        }
        else
        {
            //名字为空
            this.callBackFail(6, 3);
        }
    }

    /**
     * Searches recursively from the current directory for names containing keyword, ignoring case
     * because both sides are lower-cased. The shared list is cleared and refilled, and a copy
     * sorted by mCurrentSortType is reported under operation type 2. A null keyword reports error
     * 130.
     */
    @Override
    public void search(String keyword)
    {
        if (null == keyword)
        {
            //搜索失败
            this.callBackFail(2, 130);
            return;
        }

        this.list.clear();
        File currentAbsoluteDirFile = new File(this.convertAbsoluteLocalPath(mCurrentAbsoluteDir));
        this.addSearchItem(currentAbsoluteDirFile, keyword.toLowerCase());

        ArrayList list2 = new ArrayList();
        list2.addAll(list);
        list2 = this.sortDirectoryWithSortType(list2, mCurrentSortType);
        this.callBackSuccess(2, list2);
    }

    /**
     * Sets the current directory as given, without resolving or checking it; null is ignored.
     */
    @Override
    public void setCurrentAbsolutePath(String path)
    {
        if (path != null)
        {
            mCurrentAbsoluteDir = path;
        }
    }
}
