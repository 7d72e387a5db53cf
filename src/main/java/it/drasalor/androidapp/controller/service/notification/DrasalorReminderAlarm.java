package it.drasalor.androidapp.controller.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.drasalor.androidapp.view.activity.JoinCallActivity;

// This class is intended to be a listener to the alarm set for an drasalor
// It opens the join screen when the drasalor is about to begin
public class DrasalorReminderAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        // NEW_TASK is needed because a receiver context has no activity task. A missing drasalorId
        // extra becomes 0.
        Intent intent = new Intent(context, JoinCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt("drasalorId", receivedIntent.getIntExtra("drasalorId",0));
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
