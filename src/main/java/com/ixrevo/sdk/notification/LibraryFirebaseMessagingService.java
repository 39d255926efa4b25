/*
 * Turns incoming Firebase data messages into in-app broadcasts and system notifications.
 * onMessageReceived reads title, message, id, url, timer and link from the data map and saves a
 * deeplink preference. It sends a local broadcast and marks unread notifications in
 * GameConfigManager, then records the id through NotificationUtils. Only when a title or message
 * is present does it build a notification, with or without an image, and vibrate briefly.
 */
package com.ixrevo.sdk.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.ixrevo.sdk.R;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.gui.MobileActivity;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.NotificationUtils;
import com.ixrevo.sdk.utils.Preference;
import com.ixrevo.sdk.utils.Res;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class LibraryFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = LibraryFirebaseMessagingService.class.getSimpleName();

    /**
     * Gives the small notification icon. It is protected so subclasses can supply a different
     * drawable.
     */
    protected int getDrawableSmall(Context context) {
        return Res.drawableResource(context, R.drawable.transparent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Context appContext = getApplicationContext();

            String title, id, imgUrl, timer, link, msg;

            Log.i(TAG, "onMessage: " + message);

            // Check if message contains data
            if (message.getData().size() <= 0) {
                return;
            }

            Map<String, String> data = message.getData();

            title = data.get("title");
            msg = data.get("message");
            id = data.get("id");
            imgUrl = data.get("url");
            timer = data.get("timer");
            link = data.get("link");

            // A message without an id falls back to 1001, so every such message shares that id.
            if (id == null) {
                id = "1001";
            }

            // A link takes priority over the image URL as the stored deeplink. Only an image-only
            // message also saves false under MobileActivity.KEY_ENABLE_TITLE.
            if (link != null) {
                Preference.save(appContext, Constants.DEEPLINK, link);
            } else if (imgUrl != null) {
                Preference.save(appContext, Constants.DEEPLINK, imgUrl);
                Preference.save(appContext, MobileActivity.KEY_ENABLE_TITLE, false);
            }

            Log.i(TAG, "id: " + id);
            Log.i(TAG, "title: " + title);
            Log.i(TAG, "message: " + msg);
            Log.i(TAG, "url: " + imgUrl);
            Log.i(TAG, "timer: " + timer);

            // Starts a download-only Glide load of the image at 512x256 and does not wait for it
            // to finish.
            if (imgUrl != null) {
                Glide.with(appContext.getApplicationContext())
                        .load(imgUrl)
                        .downloadOnly(512, 256);
            }
            Intent pushNotification = new Intent(Constants.INTENT_FILTER);
            pushNotification.putExtra("category", "gcm");
            pushNotification.putExtra("id", id);
            pushNotification.putExtra("title", title);
            // The message text goes under the extra key exactly as spelled here, so a receiver
            // must read that same key.
            pushNotification.putExtra("mesage", msg);


            // The broadcast and the unread flag happen before the empty-content check below, so
            // listeners are told even when no system notification is shown.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(pushNotification);
            GameConfigManager.getInstance().setHasUnreadNotifications(true);

            try {

                // A non-numeric id such as "abc" makes parseInt throw. That is caught here, so the
                // notification is still shown, but addNtf is skipped.
                if (!TextUtils.isEmpty(id))
                    NotificationUtils.addNtf(appContext, Integer.parseInt(id));

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // When both title and message are null or empty, processing ends here, with no
            // notification and no vibration.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(msg)) return;

            if (imgUrl != null) {
                NotificationUtils
                        .getInstance(appContext)
                        .setMainClass(null)
                        .setMessage(msg)
                        .setTitle(title)
                        .setImageUrl(imgUrl)
                        .setLink(link)
                        .setId(id)
                        .setIconSmall(getDrawableSmall(appContext))
                        .showNotificationWithImage();
            } else {
                NotificationUtils
                        .getInstance(appContext)
                        .setMainClass(null)
                        .setMessage(msg)
                        .setTitle(title)
                        .setLink(link)
                        .setId(id)
                        .setIconSmall(getDrawableSmall(appContext))
                        .showNotification();
            }
            // Vibrates for 30 ms once the notification is posted. The null check covers a missing
            // vibrator service.
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(30);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
