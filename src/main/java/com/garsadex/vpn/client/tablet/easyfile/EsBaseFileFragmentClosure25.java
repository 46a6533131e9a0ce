/*
 * Runnable that reports success for operation type 0, with a null argument, on whichever thread
 * runs it.
 */
package com.garsadex.vpn.client.tablet.easyfile;

class EsBaseFileFragmentClosure25
  implements Runnable
{
  final EsBaseFileFragment fragment;

  EsBaseFileFragmentClosure25(EsBaseFileFragment fragment)
  {
    this.fragment = fragment;
  }

  public void run()
  {
    this.fragment.didSuccessWithOperationType(0, null);
  }
}
