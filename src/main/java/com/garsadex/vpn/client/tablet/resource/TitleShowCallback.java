package com.garsadex.vpn.client.tablet.resource;

import com.garsadex.vpn.client.tablet.R;

/** The app store has a new app: a red dot on the store's title. */
class TitleShowCallback implements Runnable {
    final RcGrpFragment fragment;

    TitleShowCallback(RcGrpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        RcGrpFragment.appTitleHasShownReddot = true;
        fragment.mAppTitile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.reddot, 0);
    }
}
