/*
 * Click handler that switches the fragment to setShow(1) with favorite stars turned on, rebuilds
 * whichever view is visible, and refreshes the entry history.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.View;

class RcListFragmentClosure3 implements View.OnClickListener {
   final RcListFragment fragment;

   RcListFragmentClosure3(RcListFragment rclistfragment) {
      this.fragment = rclistfragment;
   }

   public void onClick(View v) {
      this.fragment.setShow(1);
      // Set before rebuilding, because getView reads this flag to decide on the star and the
      // config button.
      this.fragment.showIconFavor = true;
      // 8 is View.GONE: when the icon layout is hidden the list is updated; otherwise the
      // configuration and the icon pages are rebuilt.
      if(this.fragment.mIconLayout.getVisibility() == 8) {
         this.fragment.updateList();
      } else {
         this.fragment.initConfig();
         this.fragment.initIcon();
      }

      this.fragment.showEntryHistory();
   }
}
