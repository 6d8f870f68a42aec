/*
 * Handles the push intents that GcmBroadcastReceiver hands over, on the IntentService worker
 * thread. An intent carrying a message becomes a notification that opens MainActivity. Every
 * intent, shown or not, is then marked complete with the receiver.
 */
package com.cynenix.campioniomaggio;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Riceve da GcmBroadcastReceiver ogni broadcast GCM e mostra una notifica per i messaggi
 */
public class GcmIntentService extends IntentService {

    /**
     * The id is fixed, so each new message replaces the previous notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        String message = intent.getStringExtra("message");
        // le registrazioni arrivano qui senza messaggio: solo i messaggi hanno una notifica
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) && message != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means one pending intent is reused by every
            // notification.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
        // Runs on every path, registrations and message-less intents included, so no intent from
        // the receiver is left uncompleted.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
