/*
 * Decrypts Base64 text with DES, using a key built from a string's UTF-8 bytes, and returns the
 * input unchanged if any step fails.
 */
package com.example.gdclient;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {

    // 解密
    public static String decrypt(String message, String key){
        try {
            // DESKeySpec reads only the first 8 key bytes and throws for shorter keys, which ends
            // in the catch below.
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
            byte[] base64Bytes = Base64.decode(message, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] retByte = cipher.doFinal(base64Bytes);
            return new String(retByte);
        } catch (Exception e) {
            // On any failure the ciphertext itself is the result, so callers get no error signal.
            return message;
        }
    }
}
