package io.bravaria.util;

/**
 * Thrown when input is not valid unpadded URL-safe base64.
 */
public class DecodeException extends Exception
{
    public DecodeException(String message)
    {
        super(message);
    }
}
