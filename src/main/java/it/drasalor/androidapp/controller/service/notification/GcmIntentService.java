/*
 * Runs on the IntentService worker thread for each delivered push intent. Only regular messages
 * with extras are passed on, as five string extras, to sendNotification. That method forwards
 * complete messages to NotificationService.handleNotification.
 */
package it.drasalor.androidapp.controller.service.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    static final String TAG = "GCM";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "received message from backend");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            // Send-error and deleted types, and any other message type, leave these branches
            // without doing anything.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.d(TAG, "Received: " + extras.toString());
                sendNotification(extras.getString("type"), extras.getString("title"), extras.getString("message"), extras.getString("userSource"), extras.getString("infoJSON"));
            }
        }
        // Reached on every path, empty extras included, so every intent handed over by
        // GcmBroadcastReceiver is marked complete here.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String type, String title, String msg, String userSource, String infoJSON){
        Log.d(TAG, "received notification with title:" + title + " message " + msg + "from user" + userSource);
        // A message missing its title, message or sender is dropped without a notification. A
        // non-numeric userSource makes parseInt throw NumberFormatException, which this method
        // does not catch.
        if(title != null && msg != null && userSource != null) {
            int userSourceInt = Integer.parseInt(userSource);
            NotificationService.handleNotification(getApplicationContext(), type, title, msg, userSourceInt, infoJSON);
        }
    }
}
