/*
 * Builds and posts push notifications from fields set through chained setters on one shared
 * instance that holds the application context. showNotification builds and posts at once;
 * showNotificationWithImage builds on the calling thread, then fetches the picture and posts from
 * a worker thread. Nothing resets the setters' fields, so a value set for one notification stays
 * for the next unless set again. The notification id both tags the post and serves as the tap
 * intent's request code.
 */
package com.ixrevo.sdk.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;

import java.util.HashSet;
import java.util.Set;

/**
 * Posts the SDK's push notifications. Tapping one opens the main class with the extra "link",
 * which Library.init reads as a deep link.
 */
public class NotificationUtils {
    private static final String TAG = NotificationUtils.class.getSimpleName();
    private static final String CHANNEL_ID = "ixrevo_sdk_notifications";
    private static final String EXTRA_LINK = "link";

    /**
     * Created with the first context passed in; later contexts are ignored, and only the
     * application context is kept either way.
     */
    private static NotificationUtils INSTANCE;

    private Context context;
    private Class mainClass;
    private String message;
    private String title;
    private String imageUrl;
    private String link;
    private String id;
    private int iconSmall;

    private NotificationUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NotificationUtils getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new NotificationUtils(context);
        }
        return INSTANCE;
    }

    /**
     * Keeps the id of a notification the user has not read yet.
     */
    public static void addNtf(Context context, int id) {
        try {
            // A repeated id is not added twice, because the ids are kept as a set of decimal
            // strings.
            Set<String> ids = Preference.getStringSet(context, Constants.SHARED_PREF_NOTIFICATIONS, new HashSet<String>());
            ids.add(String.valueOf(id));
            Preference.save(context, Constants.SHARED_PREF_NOTIFICATIONS, ids);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null opens the activity saved under "shared_pref_main_activity".
     */
    public NotificationUtils setMainClass(Class mainClass) {
        this.mainClass = mainClass;
        return this;
    }

    public NotificationUtils setMessage(String message) {
        this.message = message;
        return this;
    }

    public NotificationUtils setTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationUtils setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public NotificationUtils setLink(String link) {
        this.link = link;
        return this;
    }

    public NotificationUtils setId(String id) {
        this.id = id;
        return this;
    }

    public NotificationUtils setIconSmall(int iconSmall) {
        this.iconSmall = iconSmall;
        return this;
    }

    public void showNotification() {
        postNotification(buildNotification(), getNotificationId());
    }

    /**
     * The picture is fetched through Glide (whose cache the push service has started filling) on
     * a worker thread; without it the notification is posted as text.
     */
    public void showNotificationWithImage() {
        final Notification.Builder builder = buildNotification();
        final String url = imageUrl;
        final int notificationId = getNotificationId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Glide's submit().get() blocks and refuses to run on the main thread, hence
                    // the worker thread.
                    Bitmap bitmap = Glide.with(context).asBitmap().load(url).submit().get();
                    builder.setStyle(new Notification.BigPictureStyle()
                            .bigPicture(bitmap)
                            .setSummaryText(message));
                    builder.setLargeIcon(bitmap);
                } catch (Exception e) {
                    Log.e(TAG, "showNotificationWithImage: " + e.getMessage());
                }
                postNotification(builder, notificationId);
            }
        }).start();
    }

    private void postNotification(Notification.Builder builder, int notificationId) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id already shown replaces that notification rather than adding
            // another.
            manager.notify(notificationId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Notification.Builder buildNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once; later calls find it and reuse it, so the name and
            // importance set here hold from the first notification on.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()),
                        NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // A null or empty title falls back to the app's label.
        String contentTitle = TextUtils.isEmpty(title)
                ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : title;
        // BigTextStyle lets a long message expand; showNotificationWithImage replaces it with a
        // picture style when the image loads.
        builder.setSmallIcon(iconSmall)
                .setContentTitle(contentTitle)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        PendingIntent pendingIntent = buildContentIntent();
        // Without an intent the notification is still posted, only with no action on tap.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        return builder;
    }

    private PendingIntent buildContentIntent() {
        try {
            // The target is the class set through setMainClass, then the class name saved in
            // preferences, then the app's launch intent. An unknown saved class name throws, and
            // the result is null.
            Class target = mainClass;
            if (target == null) {
                String className = Preference.getString(context, Constants.SHARED_PREF_MAIN_ACTIVITY);
                if (!TextUtils.isEmpty(className)) {
                    target = Class.forName(className);
                }
            }
            Intent intent;
            if (target != null) {
                intent = new Intent(context, target);
            } else {
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            }
            if (intent == null) {
                return null;
            }
            // NEW_TASK is needed to start an activity from the application context. CLEAR_TOP
            // reuses an instance of the target already in the task, closing the screens above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (link != null) {
                intent.putExtra(EXTRA_LINK, link);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android 12 and later require each PendingIntent to declare its mutability.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The request code is the notification id, so notifications with different ids keep
            // separate intents. FLAG_UPDATE_CURRENT makes a repeated id update the earlier
            // intent's link extra.
            return PendingIntent.getActivity(context, getNotificationId(), intent, flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A numeric id is used as it is; any other text by its hash.
     */
    private int getNotificationId() {
        // No id gives 0, so each such notification replaces the previous one.
        if (id == null) {
            return 0;
        }
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            // For example "42" gives 42, while "abc" gives its String hash 96354; different texts
            // can share a hash.
            return id.hashCode();
        }
    }
}
