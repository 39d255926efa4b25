/*
 * Static helpers used across the SDK: JSON and string checks; device facts such as the advertising
 * ID, OS release, network type and language, which NetService puts into request headers;
 * checksums; Bitmap sizing and conversion; app launching; and unit conversion. The advertising ID
 * cache and the install flag live in static fields shared by all callers: getAdvertisingID fills
 * the cache, and launchApplication sets the flag that checkInstall() returns. Most helpers catch
 * exceptions and return a neutral value instead of throwing.
 */
package com.ixrevo.adss.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Cache for getAdvertisingID. Once it is non-empty, later calls return it without a new
     * lookup.
     */
    private static String advertisingId = "";
    /**
     * Set to "1" by launchApplication when the target app is installed, and read through
     * checkInstall().
     */
    static String checkInstall = "";

    //truncating string , add symbol "..."if size string > 15char
    public static String truncateString(String field) {

        try {
            String subStr;
            // A field longer than 15 characters keeps its first 13 plus "...", so 20 characters
            // become 16. A null field is caught and returns "".
            if (field.length() > 15) {
                subStr = field.substring(0, 13) + "...";
            } else {
                subStr = field;
            }

            return subStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Null or empty returns false; otherwise the result is true only when the text parses as a
     * JSON object.
     */
    public static boolean isJSONObject(String value) {
        try {
            if (TextUtils.isEmpty(value)) return false;
            try {
                new JSONObject(value);
            } catch (JSONException ex) {
                return false;

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null or empty returns false; otherwise the result is true only when the text parses as a
     * JSON array.
     */
    public static boolean isJSONArray(String value) {
        try {
            if (TextUtils.isEmpty(value)) return false;
            try {
                new JSONArray(value);
            } catch (JSONException ex) {
                return false;

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the lookup on a new thread and joins it, so the caller blocks for the whole lookup. A
     * failed lookup leaves the cache unchanged. A null id is stored and, through the concatenation
     * below, returned as the text "null", and the next call looks it up again.
     */
    public static String getAdvertisingID(final Context context) {
        try {
            if (!TextUtils.isEmpty(advertisingId)) return advertisingId;
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                        Log.i("Google Advertising id:", "GA ID :" + id);
                        advertisingId = id;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return advertisingId + "";
    }

    /**
     * Returns "android-" followed by Build.VERSION.RELEASE; the context is not used.
     */
    public static String getVersionOS(Context context) {
        try {
            String versionOS = Build.VERSION.RELEASE;

            Log.d("version OS :", "version OS :" + versionOS);

            return "android-" + versionOS;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "android-";
    }


    /**
     * Lower-cased type name of the active network, so "WIFI" becomes "wifi". Returns "" when there
     * is no active network or the lookup fails.
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            String type = "";
            if (activeNetwork != null) {
                type = activeNetwork.getTypeName().toLowerCase();
            }

            return type;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public static String getLanguage(Context context) {
        try {
            // Language code of the default locale, such as "en".
            String language = Locale.getDefault().getLanguage();
            Log.d("language device :", "language device :" + language);
            return language;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * There is no catch here: invalid Base64 throws IllegalArgumentException, and bytes that are
     * not an image make BitmapFactory return null.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    // Return the SHA-1 digest of the string as hex.
    public static String getSHACheckSum(String s) {

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // getBytes() uses the platform default charset, UTF-8 on Android, so non-ASCII text is
            // hashed in that encoding.
            md.update(s.getBytes());
            byte byteData[] = md.digest();

            // convert the bytes to hex format
            StringBuffer sbSHA = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so
                // each byte becomes two zero-padded digits: 0x0a gives 266, then "10a", then "0a".
                sbSHA.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }

            return sbSHA.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null array throws NullPointerException inside the try and the method returns null.
     */
    public static String getMD5CheckSumFromByteArray(byte[] file) {
        String checksum = null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(file, 0, file.length);
            BigInteger bigInt = new BigInteger(1, digest.digest());
            // Only the length of the second digest() result is used. It is 16 for MD5, so the
            // format is %032x and leading zero bytes are kept as zeros.
            checksum = String.format("%0" + (digest.digest().length << 1) + "x", bigInt);
        } catch (NoSuchAlgorithmException | NullPointerException e) {
        }
        return checksum;
    }

    /**
     * Fits the image inside the screen minus fixed margins while keeping its aspect ratio.
     * properSize[0] is the width and properSize[1] is the height, in pixels.
     */
    public static float[] getProperSizeForInterstitialImage(Context context, Bitmap image) {
        float screenWidth, screenHeight, imageWidth, imageHeight, paddingImage = 0.0f;
        float imageRatio, screenRatio;
        float[] properSize = new float[2];

        try {
            float density = DeviceUtils.getDensity(context);
            // Example: at density 2 on a 1080x1920 portrait screen, the padding is 120 and the
            // usable height is 1920 - 208 = 1712, giving a screenRatio of about 0.63; a 1000x500
            // image has a ratio of 2 and becomes 960x480.
            paddingImage = (float) (10 * 6.0 * density);

            screenWidth = DeviceUtils.getScreenWidthInPixels(context);
            screenHeight = DeviceUtils.getScreenHeightInPixels(context) - (26 * 4.0f * density);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();

            imageRatio = imageWidth / imageHeight;
            screenRatio = screenWidth / screenHeight;

            if (DeviceUtils.getScreenOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                Log.d("portrait", "portrait");
                // A ratio below the screen's means the image is relatively taller, so the height
                // sets the size; otherwise the width does.
                if (imageRatio < screenRatio) {
                    properSize[1] = screenHeight - paddingImage;
                    properSize[0] = properSize[1] * imageRatio;
                } else {
                    properSize[0] = screenWidth - paddingImage;
                    properSize[1] = properSize[0] / imageRatio;
                }

            } else {
                Log.d("landscape", "landscape");
                // Landscape uses the full width or the reduced height, without subtracting the
                // padding.
                if (imageRatio < screenRatio) {
                    properSize[1] = screenHeight;
                    properSize[0] = properSize[1] * imageRatio;
                } else {
                    properSize[0] = screenWidth;
                    properSize[1] = properSize[0] / imageRatio;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // After a failure the array may still be {0, 0} or only partly filled.
        return properSize;
    }


    /**
     * Scales the image to the full screen width: a 600x300 image on a 1080-pixel-wide screen
     * becomes 1080x540. Only the width is bounded, so the height can exceed the screen.
     */
    public static float[] getProperSizeForFeaturedImage(Context context, Bitmap image) {
        float screenWidth, imageWidth, imageHeight;
        float imageRatio;
        float[] properSize = new float[2];
        try {

            screenWidth = DeviceUtils.getScreenWidthInPixels(context);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();

            imageRatio = imageWidth / imageHeight;
            properSize[0] = screenWidth;
            properSize[1] = properSize[0] / imageRatio;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return properSize;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Installed means getPackageInfo succeeds; only NameNotFoundException is turned into
            // false.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getPackageName(Context context) {
        try {
            // Returns the package name of the application context, or "" if the context fails.
            return context.getApplicationContext().getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public static String checkInstall() {
        return checkInstall;
    }

    /**
     * Starts the installed app through its launch intent; otherwise opens urlGooglePlay with
     * ACTION_VIEW. Failures are printed and not reported to the caller.
     */
    public static void launchApplication(Activity activity, String packageName, String urlGooglePlay) {
        try {
            if (Utils.isPackageInstalled(activity, packageName)) {
                // The flag is set before launching, so checkInstall() returns "1" even if the
                // launch then fails, and nothing here resets it.
                checkInstall = "1";
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                activity.startActivity(launchIntent);
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(urlGooglePlay)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static int getCurrentDayOfYear() {
        int day = 0;
        try {
            // Day of the year in the device's default time zone, from 1 to 366; it stays 0 only if
            // the calendar lookup throws.
            Calendar now = Calendar.getInstance(TimeZone.getDefault());
            day = now.get(Calendar.DAY_OF_YEAR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return day;
    }

    /**
     * No catch here: a null bitmap throws to the caller.
     */
    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
        return stream.toByteArray();
    }

    public static Bitmap getBitmapFromBytes(byte[] bytes) {
        try {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Fallback when decoding throws, for example on a null array: a 100x100 white bitmap. Data
        // that cannot be decoded does not reach this line, because decodeByteArray returns null
        // for it instead of throwing.
        Bitmap tempBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        tempBitmap.eraseColor(Color.WHITE);
        return tempBitmap;
    }

    /**
     * Check if have network connection
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isOnline = false;
        try {
            ConnectivityManager connectionService = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectionService.getActiveNetworkInfo();

            // True only when an active network exists and reports connected; false on any failure.
            isOnline = (networkInfo != null && networkInfo.isConnected());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOnline;
    }


    public static int dpToPx(Context context, int dp) {
        try {
            float scale = context.getResources().getDisplayMetrics().density;
            // At density 2.0, 16 dp gives 32 px.
            return Math.round(dp * scale);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int pxToDp(Context context, int px) {
        try {
            float scale = context.getResources().getDisplayMetrics().density;
            // px is divided by a float, so the result is rounded: 45 px at density 2.0 is 22.5,
            // which rounds to 23.
            return Math.round(px / scale);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void timerDelayEnableDismissProgressDialog(long timeOut, final ProgressDialog progress) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread. After timeOut milliseconds the dialog is only
        // made cancelable, not dismissed.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    progress.setCancelable(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, timeOut);
    }

}
