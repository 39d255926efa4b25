package com.ixrevo.sdk.utils;

import android.content.Context;
import android.util.Log;

import com.ixrevo.sdk.component.GameConfigManager;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signatures and the decoding of the servers' encrypted answers.
 */
public class EncryptionUtils {
    private static final String TAG = EncryptionUtils.class.getSimpleName();

    /**
     * Blowfish key of the servers' encoding and the secret appended to signatures.
     */
    public static final String KEY = "YOUR_SECRET_KEY";

    public static String getSignedString(Context context) {
        return getSignedString(context, "");
    }

    /**
     * SHA-256 hex of: advertising id, resolution, app key, OS, network, language, account id, KEY,
     * each as its request header sends it (end-avtsid, end-resls, X-Request, end-osos, end-connec,
     * end-locole).
     */
    public static String getSignedString(Context context, String accountId) {
        try {
            String dataTemp = Utils.stringNormalize(DeviceUtils.getAdvertisingID(context))
                    + Utils.stringNormalize(DeviceUtils.getResolution(context))
                    + Utils.stringNormalize(GameConfigManager.getInstance().getAppKey(context))
                    + Utils.stringNormalize(DeviceUtils.getOSInfo())
                    + Utils.stringNormalize(Utils.getNetwork(context))
                    + Utils.stringNormalize(DeviceUtils.getLanguage())
                    + Utils.stringNormalize(accountId)
                    + KEY;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(dataTemp.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Blowfish/ECB/NoPadding with KEY; the NUL bytes that pad the text to the block size are
     * dropped. Null when the data cannot be decrypted.
     */
    public static String decryptionDataBlowfish(byte[] data) {
        try {
            SecretKeySpec key = new SecretKeySpec(KEY.getBytes("UTF-8"), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plain = cipher.doFinal(data);
            int length = plain.length;
            while (length > 0 && plain[length - 1] == 0) {
                length--;
            }
            return new String(plain, 0, length, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "decryptionDataBlowfish: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}
