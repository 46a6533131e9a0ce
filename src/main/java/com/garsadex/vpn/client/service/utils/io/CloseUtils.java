/*
 * Closes a ParcelFileDescriptor when it is not null and ignores any IOException the close raises.
 */
package com.garsadex.vpn.client.service.utils.io;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class CloseUtils {

    public static void closeQuietly(ParcelFileDescriptor fd) {
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                // close异常暂不处理
            }
        }
    }
}
