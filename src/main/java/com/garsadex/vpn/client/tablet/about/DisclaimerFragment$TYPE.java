/*
 * Which text a DisclaimerFragment shows; name() carries the value in the fragment arguments.
 */
package com.garsadex.vpn.client.tablet.about;

public enum DisclaimerFragment$TYPE {
	USER_AGREENMENT, PRIVACY_POLICY
}
