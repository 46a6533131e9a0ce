/*
 * Thread that re-sorts by mSortValue. During a root search it sorts the saved list mTemSearchList;
 * otherwise it sorts the current directory.
 */
package com.garsadex.vpn.client.tablet.easyfile;

class EsBaseFileFragmentClosure9 extends Thread
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure9(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void run()
  {
    if ((this.fragment.isSearchMode) && (this.fragment.isRootSearch))
      this.fragment.mFM.sortSearchList(this.fragment.mTemSearchList, this.fragment.mSortValue);
    else
      this.fragment.mFM.sortDirectory(this.fragment.mSortValue);
  }
}
