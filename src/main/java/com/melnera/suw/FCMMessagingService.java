/*
 * Supplies the app's launcher icon whenever the inherited messaging service asks getDrawableSmall
 * for its drawable.
 */
package com.melnera.suw;

import android.content.Context;

import com.ixrevo.sdk.notification.LibraryFirebaseMessagingService;

public class FCMMessagingService extends LibraryFirebaseMessagingService {

    @Override
    public int getDrawableSmall(final Context context) {
        return R.mipmap.ic_launcher;
    }
}
