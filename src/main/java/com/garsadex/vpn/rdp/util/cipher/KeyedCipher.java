/*
 * Each encrypt call runs the RC4 key schedule afresh from the stored key and XORs the data with
 * the keystream. The output has the input's length, and the same key yields the same keystream on
 * every call.
 */
package com.garsadex.vpn.rdp.util.cipher;

/** RC4 stream cipher, restarted from the key on each call: encrypting and decrypting are the same. */
public class KeyedCipher
{
    private final byte[] key;

    public KeyedCipher(byte[] key)
    {
        this.key = key;
    }

    public byte[] encrypt(byte[] data)
    {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++)
            s[i] = i;
        for (int i = 0, j = 0; i < 256; i++)
        {
            // An empty key makes i % key.length throw ArithmeticException.
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++)
        {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
