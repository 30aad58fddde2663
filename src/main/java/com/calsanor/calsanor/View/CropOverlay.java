/*
 * Draws a draggable crop rectangle over the content beneath it and reports each change to a
 * listener. The rectangle is sized and centred in onSizeChanged, then changed by touch gestures: a
 * press near a corner resizes from that corner, a press inside moves the whole rectangle. The
 * gesture flags and the last touch point persist between events, so ACTION_DOWN must run before
 * the MOVE events it steers, and UP or CANCEL clears them. onDraw shades everything outside the
 * rectangle and marks its four corners.
 */
package com.calsanor.calsanor.View;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropOverlay extends View {
    /**
     * Receives the view's own cropRect instance rather than a copy, so a listener that keeps the
     * reference will see later changes.
     */
    public interface CropListener {
        void onCropChanged(RectF cropRect);
    }

    public final Paint borderPaint;
    public final Paint shadePaint;
    public final Paint cornerPaint;
    /**
     * Crop bounds in this view's pixel coordinates; touch handling and sizing write it, and onDraw
     * reads it.
     */
    public final RectF cropRect = new RectF();
    /**
     * At most one of moving and resizing is set, chosen on ACTION_DOWN and cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    public boolean moving = false;
    public boolean resizing = false;
    /**
     * Position of the previous touch event; each move applies only the delta since this point.
     */
    public float lastX = 0, lastY = 0;
    /**
     * Corner being dragged: 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left, 0 none.
     */
    public int handle = 0;
    public CropListener cropListener;

    public CropOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(3f);
        borderPaint.setAntiAlias(true);

        shadePaint = new Paint();
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(Color.parseColor("#80000000"));
        shadePaint.setAntiAlias(true);

        cornerPaint = new Paint();
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setColor(Color.RED);
        cornerPaint.setStrokeWidth(9f);
        cornerPaint.setAntiAlias(true);

        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setCropListener(CropListener listener) {
        this.cropListener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Starts 20px smaller than the view, but never under 60px per side, then caps each side at
        // 80% of the view. Example: w=1000, h=800 gives 980x780, capped to 800x640, so the
        // rectangle is (100, 80, 900, 720).
        float margin = 20;
        float cropWidth = Math.max(w - margin, 60);
        float cropHeight = Math.max(h - margin, 60);

        cropRect.set(
                (w - cropWidth) / 2,
                (h - cropHeight) / 2,
                (w + cropWidth) / 2,
                (h + cropHeight) / 2
        );

        float maxDisplaySize = 0.8f;
        if (cropRect.width() > w * maxDisplaySize || cropRect.height() > h * maxDisplaySize) {
            float scaledW = Math.min(cropRect.width(), w * maxDisplaySize);
            float scaledH = Math.min(cropRect.height(), h * maxDisplaySize);
            cropRect.set(
                    (w - scaledW) / 2,
                    (h - scaledH) / 2,
                    (w + scaledW) / 2,
                    (h + scaledH) / 2
            );
        }

        if (cropListener != null) cropListener.onCropChanged(cropRect);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();

        // Four bands cover the area outside the rectangle: full-width strips above and below it,
        // and side strips only between its top and bottom, so no area is shaded twice.
        canvas.drawRect(0, 0, width, cropRect.top, shadePaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, shadePaint);
        canvas.drawRect(0, cropRect.bottom, width, height, shadePaint);

        canvas.drawRect(cropRect, borderPaint);

        drawCorner(canvas, cropRect.left, cropRect.top, 1);
        drawCorner(canvas, cropRect.right, cropRect.top, 2);
        drawCorner(canvas, cropRect.right, cropRect.bottom, 3);
        drawCorner(canvas, cropRect.left, cropRect.bottom, 4);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Also the minimum width and height a resize may leave, and it matches the hit radius used
        // in findCorner.
        final int cornerThreshold = 60;
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Corner hits are tested first, so a press inside the rectangle but near a corner
                // resizes rather than moves. Returning true claims the gesture so the MOVE and UP
                // events are delivered here.
                handle = findCorner(x, y);
                if (handle != 0) resizing = true;
                else if (cropRect.contains(x, y)) moving = true;
                lastX = x; lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (moving) {
                    float dx = x - lastX;
                    float dy = y - lastY;
                    float newLeft = cropRect.left + dx;
                    float newTop = cropRect.top + dy;
                    float newRight = cropRect.right + dx;
                    float newBottom = cropRect.bottom + dy;

                    // Each clamp shifts both edges by the overshoot, so a move keeps the size.
                    // Example: left=10, dx=-30 makes newLeft -20, and the 20px correction moves
                    // the rectangle left by only 10, to left=0.
                    if (newLeft < 0) { newRight += (0 - newLeft); newLeft = 0; }
                    if (newTop < 0) { newBottom += (0 - newTop); newTop = 0; }
                    if (newRight > getWidth()) { newLeft -= (newRight - getWidth()); newRight = getWidth(); }
                    if (newBottom > getHeight()) { newTop -= (newBottom - getHeight()); newBottom = getHeight(); }
                    cropRect.set(newLeft, newTop, newRight, newBottom);
                } else if (resizing) {
                    float dx = x - lastX;
                    float dy = y - lastY;
                    float left = cropRect.left, top = cropRect.top;
                    float right = cropRect.right, bottom = cropRect.bottom;
                    switch (handle) {
                        case 1: left += dx; top += dy; break;
                        case 2: right += dx; top += dy; break;
                        case 3: right += dx; bottom += dy; break;
                        case 4: left += dx; bottom += dy; break;
                    }
                    // Too narrow, so the dragged side is pushed back. Example: handle 1 with
                    // right=200, dragging left to 170 gives a width of 30, so left becomes 140.
                    if (right - left < cornerThreshold) {
                        if (handle == 1 || handle == 4) left = right - cornerThreshold;
                        else right = left + cornerThreshold;
                    }
                    if (bottom - top < cornerThreshold) {
                        if (handle == 1 || handle == 2) top = bottom - cornerThreshold;
                        else bottom = top + cornerThreshold;
                    }
                    // Clamping to the view happens after the minimum-size step, so it takes
                    // priority at the edges.
                    left = Math.max(0, Math.min(left, getWidth()));
                    top = Math.max(0, Math.min(top, getHeight()));
                    right = Math.max(0, Math.min(right, getWidth()));
                    bottom = Math.max(0, Math.min(bottom, getHeight()));
                    cropRect.set(left, top, right, bottom);
                }
                // Runs even when the press landed outside the rectangle; the listener then gets
                // the unchanged rectangle.
                lastX = x; lastY = y;
                invalidate();
                if (cropListener != null) {
                    cropListener.onCropChanged(cropRect);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moving = false;
                resizing = false;
                handle = 0;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Tests the corners in order 1 to 4 with a 60px box around each. On a rectangle narrower or
     * shorter than 120px a touch can fall near two corners, and the earlier number wins.
     */
    public final int findCorner(float x, float y) {
        final int cornerThreshold = 60;
        if (Math.abs(x - cropRect.left) < cornerThreshold && Math.abs(y - cropRect.top) < cornerThreshold) return 1;
        if (Math.abs(x - cropRect.right) < cornerThreshold && Math.abs(y - cropRect.top) < cornerThreshold) return 2;
        if (Math.abs(x - cropRect.right) < cornerThreshold && Math.abs(y - cropRect.bottom) < cornerThreshold) return 3;
        if (Math.abs(x - cropRect.left) < cornerThreshold && Math.abs(y - cropRect.bottom) < cornerThreshold) return 4;
        return 0;
    }


    /**
     * Draws two 30px strokes from the corner along its two edges, pointing into the rectangle; any
     * type other than 1 to 3 is drawn as the bottom-left corner.
     */
    public final void drawCorner(Canvas canvas, float x, float y, int cornerType) {
        float cornerLength = 30f;
        switch (cornerType) {
            case 1:
                canvas.drawLine(x, y, x + cornerLength, y, cornerPaint);
                canvas.drawLine(x, y, x, y + cornerLength, cornerPaint);
                break;
            case 2:
                canvas.drawLine(x - cornerLength, y, x, y, cornerPaint);
                canvas.drawLine(x, y, x, y + cornerLength, cornerPaint);
                break;
            case 3:
                canvas.drawLine(x - cornerLength, y, x, y, cornerPaint);
                canvas.drawLine(x, y - cornerLength, x, y, cornerPaint);
                break;
            default:
                canvas.drawLine(x, y, x + cornerLength, y, cornerPaint);
                canvas.drawLine(x, y - cornerLength, x, y, cornerPaint);
                break;
        }
    }
}
