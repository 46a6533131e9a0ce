/*
 * Unchecked error carrying the message of a failed MD5 lookup in KeyDigest.
 */
package com.garsadex.vpn.rdp.util.crypto;

public class KeyDigestException extends RuntimeException
{
    public KeyDigestException(String message)
    {
        super(message);
    }
}
