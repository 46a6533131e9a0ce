/*
 * Declares an empty package-private class that has no members.
 */
package com.garsadex.vpn.client.tablet.setting.sec;

class SecLoginFragmentClosure {

}
