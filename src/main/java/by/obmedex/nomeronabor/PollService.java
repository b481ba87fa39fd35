/*
 * Foreground service that, while the preferences "n" hold a "key", long-polls the server for
 * numbers sent from the paired computer. Each number is stored as "last" and put into the dialer:
 * at once when the overlay permission lets the app open activities from the background, else
 * through a notification «Позвонить …» whose tap opens the dialer. After an error it waits a few
 * seconds; onDestroy ends the loop.
 */
package by.obmedex.nomeronabor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import org.json.JSONObject;

public class PollService extends Service {
    /** The poll thread; a start while it runs keeps it, onDestroy clears it to end the loop. */
    private volatile Thread loop;

    static void start(Context ctx) {
        Intent i = new Intent(ctx, PollService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(7, builder("poll", "Связь с компьютером", NotificationManager.IMPORTANCE_MIN)
                .setContentTitle("Набор номера: связь с компьютером")
                .setContentIntent(PendingIntent.getActivity(this, 7,
                        new Intent(this, SettingsActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .build());
        if (loop == null || !loop.isAlive()) {
            loop = new Thread(this::poll);
            loop.start();
        }
        return START_STICKY;
    }

    private Notification.Builder builder(String channel, String name, int importance) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channel) == null) {
            nm.createNotificationChannel(new NotificationChannel(channel, name, importance));
        }
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this)).setSmallIcon(android.R.drawable.sym_action_call);
    }

    private void poll() {
        SharedPreferences sp = getSharedPreferences("n", MODE_PRIVATE);
        while (loop == Thread.currentThread()) {
            String key = sp.getString("key", "");
            if (key.isEmpty()) break;
            try {
                // The server holds the request for up to about 25 s while no number is queued.
                JSONObject r = Api.call("poll", "key=" + Api.enc(key), "", 40000);
                if (!r.optBoolean("ok")) throw new IllegalStateException(r.optString("error"));
                String number = r.optString("number");
                if (!number.isEmpty() && loop == Thread.currentThread()) dial(sp, number);
            } catch (Exception e) {
                try { Thread.sleep(3000); } catch (InterruptedException stop) { break; }
            }
        }
    }

    private void dial(SharedPreferences sp, String number) {
        sp.edit().putString("last", number).apply();
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Settings.canDrawOverlays(this)) {
            startActivity(dial);
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(8, builder("numbers", "Номера с компьютера", NotificationManager.IMPORTANCE_HIGH)
                .setContentTitle("Позвонить " + number)
                .setContentIntent(PendingIntent.getActivity(this, 8, dial,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onDestroy() {
        Thread t = loop;
        loop = null;
        if (t != null) t.interrupt();
        super.onDestroy();
    }
}
