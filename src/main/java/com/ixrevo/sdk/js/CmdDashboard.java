/*
 * Runs dashboard actions that a web page sends as JSON strings. Each handler parses its data, then
 * opens another app (mail, SMS, dialer, browser, Facebook page or group), copies text, shares or
 * invites through FacebookManager, or broadcasts a local intent on Constants.INTENT_FILTER so
 * other components reload or open a dashboard. Several social handlers post to an optional
 * callbackUrl through PostTask once they succeed, and then may broadcast a "reload" category.
 * Issue photos follow a fixed order: selectImage stores the fragment and starts the picker,
 * handleResult downsamples the picked image, sends it base64 to the page and keeps it in
 * issuePhotos; gamImgDel and clearImageData trim that map, and gamIssErr uploads every entry and
 * then drops it. Most failures end in a "something went wrong" toast.
 */
package com.ixrevo.sdk.js;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.R;
import com.ixrevo.sdk.api.PostTask;
import com.ixrevo.sdk.api.UploadBitmapTask;
import com.ixrevo.sdk.component.FacebookManager;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.gui.MobileWebFragment;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.LibraryAppsFlyerUtil;
import com.ixrevo.sdk.utils.PermissionUtils;
import com.ixrevo.sdk.utils.Res;
import com.ixrevo.sdk.utils.Utils;
import com.facebook.share.widget.GameRequestDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Single shared instance whose state lives across calls: the fragment that receives picker
 * results, and the photos waiting for an issue upload.
 */
final public class CmdDashboard {

    private final static String TAG = CmdDashboard.class.getSimpleName();
    /**
     * Created on the first call to getInstance and returned unchanged after that.
     */
    private static CmdDashboard INSTANCE;
    /**
     * Set by selectImage before the picker opens, and read by handleResult to pass the picked
     * image back to the page, so a result arriving before any selectImage call has no fragment to
     * call.
     */
    private MobileWebFragment webFragment;

    private CmdDashboard() {
    }

    public static CmdDashboard getInstance() {
        if (INSTANCE == null)
            INSTANCE = new CmdDashboard();
        return INSTANCE;
    }

