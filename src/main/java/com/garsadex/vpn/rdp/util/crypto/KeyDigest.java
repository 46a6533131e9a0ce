/*
 * Feeds byte ranges into an MD5 digest that is created on the first update. digest returns the
 * hash and also resets the MessageDigest for reuse. A missing MD5 provider surfaces as an
 * unchecked KeyDigestException.
 */
package com.garsadex.vpn.rdp.util.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 of the Rapp key material. */
public class KeyDigest
{
    private MessageDigest md;

    public void update(byte[] data, int offset, int length)
    {
        try
        {
            if (md == null)
                md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new KeyDigestException(e.getMessage());
        }
        md.update(data, offset, length);
    }

    public byte[] digest()
    {
        return md.digest();
    }
}
