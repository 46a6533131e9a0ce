package com.garsadex.vpn.client.service.appstore;

public interface AppChangeListener {

    /**
     * Called after a package has been installed or updated.
     *
     * @param packageUri
     *            URI containing the package name (e.g. "package:com.example")
     */
    void onInstallComplete(String packageUri);

    /**
     * Called after a package has been removed.
     *
     * @param packageUri
     *            URI containing the package name (e.g. "package:com.example")
     */
    void onAppRemoved(String packageUri);
}
