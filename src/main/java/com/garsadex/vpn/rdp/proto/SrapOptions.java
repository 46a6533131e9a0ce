/*
 * Plain serializable holder of the gateway's compression and stream-merge settings; Options takes
 * it from the launch Bundle, and its presence there marks a session as SRAP.
 */
package com.garsadex.vpn.rdp.proto;

import java.io.Serializable;

/** The gateway's SRAP optimisation settings for a remote session (SystemConfiguration.getSrapOptions). */
public class SrapOptions implements Serializable {
	/**
	 * Fixed, so a copy read back from a Bundle matches this class.
	 */
	private static final long serialVersionUID = 1L;

	public int lossyCompressType;
	public int lossyCompressQuality;
	public int lossyCompressRatio;
	public int bmpCompressType;
	public int streamCompressType;
	public int macheCacheType;
	public int streamMergeType;
	public int streamMergeThreshold;
	public int streamMergeUptime;
	public int lossCompressorQuality;
	public int lossCompressorWordCheck;
	public boolean lossyCompressConfiguable;
	public boolean streamMergeConfigurable;
}
