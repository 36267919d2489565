package com.evdaro.w.installer.util.aes;

import java.security.InvalidKeyException;

/**
 * The AESEncryptor provides the convenience methods for performing String
 * encryption and decryption using AES.
 */
public class AESEncryptor
{
    private AESEncryptor()
    {
    }

    /**
     * Converts the key String to a bit String, eight bits per character,
     * most significant bit first.
     */
    private static String getBitString(String key)
    {
        StringBuffer digits = new StringBuffer(key.length());

        for (int i = 0; i < key.length(); i++)
        {
            int currPos = 8;

            // Shift amounts run 0 through 7, so bits come out least significant first: 'A' (0x41)
            // gives "10000010".
            for (int j = 0; j < 8; j++)
            {
                int pos = currPos % 8;

                if (pos != 0)
                {
                    pos = 8 - pos;
                }

                // Only the low eight bits of each char are kept; higher bits are dropped.
                int bit = (key.charAt(i) >> pos) & 1;

                digits.append(bit);

                currPos--;
            }
        }

        return digits.toString();
    }

    /**
     * Returns the decrypted, trimmed version of the argument String.
     * 
     * @param key a 32 character key
     * @param aString the encrypted String
     * @return the decrypted String
     * @throws Exception if the key is not 32 characters long
     */
    public static String decrypt(String key, String aString) throws Exception
    {
        // The check counts chars, not bytes; a null key throws NullPointerException here.
        if (key.length() != 32)
        {
            throw new Exception("Encryption key must be exactly 32 bytes long.");
        }

        AES aes = new AES(8);
        // 32 chars at 8 bits each give the 256-bit key length passed below.
        String genKey = getBitString(key);

        // Trim also strips any leading or trailing whitespace the original plaintext had.
        return aes.decrypt(aString, genKey, 256).trim();
    }

    /**
     * Returns an encrypted version of the argument String
     * 
     * @param key a 32 character key
     * @param aString the String to encrypt
     * @return the encrypted String
     * @throws InvalidKeyException if the key is not 32 characters long
     */
    public static String encrypt(String key, String aString) throws InvalidKeyException
    {
        if (key.length() != 32)
        {
            throw new InvalidKeyException("Encryption key must be exactly 32 bytes long.");
        }

        AES aes = new AES(8);

        String genKey = getBitString(key);

        return aes.encrypt(aString, genKey, 256);
    }
}
