package com.garsadex.vpn.client.tablet.resource;

/** The store's title was opened: its red dot goes. */
class TitleHideCallback implements Runnable {
    final RcGrpFragment fragment;

    TitleHideCallback(RcGrpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.mAppTitile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
}
