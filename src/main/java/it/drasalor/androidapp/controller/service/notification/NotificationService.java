/*
 * Turns incoming push messages into actions by their type string. Instant drasalors and
 * suggestions drive call screens directly through CallService and DrasalorService. Other cases
 * post a system notification whose id comes from the type's hash paired with the sender id, so
 * removeNotifications can find it again. Scheduled drasalors also get an AlarmManager reminder
 * that broadcasts to DrasalorReminderAlarm, keyed by drasalorId, which the drasalor_canceled path
 * removes. Unknown type strings are ignored, and JSON parse errors are printed and swallowed.
 */
package it.drasalor.androidapp.controller.service.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.GetDrasalorByIdTask;
import it.drasalor.androidapp.controller.service.CallService;
import it.drasalor.androidapp.controller.service.DrasalorService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Drasalor;
import it.drasalor.androidapp.view.activity.ChatPartnerActivity;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.activity.DrasalorPartnerActivity;
import it.drasalor.androidapp.view.util.Constants;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService {

    /**
     * Dispatches on the exact type string. The infoJSON keys read depend on the branch, and a
     * missing key throws JSONException, which is caught per branch so nothing further happens for
     * that message.
     */
    public static void handleNotification(Context context, String type, String title, String message,
                                          int userSourceId, String infoJSON){
        Log.d("Notification", "checking for type:" + type);
        if (type.equals("drasalor")){
            try {
                JSONObject infoJsonObject = new JSONObject(infoJSON);
                boolean isInstant= infoJsonObject.getBoolean("isInstant");
                int drasalorId = infoJsonObject.getInt("drasalorId");
                if (isInstant) {
                    // The call screens are only switched once the lookup finishes and calls back
                    // into SetInstantDrasalorTask, so nothing is shown synchronously here.
                    GetDrasalorByIdTask.processDrasalorById(context, drasalorId, new SetInstantDrasalorTask(context));
                } else {
                    long suggestedTimestamp = infoJsonObject.getLong("suggestedTimestamp");
                    // A suggestedTimestamp not in the future sets no alarm, but the notification
                    // below is still posted.
                    createDrasalorReminder(context, suggestedTimestamp, drasalorId);
                    handleNotification(context, title, message, userSourceId, NotificationType.NEW_DRASALOR);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Notification", "could not parse json" + infoJSON);
            }
        } else if(type.equals("suggestion")){
            try {
                JSONObject infoJsonObject = new JSONObject(infoJSON);
                boolean isInstant = infoJsonObject.getBoolean("isInstant");
                int suggestionId = infoJsonObject.getInt("suggestionId");
                int partnerId = infoJsonObject.getInt("partnerId");
                if (isInstant) {
                    // Skips launching a second incoming-call screen only when one exists and is
                    // the root of its task.
                    if(CallService.getIncomingCallActivity() != null && CallService.getIncomingCallActivity().isTaskRoot()){
                        Log.d("Notification", "the incoming call is already active. do not follow this");
                    } else {
                        Intent dialogIntent = new Intent(context, FullscreenActivity.class);
                        // NEW_TASK is required because this is called with an application context.
                        // NO_HISTORY keeps the screen off the back stack once the user leaves it.
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("incomingCall", true);
                        bundle.putInt("suggestionId", suggestionId);
                        bundle.putInt("partnerId", partnerId);
                        dialogIntent.putExtras(bundle);
                        context.startActivity(dialogIntent);
                    }
                } else {
                    handleNotification(context, title, message, userSourceId, NotificationType.NEW_SUGGESTION);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Notification", "could not parse json" + infoJSON);
            }
        } else if(type.equals("suggestion_canceled")) {
            try {
                JSONObject infoJsonObject = new JSONObject(infoJSON);
                boolean isInstant = infoJsonObject.getBoolean("isInstant");

                if(isInstant){
                    // Either call screen being open is enough; both quit calls then run regardless
                    // of which one exists.
                    if(CallService.getIncomingCallActivity() != null || CallService.getOutgoingCallActivity() != null){
                        Toast.makeText(context, "canceled call", Constants.TOAST_LENGTH).show();
                        CallService.quitOutgoingCallActivity();
                        CallService.quitIncomingCallActivity(context, true);
                    }
                } else {
                    handleNotification(context, title, message, userSourceId, NotificationType.SUGGESTION_CANCELED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(type.equals("drasalor_canceled")){
            try {
                JSONObject infoJsonObject = new JSONObject(infoJSON);
                int drasalorId = infoJsonObject.getInt("drasalorId");
                // The drasalor currently running only closes its join screen. Any other drasalor
                // loses its reminder alarm and gets a notification instead.
                if(DrasalorService.getCurrentDrasalor() != null && DrasalorService.getCurrentDrasalor().getId() == drasalorId){
                    Toast.makeText(context, "canceled call", Constants.TOAST_LENGTH).show();
                    if(CallService.getJoinCallActivity() != null){
                        CallService.quitJoinCallActivity();
                    }
                } else {
                    removeDrasalorReminder(context, drasalorId);
                    handleNotification(context, title, message, userSourceId, NotificationType.DRASALOR_CANCELED);
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        } else if(type.equals("message")) {
            Log.d("Notification", "userSourceId: " + userSourceId);
            handleNotification(context, title, message, userSourceId, NotificationType.MESSAGE);
        }
    }

    /**
     * Builds the system notification. Every type except MESSAGE opens DrasalorPartnerActivity, and
     * the extras tell that screen which partner and type the tap came from.
     */
    private static void handleNotification(Context context, String title, String message, int userSourceId, NotificationType type){
        // Builds the system notification for the non-instant cases.
        Log.d("NotificationService", "creating notification");

        Intent intent;

        switch (type){
            case NEW_DRASALOR:
                intent = new Intent(context, DrasalorPartnerActivity.class);
                break;
            case NEW_SUGGESTION:
                intent = new Intent(context, DrasalorPartnerActivity.class);
                break;
            case SUGGESTION_CANCELED:
                intent = new Intent(context, DrasalorPartnerActivity.class);
                break;
            case DRASALOR_CANCELED:
                intent = new Intent(context, DrasalorPartnerActivity.class);
                break;
            case MESSAGE:
                intent = new Intent(context, ChatPartnerActivity.class);
                break;
            default:
                intent = new Intent(context, FullscreenActivity.class);
                break;
        }

        // The id depends only on type and sender. A second notification of the same type from the
        // same partner replaces the first instead of stacking.
        int notificationId = getNotificationId(type, userSourceId);

        // Stored as the string "true", not a boolean, so the receiving screen must read it with
        // getStringExtra.
        intent.putExtra("notification", "true");
        intent.putExtra("partnerId", userSourceId);
        intent.putExtra("notificationType", type.getValue());
        intent.putExtra("notificationId", notificationId);

        Log.d("Notification", "intent: " + intent.toString());
        Log.d("Notification", "intent.extra: " + intent.getExtras().toString());
        //adds the back stack
        PendingIntent pIntent = TaskStackBuilder.create(context)
                //adds the initial intent
                .addNextIntentWithParentStack(intent)
                //get the pendingIntent, one per notification so each keeps its own extras
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification from the shade when it is tapped.
        Notification notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.mipmap.quazzellogo)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Recomputes the id the same way the notification was posted, so it cancels only the
     * notification for that type and sender. If none is showing, nothing happens.
     */
    public static void removeNotifications(Context context, NotificationType type, int userSourceId) {
        Log.d("Notification", "trying to delete notification for user with type" + type);
        int notificationId = getNotificationId(type, userSourceId);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notificationId);
    }

    /**
     * Example: NEW_DRASALOR (hash 61) from user 5 gives createNumberHash(61, 5) = 61 + 67*66/2 =
     * 2272.
     */
    public static int getNotificationId(NotificationType type, int userSourceId){
        return createNumberHash(type.getHash(), userSourceId);
    }

    /**
     * Only future times are scheduled. The Calendar round trip yields the same millisecond value
     * that is passed to set.
     */
    public static void createDrasalorReminder(Context context, Long suggestedTime, int drasalorId){
        Long now = System.currentTimeMillis();
        if(suggestedTime > now) {
            Log.d("Notification", "creating drasalor reminder for:" + suggestedTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(suggestedTime);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            PendingIntent pending = getPendingIntentForDrasalorReminder(context, drasalorId);
            // RTC_WAKEUP fires at wall-clock time and wakes the device. Since API 19, set may
            // deliver the alarm inexactly. Setting it again for the same drasalorId replaces the
            // earlier alarm.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        }
    }

    // Cantor pairing of the two numbers
    public static int createNumberHash(int a, int b){
        // Distinct (hash, id) pairs give distinct results while the arithmetic stays in int range.
        // Once a+b is above about 46340, (k+1)*k overflows and wraps, and distinct pairs can
        // produce the same id.
        int k = a+b;
        return a + (k+1)*k/2;
    }

    private static PendingIntent getPendingIntentForDrasalorReminder(Context context, int drasalorId) {
        // The extra is read back by DrasalorReminderAlarm, which turns it into the drasalorId
        // extra for JoinCallActivity.
        Intent intent =new Intent(context, DrasalorReminderAlarm.class);
        intent.putExtra("drasalorId", drasalorId);
        // drasalorId is the request code, so each drasalor has its own alarm. Creating or removing a
        // reminder for the same id targets the same PendingIntent.
        return PendingIntent.getBroadcast(context, drasalorId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void removeDrasalorReminder(Context context, int drasalorId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With FLAG_UPDATE_CURRENT, getBroadcast creates a PendingIntent when none exists, so
        // pending is not null here. Cancelling both the PendingIntent and the alarm is harmless
        // when no reminder was set.
        PendingIntent pending = getPendingIntentForDrasalorReminder(context, drasalorId);
        if(pending != null) {
            pending.cancel();
            alarmManager.cancel(pending);
        }
    }

    /**
     * Callback for the lookup of an instant drasalor. On success it closes any incoming or outgoing
     * call screen before joining the current drasalor's room.
     */
    private static class SetInstantDrasalorTask extends CustomTask {
        Context context;
        public SetInstantDrasalorTask(Context context) {
            this.context = context;
        }

        @Override
        public void execute(boolean success) {
            // A failed lookup does nothing. On success, the drasalor to join is read from
            // DrasalorService instead of being passed in, and if none is current the call screens
            // stay as they are.
            if(success) {
                Drasalor drasalor = DrasalorService.getCurrentDrasalor();
                if (drasalor != null) {
                    CallService.quitIncomingCallActivity(context, false);
                    CallService.quitOutgoingCallActivity();
                    DrasalorService.connectToDrasalorRoom(context, drasalor);
                }
            }
        }
    }

    /**
     * Each type has a value and a hash. The value travels in the notificationType intent extra and
     * is mapped back by getNotificationTypeByValue. The hash feeds getNotificationId.
     */
    public enum NotificationType {
        /**
         * The five hashes are distinct, so ids for different types from the same sender do not
         * collide while the pairing stays in range.
         */
        NEW_SUGGESTION(0, 13),
        NEW_DRASALOR(1, 61),
        SUGGESTION_CANCELED(2, 79),
        DRASALOR_CANCELED(3, 199),
        MESSAGE(4, 251);

        private final int value;
        private final int hash;
        NotificationType(int value, int hash) {
            this.hash = hash;
            this.value = value;
        }

        /**
         * Linear scan over the five constants. A value matching none of them returns null.
         */
        public static NotificationType getNotificationTypeByValue(final int value){
            NotificationType result = null;
            for (NotificationType type: NotificationType.values()){
                if(type.getValue() == value) {
                    result = type;
                    break;
                }
            }

            return result;
        }

        public int getValue() {
            return value;
        }

        public int getHash() {
            return hash;
        }
    }

}