    /**
     * Only REQUEST_CODE_PICKER is handled and other request codes are ignored. Any exception, such
     * as a missing result intent or a failed JavaScript call, is printed and swallowed, so in that
     * case nothing reaches the page and nothing is stored.
     */
    public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.REQUEST_CODE_PICKER:
                try {
                    Bitmap bitmapImage = getCompressedBitmapFromUri(data.getData());

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality 100 re-encodes the already downsampled bitmap. NO_WRAP keeps the
                    // base64 text on one line, so it fits inside the single-quoted JavaScript
                    // string below.
                    bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imageBytes = baos.toByteArray();
                    String encodedImage = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

                    long now = Calendar.getInstance().getTimeInMillis();
                    // The key is "img" followed by the current time in milliseconds; two picks in
                    // the same millisecond would get the same key, and the second put would
                    // replace the first bitmap.
                    String imgKey = "img" + now;

                    // The page receives the image data together with its key; that key is the
                    // value gamImgDel looks up from its "index" field.
                    String js = String.format("getImageData('%s', '%s');", encodedImage, imgKey);
                    webFragment.invokeJavascript(js);

                    // The map is created lazily here, and again after gamIssErr has set it back to
                    // null.
                    if (issuePhotos == null) {
                        issuePhotos = new HashMap<>();
                    }

                    issuePhotos.put(imgKey, bitmapImage);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Opens a mailto: view for the required "support_email" value. A missing key, or no app that
     * can take the intent, ends in the error toast.
     */
    void gamContactOp(Activity activity, String data) {
        Log.i(TAG, "gamContactOp:" + data);
        try {
            JSONObject json = new JSONObject(data);
            String supportEmail = json.getString("support_email");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + supportEmail));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens an SMS composer through the mms-sms type, with the required "body" value put in the
     * sms_body extra and no recipient set.
     */
    void gamMessS(Activity activity, String data) {
        Log.i(TAG, "gamMessS:" + data);
        try {
            JSONObject json = new JSONObject(data);
            String smsBody = json.getString("body");
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("sms_body", smsBody);
            activity.startActivity(sendIntent);
        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a plain-text send intent with the required "subject" and "body" values; the body is
     * passed through Html.fromHtml, so HTML markup becomes styled text. The chooser lets the user
     * pick a mail client.
     */
    void gamMailS(Activity activity, String data) {
        Log.i(TAG, "gamMailS:" + data);
        try {
            JSONObject json = new JSONObject(data);
            String subject = json.getString("subject");
            String body = json.getString("body");
            Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, "");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            activity.startActivity(Intent.createChooser(intent, "Choose an email client from..."));
        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * {
     * "command": "CMD_DASHBOARD",
     * "action": "gamIvite",
     * "data": {
     * "callbackUrl": "..."
     * }
     * }
     */
    void gamIvite(Activity activity, String data) {
        // Reads the optional callbackUrl, applinkurl and previewimageurl values and starts a
        // FacebookManager invite. On success, a non-empty callbackUrl is posted to exactly as
        // given, without the domain prefix used in libraryOpenFBFanpage, and once that post
        // succeeds a "reload" broadcast goes out. Cancel does nothing and a post failure is
        // ignored.
        Log.i(TAG, "gamIvite:" + data);
        try {
            JSONObject json = new JSONObject(data);
            String callbackUrl = null;
            if (json.has("callbackUrl"))
                callbackUrl = json.getString("callbackUrl");
            // Copied into a final local so the anonymous callbacks can capture it.
            final String url = callbackUrl;
            FacebookManager.InviteContent inviteContent = new FacebookManager.InviteContent();
            if (json.has("applinkurl"))
                inviteContent.setApplinkUrl(json.getString("applinkurl"));
            if (json.has("previewimageurl"))
                inviteContent.setPreviewImageUrl(json.getString("previewimageurl"));
            FacebookManager.getInstance().invite(activity, inviteContent, new FacebookManager.InviteCallback() {
                @Override
                public void onSuccess(Bundle result) {
                    if (!TextUtils.isEmpty(url)) {
                        PostTask postTask = new PostTask(activity, url, null, false, new PostTask.Callback() {
                            @Override
                            public void onSuccess(String content) {
                                Intent intent = new Intent(Constants.INTENT_FILTER);
                                intent.putExtra("category", "reload");
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            }

                            @Override
                            public void onFailure(Throwable e) {

                            }
                        });
                        postTask.execute();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancel() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * {
     * "command": "CMD_DASHBOARD",
     * "action": "libraryAppShare",
     * "data": {
     * "url": "", // Optional
     * "content_title": "", // Optional
     * "content": "", // Optional
     * "isSocial": true // Optional
     * }
     * }
     */
    void libraryAppShare(Activity activity, String data) {
        // Besides the documented fields, an optional callbackUrl is read as well. After a
        // successful share it is posted to as given; the "reload" broadcast is sent only when
        // isSocial is false or missing. A cancelled share shows a short "Cancel" toast.
        Log.i(TAG, "libraryAppShare:" + data);
        try {
            JSONObject json = new JSONObject(data);
            String callbackUrl = null;
            if (json.has("callbackUrl"))
                callbackUrl = json.getString("callbackUrl");
            final String url = callbackUrl;

            boolean isSocial = false;
            if (json.has("isSocial"))
                isSocial = json.getBoolean("isSocial");
            // Defaults to false, so a request without isSocial triggers the reload after the
            // callback post succeeds.
            final boolean hasSocial = isSocial;

            FacebookManager.ShareContent shareContent = new FacebookManager.ShareContent();
            if (json.has("url"))
                shareContent.setContentUrl(json.getString("url"));
            if (json.has("content_title"))
                shareContent.setContentTitle(json.getString("content_title"));
            if (json.has("content"))
                shareContent.setContentDescription(json.getString("content"));

            FacebookManager.getInstance().shareLink(activity, shareContent, new FacebookManager.ShareCallback() {
                @Override
                public void onSuccess(String postId) {
                    if (!TextUtils.isEmpty(url)) {
                        PostTask postTask = new PostTask(activity, url, null, false, new PostTask.Callback() {
                            @Override
                            public void onSuccess(String content) {
                                if (hasSocial == false) {
                                    Intent intent = new Intent(Constants.INTENT_FILTER);
                                    intent.putExtra("category", "reload");
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                }
                            }

                            @Override
                            public void onFailure(Throwable e) {

                            }
                        });
                        postTask.execute();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancel() {
                    Toast.makeText(activity, "Cancel", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * {
     * "command": "CMD_DASHBOARD",
     * "action": "gamBrowOp",
     * "data": {
     * "url": "..."
     * }
     * }
     */
    public void gamBrowOp(Activity activity, String data) {
        Log.i(TAG, "gamBrowOp:" + data);
        try {
            JSONObject json = new JSONObject(data);
            String url = json.getString("url");

            if (url.contains("http://") || url.contains("https://")) {
                gamBrowOp(activity, Uri.parse(url));

            } else {
                url = "https://" + url;

                gamBrowOp(activity, Uri.parse(url));

            }

        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Opens the URI with ACTION_VIEW. Failure to start an activity, for example when no app can
     * handle the URI, shows the error toast. The Facebook handlers also use it as their web
     * fallback.
     */
    private void gamBrowOp(Activity activity, Uri uri) {
        Log.i(TAG, "gamBrowOp:" + uri);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    public void libraryOpenFBFanpage(Activity activity, String data) {
        Log.i(TAG, "\b\bgamFpOp:" + data);
        try {
            JSONObject json = new JSONObject(data);
            String pageid = json.getString("pageid");
            String callbackUrl = null;
            if (json.has("callbackUrl"))
                callbackUrl = json.getString("callbackUrl");
            final String url = callbackUrl;
            boolean isSocial = false;
            if (json.has("isSocial"))
                isSocial = json.getBoolean("isSocial");
            final boolean hasSocial = isSocial;
            try {
                // Throws when the Facebook app is not installed
                activity.getPackageManager().getPackageInfo(
                        "com.facebook.katana", 0);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageid));
                activity.startActivity(intent);
            } catch (Exception e) {
                gamBrowOp(activity, Uri.parse("https://m.facebook.com/profile.php?id=" + pageid));
            }
            if (!TextUtils.isEmpty(url)) {
                // A callbackUrl for which Utils.hasDomain reports false is treated as relative;
                // for example "/path" becomes Constants.BASE_URL_DOMAIN followed by "/path".
                String urlTaskPost = Utils.hasDomain(url) ? url : Constants.BASE_URL_DOMAIN + url;
                PostTask postTask = new PostTask(activity, urlTaskPost, null, false, new PostTask.Callback() {
                    @Override
                    public void onSuccess(String content) {
                        if (hasSocial == false) {
                            Intent intent = new Intent(Constants.INTENT_FILTER);
                            intent.putExtra("category", "reload");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {

                    }
                });
                postTask.execute();
            }
        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    public void libraryOpenFBGroup(Activity activity, String data) {
        Log.i(TAG, "gamGrOp:" + data);
        try {
            JSONObject json = new JSONObject(data);
            String groupId = json.getString("groupid");

            try {
                // Throws when the Facebook app is not installed
                activity.getPackageManager().getPackageInfo(
                        "com.facebook.katana", 0);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/" + groupId));
                activity.startActivity(intent);
            } catch (Exception e) {
                gamBrowOp(activity, Uri.parse("https://facebook.com/groups/" + groupId));
            }
        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requires "url" and broadcasts it with category "dashboard". The "urls" extra is text shaped
     * like an array with single quotes, built by concatenation: for "a/b" it is
     * "[{'action':'a/b'}]". The application context is used for the local broadcast manager.
     */
    public void gamModalOp(Activity activity, String data) {
        Log.i(TAG, "gamModalOp:" + data);
        try {
            JSONObject json = new JSONObject(data);
            String urlString = json.getString("url");
            Intent intent = new Intent(Constants.INTENT_FILTER);
            intent.putExtra("category", "dashboard");
            intent.putExtra("urls", "[{'action':'" + urlString + "'}]");
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_DIAL only fills the number into the dialer; the user still has to place the call.
     */
    void gamPhone(Activity activity, String data) {
        Log.i(TAG, "gamPhone:" + data);
        try {
            JSONObject json = new JSONObject(data);
            String number = json.getString("number");
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + number));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the text from a nested "data" key, trims it and puts it on the clipboard. Before
     * Honeycomb the android.text ClipboardManager's setText is used; later versions set a
     * plain-text ClipData. Both paths end with the "copied" toast.
     */
    void gamCtc(Activity activity, String data) {
        try {
            JSONObject json = new JSONObject(data);

            String content = json.getString("data");
            content = content.trim();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(content);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("clipboard", content);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(activity, Res.string(activity, R.string.copied), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pending issue photos, keyed by the "img" keys from handleResult and holding downsampled
     * bitmaps. It is null until the first pick and again after gamIssErr uploads.
     */
    private HashMap<String, Bitmap> issuePhotos;

    /**
     * "id" is read as a string and parsed with Long.parseLong, so non-numeric text goes to the
     * error toast. An id of 0 uploads nothing and keeps the photos. Any other id starts one upload
     * per photo to URL_UPLOAD_ISSUE_IMAGE with "?id=" and the id added, for example "?id=42", and
     * then clears the map without waiting for the uploads.
     */
    public void gamIssErr(Activity activity, MobileWebFragment webFragment, String data) {
        Log.i(TAG, "gamIssErr:" + data);

        try {
            JSONObject json = new JSONObject(data);
            long id = Long.parseLong(json.getString("id"));
            if (id != 0) {
                if (issuePhotos != null) {
                    for (Map.Entry<String, Bitmap> entry : issuePhotos.entrySet()) {
                        String key = entry.getKey();
                        Bitmap value = entry.getValue();
                        String url = Constants.URL_UPLOAD_ISSUE_IMAGE + "?id=" + id;
                        UploadBitmapTask uploadImageTask = new UploadBitmapTask(url, value);
                        uploadImageTask.execute();
                    }
                }
                // Resetting to null means the next picked photo starts a new map, and
                // selectImage's limit counts from zero again.
                issuePhotos = null;
            }


        } catch (Exception e) {
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when no photos are stored. Otherwise it removes the entry whose key matches
     * "index", and a key that is missing or unknown leaves the map unchanged.
     */
    public void gamImgDel(Activity activity, MobileWebFragment webFragment, String data) {
        Log.i(TAG, "gamImgDel:" + data);
        if (issuePhotos == null)
            return;

        if (issuePhotos.isEmpty())
            return;


        try {
            JSONObject jObj = new JSONObject(data);
            String key = jObj.optString("index");
            if (issuePhotos.containsKey(key)) {
                issuePhotos.remove(key);
            }

            Log.d(TAG, "issue photo size:" + issuePhotos.size());
        } catch (Exception exp) {
            exp.printStackTrace();
            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Empties the map but keeps the same instance, unlike gamIssErr, which sets it to null.
     */
    public void clearImageData(Activity activity) {
        Log.d(TAG, "clearImageData");

        if (issuePhotos == null)
            return;

        if (issuePhotos.isEmpty())
            return;

        issuePhotos.clear();
    }

    /**
     * The photo limit is checked before anything else. With two stored photos a third can still be
     * picked, but with three the dialog is shown and no picker opens. The dialog can't be
     * cancelled, so it closes only through its Ok button. Exceptions are printed only, with no
     * toast.
     */
    public void selectImage(Activity activity, MobileWebFragment webFragment, String data) {
        try {
            Log.d(TAG, "selectImage: " + data);

            if (issuePhotos != null && issuePhotos.size() > 2) {
                AlertDialog.Builder dBuilder = new AlertDialog.Builder(activity);
                dBuilder.setMessage(activity.getString(R.string.alert_image_validate));
                dBuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog dialog = dBuilder.create();
                dialog.setCancelable(false);
                dialog.show();
                return;
            }

            // Stored before the picker starts, so handleResult can send the result to this
            // fragment.
            this.webFragment = webFragment;

            // When the read permission is missing, it is requested through Library.currentActivity
            // and the picker does not open in this call; it opens only on a later selectImage call
            // made after the permission has been granted.
            boolean hasReadPermission = PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (!hasReadPermission) {
                PermissionUtils.requestPermission(Library.currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (hasReadPermission) {
                Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                choosePhotoIntent.setType("image/*");
                // The chooser result comes back through handleResult under this request code.
                activity.startActivityForResult(Intent.createChooser(choosePhotoIntent, "Choose photo"), Constants.REQUEST_CODE_PICKER);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Looks up the image's file path in the MediaStore DATA column through a managed query on
     * Library.currentActivity. It reads only the dimensions first, picks a power-of-two sample
     * size, then decodes. Any failure returns a 100 by 100 white bitmap instead of null, so
     * handleResult always has an image to encode.
     */
    private Bitmap getCompressedBitmapFromUri(Uri imageUri) {
        Bitmap bitmap;
        try {
            String[] filePath = {MediaStore.Images.Media.DATA};
            Cursor c = Library.currentActivity.managedQuery(imageUri, filePath, null, null, null);
            int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            c.moveToFirst();
            String imagePath = c.getString(columnIndex);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            opts.inSampleSize = 6;
            BitmapFactory.decodeFile(imagePath, opts);

            int samplesize = 1;

            // Doubles the sample size while half the sampled size is still at least 75 on both
            // sides. For a 1200 by 800 image: 600 by 400 passes, giving 2; 300 by 200, giving 4;
            // 150 by 100, giving 8; 75 by 50 fails on height, so 8 is kept and the decode is about
            // 150 by 100.
            while ((opts.outWidth / samplesize / 2 >= 75) && (opts.outHeight / samplesize / 2 >= 75)) {
                samplesize *= 2;
            }
            // Fresh options turn off bounds-only mode, so this decode returns real pixels at the
            // chosen sample size.
            opts = new BitmapFactory.Options();
            //Now, do it all over again with the correct samplesize
            opts.inSampleSize = samplesize;
            bitmap = BitmapFactory.decodeFile(imagePath, opts);
            // decodeFile returns null for a path it can't decode; throwing sends that case to the
            // white placeholder.
            if (bitmap == null) {
                throw new FileNotFoundException(imagePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
        }
        return bitmap;
    }

    /**
     * Sends a Facebook game request with a fixed title and message. On success, every recipient id
     * is followed by a comma, so ["11","22"] becomes "11,22,". That string and the user's account
     * id are posted to callbackUrl. Errors and cancel are only logged, and an outer exception is
     * printed without a toast.
     */
    public void gamChuu(Activity activity, String params) {
        try {

            JSONObject json = new JSONObject(params);
            String callbackUrl = null;
            if (json.has("callbackUrl"))
                callbackUrl = json.getString("callbackUrl");

            FacebookManager.InviteGameContent mInviteGameContent = new FacebookManager.InviteGameContent();

            mInviteGameContent.setTitle("Invite friend play game");
            mInviteGameContent.setMessage("Play game with me");

            final String url = callbackUrl;
            FacebookManager.getInstance().inviteGameRequest(activity, mInviteGameContent, new FacebookManager.InviteGameCallback() {

                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    Log.i(TAG, "invite onSuccess");

                    List<String> fbids = result.getRequestRecipients();
                    HashMap<String, String> data = new HashMap<>();

                    String friendFbids = "";
                    for (int i = 0; i < fbids.size(); i++) {
                        String fbid = fbids.get(i);
                        friendFbids += fbid + ',';

                    }
                    Log.d("STR", "str:" + friendFbids);

                    String accountId = GameConfigManager.getInstance().getUserInfo().getUser().getAccountId();
                    data.put("account_id", accountId);
                    data.put("fbid_friends", friendFbids);

                    PostTask postTask = new PostTask(activity, url, data, true, true, accountId, new PostTask.Callback() {
                        @Override
                        public void onSuccess(String content) {

                        }

                        @Override
                        public void onFailure(Throwable e) {

                        }
                    });
                    postTask.execute();


                }

                @Override
                public void onError(Throwable t) {
                    Log.i(TAG, "invite onError");
                }

                @Override
                public void onCancel() {
                    Log.i(TAG, "invite onCancel");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "value" is itself a JSON string that is parsed a second time to get "name"; for example
     * {"label":"x","value":"{\"name\":\"y\"}"} tracks label "x" with name "y" through
     * LibraryAppsFlyerUtil. A missing field or bad JSON is printed only, so nothing is tracked and
     * no toast is shown.
     */
    public void trackingFromWeb(Activity activity, String data) {
        try {
            Log.d(TAG, "label : params - " + data);

            JSONObject jObj = new JSONObject(data);
            String label = jObj.getString("label");
            String param = jObj.getString("value");
            JSONObject valueJson = new JSONObject(param);
            String name = valueJson.getString("name");

            Log.d(TAG, "label :" + label + " , name : " + name);
            LibraryAppsFlyerUtil.getInstance().trackPayment_RegisterClick(activity,label, name);
        } catch (Exception exp) {
            exp.printStackTrace();

        }

    }
}
