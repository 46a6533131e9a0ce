/*
 * File filter that accepts certificate files ending in .p12 or .pfx; the match is case-sensitive,
 * so cert.P12 is rejected.
 */
package com.garsadex.vpn.client.tablet;

import java.io.File;
import java.io.FileFilter;

class AuthActivityClosure23 implements FileFilter {
	final AuthActivity activity;
	AuthActivityClosure23(AuthActivity act) {
		activity = act;
	}
	@Override
	public boolean accept(File file) {
		return file.getName().endsWith(".p12") || file.getName().endsWith(".pfx");
	}
}
