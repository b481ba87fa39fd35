/*
 * Full-screen view over other apps: draws a frame round each number found on a screenshot and
 * the hint at the bottom. Frames are in screenshot pixels and are scaled to the view's size from
 * the screenshot's width and height.
 */
package by.obmedex.nomeronabor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

class OverlayView extends View {
    /** A number to dial and its frame on the screenshot. */
    static class Det {
        final String number;
        final RectF frame;

        Det(String number, RectF frame) {
            this.number = number;
            this.frame = frame;
        }
    }

    final List<Det> dets;
    private final int shotW, shotH;
    private final String hint;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    OverlayView(Context ctx, List<Det> dets, int shotW, int shotH, String hint) {
        super(ctx);
        this.dets = dets;
        this.shotW = shotW;
        this.shotH = shotH;
        this.hint = hint;
        float density = ctx.getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3 * density);
        framePaint.setColor(Color.rgb(0, 200, 83));
        hintPaint.setColor(Color.WHITE);
        hintPaint.setTextSize(18 * density);
        hintPaint.setShadowLayer(4, 0, 0, Color.BLACK);
    }

    /** The frame in view pixels. */
    RectF onScreen(Det d) {
        float sx = getWidth() / (float) shotW, sy = getHeight() / (float) shotH;
        return new RectF(d.frame.left * sx, d.frame.top * sy, d.frame.right * sx, d.frame.bottom * sy);
    }

    /** The number whose frame holds the point, or null. */
    Det at(float x, float y) {
        for (Det d : dets) if (onScreen(d).contains(x, y)) return d;
        return null;
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb(60, 0, 0, 0));
        for (Det d : dets) canvas.drawRect(onScreen(d), framePaint);
        // The hint is made smaller where it would not fit 90% of the width.
        float width = hintPaint.measureText(hint);
        if (width > getWidth() * 0.9f) hintPaint.setTextSize(hintPaint.getTextSize() * getWidth() * 0.9f / width);
        canvas.drawText(hint, getWidth() * 0.05f, getHeight() * 0.9f, hintPaint);
    }
}
