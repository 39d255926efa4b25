/*
 * Gets the advertising id by binding to the service by action and package. It waits up to
 * TIMEOUT_SECONDS on a CountDownLatch for the binder, makes one raw Binder transaction, and reads
 * the id string from the reply. The connection callback arrives on the main thread, so
 * getAdvertisingIdInfo must run on another thread; otherwise the wait blocks that callback and
 * always times out.
 */
package com.ixrevo.adss.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service. Throws where the
 * service is absent or does not answer in time.
 */
public class AdvertisingIdClient {
    private static final String TAG = "AdvertisingIdClient";
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    private static final long TIMEOUT_SECONDS = 5;

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // Throws NameNotFoundException when Google Play services are not installed.
        context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

        // One-slot array so the anonymous callback can hand the binder back. The countDown happens
        // before await returns, which makes the write visible here.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch latch = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(GMS_PACKAGE);
        // False means nothing was bound, so this path throws before reaching the unbind in the
        // finally block.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Advertising id service not available");
        }

        try {
            // await returns false on timeout. The null check also covers a connection made with a
            // null binder.
            if (!latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS) || binder[0] == null) {
                throw new IOException("Advertising id service did not answer");
            }

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(SERVICE_INTERFACE);
                binder[0].transact(TRANSACTION_GET_ID, data, reply, 0);
                // Rethrows any error the service wrote into the reply, before the id is read.
                reply.readException();
                String id = reply.readString();
                Log.d(TAG, "advertising id: " + id);
                return new AdInfo(id);
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            try {
                context.unbindService(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final class AdInfo {
        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
