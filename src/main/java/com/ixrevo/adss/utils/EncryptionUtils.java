/*
 * Builds a request signature and decodes response data. getSignString hashes device values
 * together with a fixed key into a hex string. decryptionDataBlowfish decrypts bytes with the same
 * key. hexToASCII turns a hex string into characters.
 */
package com.ixrevo.adss.utils;

import android.content.Context;
import android.util.Log;

import com.ixrevo.adss.AdsManager;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {
    private static final String TAG = EncryptionUtils.class.getSimpleName();
    private static final String KEY = "YOUR_SECRET_KEY";

    /**
     * Joins the advertising ID, resolution, API key, OS version, network type, language and key in
     * that order, so changing the order changes the signature. Returns an empty string if hashing
     * fails.
     */
    public static String getSignString(Context context) {
        String resolution = DeviceUtils.getMarResolution(context);
        Log.d(TAG, "resolution sign: " + resolution);
        try {
            String dataTemp = Utils.getAdvertisingID(context) + resolution + AdsManager.getApiKey() + Utils.getVersionOS(context) + Utils.getNetworkType(context) + Utils.getLanguage(context) + KEY;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(dataTemp.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff keeps the value non-negative. A single-digit result gets a
                // leading zero so each byte gives two hex characters; byte 0x0a becomes "0a", and
                // the 32-byte digest gives 64 characters.
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * With NoPadding, the input length must be a multiple of Blowfish's 8-byte block. Otherwise
     * doFinal throws and null is returned. The output is read as UTF-8.
     */
    static String decryptionDataBlowfish(byte[] data) {
        try {
            byte[] keyBytes = KEY.getBytes();
            SecretKeySpec key = new SecretKeySpec(keyBytes, "Blowfish");

            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decryptedBytes = cipher.doFinal(data);

            String decrypted = new String(decryptedBytes, "UTF-8");

            Log.d(TAG, "response :" + decrypted);
            return decrypted;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads two hex characters per output character; "4142" becomes "AB". An odd length makes
     * substring throw on the last pair. Any failure returns an empty string, not the partial
     * result.
     */
    static String hexToASCII(String hexValue) throws NumberFormatException {
        try {
            StringBuilder output = new StringBuilder("");
            for (int i = 0; i < hexValue.length(); i += 2) {
                String str = hexValue.substring(i, i + 2);
                output.append((char) Integer.parseInt(str, 16));
            }
            return output.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
