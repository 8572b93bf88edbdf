package io.bravaria.util;

import android.util.Base64;

/**
 * Unpadded URL-safe base64, as used by the parts of a compact token.
 */
public final class Base64Url
{
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private Base64Url()
    {
    }

    public static byte[] decode(byte[] input) throws DecodeException
    {
        // The platform decoder skips characters outside its alphabet, so they are refused here
        // first; '=' padding is refused as well.
        for (byte b : input)
        {
            boolean ok = (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '-' || b == '_';
            if (!ok)
            {
                throw new DecodeException("illegal base64url character 0x" + Integer.toHexString(b & 0xFF));
            }
        }
        try
        {
            // Throws for a length of 1 mod 4, which no byte sequence encodes to.
            return Base64.decode(input, FLAGS);
        }
        catch (IllegalArgumentException e)
        {
            throw new DecodeException(e.getMessage());
        }
    }
}
