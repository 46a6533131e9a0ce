/*
 * Click handler that calls the fragment's switchShowMode and then setShow(4), in that order.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.View;

class RcListFragmentClosure implements View.OnClickListener {
   final RcListFragment fragment;

   RcListFragmentClosure(RcListFragment rclistfragment) {
      this.fragment = rclistfragment;
   }

   public void onClick(View v) {
      this.fragment.switchShowMode();
      this.fragment.setShow(4);
   }
}
