/*
 * A finger-drawing layer. Each stroke is built as a path while the finger moves and painted into
 * an offscreen bitmap, which onDraw shows with the current path on top. Touches are ignored until
 * initBitmap creates the bitmap and its canvas. clear wipes the bitmap to transparent so that
 * whatever lies beneath shows through.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View implements View.OnTouchListener {
    /**
     * Stroke widths in pixels. Only index 1 (15) is used, as the default pen width.
     */
    private int[] brushSizes = new int[]{10, 15, 40};

    private Path path;
    private Paint paint;
    private Paint bitmapPaint;
    private Bitmap bitmap;
    private Canvas canvas;

    public DrawingView(Context context) {
        this(context, null, 0);
    }

    public DrawingView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DrawingView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(brushSizes[1]);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
    }

    void initBitmap(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public void clear() {
        if (null == canvas) {
            return;
        }
        // CLEAR mode zeroes every pixel, alpha included, so the layer becomes fully transparent
        // again.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public void setPenColor(int color) {
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false before the bitmap exists leaves the touch unhandled.
        if (null == this.canvas) {
            return false;
        }
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            // Each move extends the path and paints the whole path so far into the bitmap.
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                canvas.drawPath(path, paint);
                break;
            // On lift the stroke is committed and the path emptied, so the next stroke starts
            // fresh.
            case MotionEvent.ACTION_UP:
                canvas.drawPath(path, paint);
                path.reset();
                break;
            // Other actions, such as cancel, are left unhandled and cause no redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
