/*
 * Runs as a foreground service that watches the MediaStore image collection, picks out newly added
 * screenshots by file name or folder, runs ML Kit text recognition on them and shows the
 * detections in a ResultsWindow overlay. Static helpers read the "shots" preference and the
 * permissions, and start or stop the service. onStartCommand sets up the observer once per run,
 * guarded by the static running flag. Each gallery change resets state and schedules checkNew on
 * the main handler. checkNew compares MediaStore ids against lastId, retries decoding, and passes
 * the bitmap to the recognizer. When the window runs its onPick callback, ShotCleaner deletes the
 * screenshot on a background thread while gallery changes are ignored for three seconds.
 */
package by.obmedex.nomeronabor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class ScreenshotService extends Service {
    /**
     * Set in onStartCommand and cleared in onDestroy. ensure reads it so a running service is not
     * started again, and onStartCommand uses it to register the observer only once per service
     * lifetime, even though startForeground runs on every start command.
     */
    static volatile boolean running;

    private ContentObserver observer;
    private TextRecognizer recognizer;
    private ResultsWindow resultsWindow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Highest MediaStore _id already examined; checkNew treats only rows with larger ids as new.
     * It starts at the newest id found at startup, so images that already exist are not processed.
     */
    private long lastId = -1;
    /**
     * Decode retries for the current change. It is reset on every gallery change and checked
     * against 8 in checkNew.
     */
    private int attempts;
    /**
     * Time of the gallery change that led to the current check, handed to ResultsWindow.show.
     */
    private volatile long trigger;
    private boolean skipOcr; // окно было открыто при изменении галереи — следующий скрин не распознаём

    static boolean enabled(Context ctx) {
        return ctx.getSharedPreferences("n", MODE_PRIVATE).getBoolean("shots", false);
    }

    static void setEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences("n", MODE_PRIVATE).edit().putBoolean("shots", on).apply();
    }

    static boolean hasMediaPermission(Context ctx) {
        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        return ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts only when the preference is on, the service is not already running, and both
     * media-read and overlay permissions are granted. Any exception from starting is swallowed, so
     * callers never fail here.
     */
    static void ensure(Context ctx) {
        if (enabled(ctx) && !running && hasMediaPermission(ctx)
                && Settings.canDrawOverlays(ctx)) {
            try {
                start(ctx);
            } catch (Exception e) {
            }
        }
    }

    static void start(Context ctx) {
        Intent i = new Intent(ctx, ScreenshotService.class);
        // From API 26 the service is started as a foreground service, which is why onStartCommand
        // calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, ScreenshotService.class));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once. IMPORTANCE_MIN gives the persistent notification the
        // lowest importance level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel("shots") == null) {
            nm.createNotificationChannel(new NotificationChannel("shots",
                    "Номера на скриншотах", NotificationManager.IMPORTANCE_MIN));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "shots")
                : new Notification.Builder(this);
        PendingIntent pi = PendingIntent.getActivity(this, 6,
                new Intent(this, SettingsActivity.class), PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("Набор номера: номера на скриншотах включены")
                .setContentText("Нажмите, чтобы открыть настройки")
                .setContentIntent(pi);
        // This is called on every start command, before the running check, so the foreground
        // requirement is met even when the observer already exists.
        startForeground(5, b.build());

        if (!running) {
            running = true;
            lastId = newestId();
            resultsWindow = new ResultsWindow(this);
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            observer = new ContentObserver(handler) {
                @Override public void onChange(boolean selfChange) {
                    // Within the window set after deleting a processed screenshot, changes are
                    // dropped entirely, so the deletion neither dismisses the window nor triggers
                    // a check.
                    if (System.currentTimeMillis() < ignoreUntil) return;
                    // A burst of notifications collapses into one check 250 ms after the last one,
                    // with the retry counter reset.
                    handler.removeCallbacks(checkRunnable);
                    attempts = 0;
                    trigger = System.currentTimeMillis();
                    // If results were on screen, the change that dismisses them uses up the next
                    // found screenshot, which is then not recognised.
                    if (resultsWindow.isShowing()) skipOcr = true;
                    resultsWindow.dismiss("новое изменение в галерее");
                    handler.postDelayed(checkRunnable, 250);
                }
            };
            // true also delivers changes to individual image URIs under the collection.
            getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        }
        return START_STICKY;
    }

    private final Runnable checkRunnable = this::checkNew;

    // до этого момента изменения галереи не отслеживаются (после удаления обработанного скрина)
    private volatile long ignoreUntil;

    /**
     * Returns rows newest first by _id. From API 26, sort and limit are passed as Bundle query
     * args. Older versions only sort, so callers stop reading on their own.
     */
    private Cursor query(String[] cols, int limit) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bundle args = new Bundle();
            args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                    new String[]{MediaStore.MediaColumns._ID});
            args.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                    ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            args.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
            return getContentResolver().query(uri, cols, args, null);
        }
        return getContentResolver().query(uri, cols, null, null,
                MediaStore.MediaColumns._ID + " DESC");
    }

    private long newestId() {
        try (Cursor c = query(new String[]{MediaStore.MediaColumns._ID}, 1)) {
            if (c != null && c.moveToFirst()) return c.getLong(0);
        } catch (Exception ignored) {}
        // Returns 0 for an empty gallery or any failure, so the first check then treats the newest
        // rows as unseen.
        return 0;
    }

    private void checkNew() {
        long newest = lastId;
        long shot = -1;
        // Column 2 is RELATIVE_PATH from API 29 and the full DATA path before that. Either way it
        // is only searched as text.
        String[] cols = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH}
                : new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA};
        // шесть самых новых записей по убыванию _id
        try (Cursor c = query(cols, 6)) {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                // Because rows descend, the first already-seen id ends the scan.
                if (id <= lastId) break; // по убыванию: дальше только уже просмотренные
                newest = Math.max(newest, id);
                // только стандартные скриншоты экрана, а не любые фото из галереи
                String name = c.getString(1) == null ? "" : c.getString(1);
                String path = c.getString(2) == null ? "" : c.getString(2);
                String hay = (name + " " + path).toLowerCase(Locale.ROOT);
                // shot keeps the newest match. Example: with lastId 103, rows 105 "IMG_1.jpg" and
                // 104 "Screenshot_1.png" give newest=105 and shot=104.
                if (shot < 0 && (hay.contains("screenshot")
                        || hay.contains("скриншот")
                        || hay.contains("снимок экрана")
                        || hay.contains("screen_shot")
                        || hay.contains("screen shot"))) shot = id;
            }
        } catch (Exception ignored) { return; }
        // With no screenshot among the new rows, they are all marked seen so they are not
        // rescanned.
        if (shot < 0) { lastId = newest; return; }

        Bitmap bmp = decode(shot);
        // A null decode is retried 300 ms later for at most 7 more checks. lastId stays unchanged
        // meanwhile, so the same rows are rescanned. After the last try they stay unseen until the
        // next change.
        if (bmp == null) {
            if (++attempts < 8) handler.postDelayed(checkRunnable, 300);
            return;
        }
        lastId = newest;
        // lastId is advanced before skipping, so the skipped screenshot is not picked up again.
        if (skipOcr) { skipOcr = false; bmp.recycle(); return; }
        final long shotId = shot;
        // Recognition is asynchronous. The bitmap is recycled once the task completes, whether it
        // succeeds or fails, and the success path reads only its width and height.
        recognizer.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener(text -> {
                    List<OverlayView.Det> dets = Ocr.detect(text, 1f, 0, 0);
                    // Overlay permission is rechecked because it can be revoked while the service
                    // runs.
                    if (!dets.isEmpty() && Settings.canDrawOverlays(this)) {
                        resultsWindow.onPick = () -> {
                            new Thread(() -> {
                                // The ignore window is set before deleting, so the MediaStore
                                // change caused by the deletion is dropped by the observer.
                                ignoreUntil = System.currentTimeMillis() + 3000;
                                ShotCleaner.delete(this, shotId);
                            }).start();
                        };
                        resultsWindow.show(dets, bmp.getWidth(), bmp.getHeight(),
                                dets.size() == 1
                                        ? "Номер найден. Нажмите в любом месте экрана"
                                        : "На скриншоте номеров: " + dets.size() + ". Нажмите на рамку",
                                9000L, trigger);
                    }
                })
                .addOnCompleteListener(t -> bmp.recycle());
    }

    /**
     * Returns null when the stream cannot be opened or decoded, or on any exception, which lets
     * checkNew retry.
     */
    private Bitmap decode(long id) {
        try {
            Uri u = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            try (InputStream in = getContentResolver().openInputStream(u)) {
                return in == null ? null : BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // Pending checks are removed and the observer is unregistered, so no callback touches the
        // closed recognizer.
        running = false;
        handler.removeCallbacksAndMessages(null);
        if (observer != null) getContentResolver().unregisterContentObserver(observer);
        if (resultsWindow != null) resultsWindow.dismiss("служба остановлена");
        if (recognizer != null) recognizer.close();
        super.onDestroy();
    }
}
