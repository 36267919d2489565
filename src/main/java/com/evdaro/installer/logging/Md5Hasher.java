/*
 * Hashes a file's contents with MD5 by streaming them through a MessageDigest, then renders the
 * 16-byte digest as 32 hex characters.
 */
package com.evdaro.installer.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

    // Returns the MD5 digest of the file's contents as a lowercase hex string.
    public static String md5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // Opened before the try, so a missing file throws FileNotFoundException, an IOException,
        // before there is any stream to close.
        InputStream fileInputStream = new FileInputStream(file);
        try {
        byte[] buffer = new byte[1024];
        int numRead;
        do {
            numRead = fileInputStream.read(buffer);
            if (numRead != -1)
                digest.update(buffer, 0, numRead);
        }
        while (numRead != -1);
        } finally {
            fileInputStream.close();
        }

        byte[] hash = digest.digest();
        StringBuffer md5StrBuff = new StringBuffer();

        for(int i = 0; i < hash.length; i ++){
            // Masking with 0xFF stops sign extension, so byte -1 gives ff rather than ffffffff; a
            // one-digit result such as a for 0x0a is padded to 0a below.
            String hexString = Integer.toHexString(0xFF & hash[i]);
            if(hexString.length() == 1)
                md5StrBuff.append('0');
            md5StrBuff.append(hexString);
        }
        return md5StrBuff.toString();
    }

}
