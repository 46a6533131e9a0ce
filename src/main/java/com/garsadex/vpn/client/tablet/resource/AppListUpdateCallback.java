package com.garsadex.vpn.client.tablet.resource;

/** The app list was updated with a new app: the store's rows show it. */
class AppListUpdateCallback implements Runnable {
    final RcGrpFragment fragment;

    AppListUpdateCallback(RcGrpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.mAppStoreAdapter.notifyDataSetChanged();
    }
}
