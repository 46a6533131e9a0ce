/*
 * Creates a folder with the given name under the activity's mRemotePath off the UI thread, using a
 * CloudFM or LocalFM chosen by path prefix, with the activity as its listener.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import com.garsadex.vpn.client.service.easyfile.BaseFM;
import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.LocalFM;

class ShareNewFolderThread extends Thread {

    final ShareNewFolderListener listener;
    final String                 name;

    ShareNewFolderThread(ShareNewFolderListener listener, String name) {
        this.listener = listener;
        this.name = name;
    }

    @Override
    public void run() {

        /** 判断是本地路径 还是网页路径 */
        BaseFM fm = null;
        // A path with neither the /__cloud nor the /__local prefix ends the thread without
        // creating anything.
        if (listener.activity.mRemotePath.startsWith("/__cloud")) {
            /** 选择要保存的网页 */
            fm = new CloudFM(listener.activity, listener.activity);

        } else if (listener.activity.mRemotePath.startsWith("/__local")) {
            /** 选择要保存的本地 */
            fm = new LocalFM(listener.activity, listener.activity);

        } else {
            return;
        }
        // init runs first, and the current path must be set before newFolder so the folder is made
        // under mRemotePath.
        fm.init();
        /** 设置当前路径 for 新建文件夹*/
        fm.setCurrentAbsolutePath(listener.activity.mRemotePath);
        fm.newFolder(name);

    }
}
