/*
 * Computes a lowercase hex MD5 of the app's first signing certificate and compares it with an
 * embedded value. On mismatch, verifySignature finishes the activity and terminates the process.
 * MainActivity also uses the same hash as the key for decrypting its API key, so both checks
 * depend on getAppSignatureHash.
 */
package com.example.gdclient;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

public class SignatureVerifier {
    // 验证签名
    public static void verifySignature(Activity activity){
        if (!SignatureVerifier.getAppSignatureHash(activity).equals("c442f1b1d8d18f6dc973cbb9036c0b2a")) {
            activity.finish();
            // exit(0) ends the process at once rather than waiting for finish to complete.
            System.exit(0);
        }
    }

    // 获得签名hash
    public static String getAppSignatureHash(Context context)
    {
        String packName=getPackageName(context);
        String signHash=getPackageSignatureHash(context, packName);
        return signHash;
    }

    // 获得包名
    public static String getPackageName(Context context)
    {
        ApplicationInfo app=context.getApplicationInfo();
        return app.packageName;
    }

    public static String getPackageSignatureHash(Context context,String packName)
    {
        String sginStr="";
        try
        {
            PackageManager pm=context.getPackageManager();
            int flags=PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo=pm.getPackageInfo(packName, flags);

            byte[] cert = null;
            // Takes the first non-null certificate; if the package has several signers, only that
            // one is hashed.
            for(int i=0;i<packageInfo.signatures.length;++i)
            {
                cert =packageInfo.signatures[i].toByteArray();
                if(cert!=null)
                    break;
            }

            return md5Hex(cert);
        }
        catch (Exception e)
        {

        }

        // Reached only when an exception is caught, for example when package lookup fails.
        return sginStr;
    }

    public static String md5Hex(byte[] b){
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(b);
            byte[] hash = md.digest();
            StringBuffer hs = new StringBuffer();
            for(int i=0;i<hash.length;i++){
                // Masking with 0xFF maps the signed byte to 0..255. For example, byte -1 gives
                // "ff" instead of "ffffffff", and byte 10 gives "a", which is padded to "0a".
                // Every digest therefore yields exactly 32 characters.
                String temp = Integer.toHexString(0xFF & hash[i]);
                if(temp.length() < 2){
                    hs.append(0);
                }
                hs.append(temp);
            }
            return hs.toString();
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
