/*
 * Stand-in for Google Cloud Messaging (play-services-gcm, not served by any registry). Like the
 * service, register() hands the app its registration id by the REGISTRATION broadcast and returns
 * it; no server is reached.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        // Built from the package and the first sender only, so other senders are ignored; the real
        // service gets the id from its server.
        String regId = context.getPackageName() + ":" + senderIds[0];
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("registration_id", regId);
        context.sendBroadcast(intent);
        return regId;
    }
}
