/*
 * Holds a key File and renders it by its bare file name in toString.
 */
package com.garsadex.vpn.client.service.auth;

import java.io.File;

public class AuthKeyFile
{
    private static final String TAG = "q";
    private File file;

    public AuthKeyFile(File file)
    {
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    @Override
    public String toString()
    {
        // Name only, without the directory path.
        return file.getName();
    }

}
