/*
 * Keeps a repeating timer that broadcasts the two heartbeat intents every three minutes, with the
 * first send right away. Each start command schedules the broadcasts, and destroying the service
 * cancels the timer along with every task on it.
 */
package it.drasalor.androidapp.controller.service.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class GCMHeartbeatUpdateService extends Service {
    Timer timer = new Timer();
    private final int TIME_INTERVAL = 3*60*1000;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setHeartbeat();
        return super.onStartCommand(intent, flags, startId);
    }

    private void setHeartbeat() {
        // Each onStartCommand adds another fixed-rate task to the same timer. If the service is
        // started twice, each broadcast goes out twice per interval until onDestroy.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
            }
        }, 0, TIME_INTERVAL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
