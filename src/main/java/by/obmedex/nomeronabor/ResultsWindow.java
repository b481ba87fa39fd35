/*
 * Shows the numbers found on a screenshot in an OverlayView added through WindowManager over the
 * whole screen. With one number a tap anywhere picks it; with several only a tap on a frame does.
 * A pick closes the window, opens the dialer with the number and runs onPick. The window goes
 * after its timeout, when the screen goes off, or on dismiss.
 */
package by.obmedex.nomeronabor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.List;

final class ResultsWindow {
    /** Run after a number is picked and the dialer is opened. */
    public Runnable onPick;

    private final Context ctx;
    private final WindowManager wm;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> dismiss("прошло время показа");
    private final BroadcastReceiver screenOff = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { dismiss("экран погас"); }
    };
    private OverlayView view;

    ResultsWindow(Context ctx) {
        this.ctx = ctx;
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    boolean isShowing() {
        return view != null;
    }

    void show(List<OverlayView.Det> dets, int w, int h, String hint, long timeoutMs, long trigger) {
        dismiss("новые номера");
        OverlayView v = new OverlayView(ctx, dets, w, h, hint);
        v.setOnTouchListener((x, e) -> {
            if (e.getAction() != MotionEvent.ACTION_UP) return true;
            OverlayView.Det d = dets.size() == 1 ? dets.get(0) : v.at(e.getX(), e.getY());
            if (d != null) pick(d);
            return true;
        });
        wm.addView(v, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT));
        view = v;
        ctx.registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        handler.postDelayed(timeout, timeoutMs);
        Log.i("ResultsWindow", "shown " + (System.currentTimeMillis() - trigger)
                + " ms after the gallery change");
    }

    private void pick(OverlayView.Det d) {
        dismiss("выбран номер");
        ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + d.number))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (onPick != null) onPick.run();
    }

    void dismiss(String reason) {
        if (view == null) return;
        wm.removeView(view);
        view = null;
        ctx.unregisterReceiver(screenOff);
        handler.removeCallbacks(timeout);
        Log.i("ResultsWindow", "closed: " + reason);
    }
}
