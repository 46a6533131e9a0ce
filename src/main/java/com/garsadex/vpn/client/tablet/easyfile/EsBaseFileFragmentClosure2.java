/*
 * Forwards each touch on the view it is attached to to the fragment's list view, and returns
 * whether the list consumed it.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.view.MotionEvent;
import android.view.View;

class EsBaseFileFragmentClosure2
  implements View.OnTouchListener
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure2(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public boolean onTouch(View v, MotionEvent event)
  {
    return this.fragment.mListView.onTouchEvent(event);
  }
}
