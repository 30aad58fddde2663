/*
 * Drives CropOverlay with synthetic touches in a 400 by 600 layout. It checks how the public
 * cropRect is first placed, then moved and resized, and what the crop listener receives.
 */
package com.calsanor.calsanor.View;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropOverlayTest {
    /**
     * Down time and event time are the same and metaState is 0. dispatchTouchEvent sends the event
     * through the view's own touch handling.
     */
    private static void touch(CropOverlay view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static CropOverlay overlay() {
        CropOverlay view = new CropOverlay(Robolectric.setupActivity(Activity.class), null);
        // Every test starts from this 400 by 600 layout and the rectangle it produces.
        view.layout(0, 0, 400, 600);
        return view;
    }

    @Test
    public void theFirstLayoutCoversTheViewUpToFourFifthsEachWay() {
        // Four fifths of 400 is 320 and of 600 is 480; centred, that leaves margins of 40 and 60.
        assertEquals(new RectF(40, 60, 360, 540), overlay().cropRect);
    }

    @Test
    public void dragInsideMovesTheRectangleWithinTheView() {
        CropOverlay view = overlay();
        RectF[] reported = new RectF[1];
        // The listener copies the rectangle it is given, so later moves cannot change the recorded
        // value.
        view.setCropListener(r -> reported[0] = new RectF(r));
        RectF start = new RectF(view.cropRect);
        touch(view, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY());
        touch(view, MotionEvent.ACTION_MOVE, start.centerX(), start.centerY() + 50);
        assertEquals(start.top + 50, view.cropRect.top, 0.01);
        assertEquals(start.width(), view.cropRect.width(), 0.01);
        assertEquals(view.cropRect, reported[0]);
        // Dragged far past the bottom edge, it stops at the edge and keeps its size.
        touch(view, MotionEvent.ACTION_MOVE, start.centerX(), start.centerY() + 2000);
        // The height stays 480, so after clamping the top sits at 120.
        assertEquals(600, view.cropRect.bottom, 0.01);
        assertEquals(start.height(), view.cropRect.height(), 0.01);
    }

    @Test
    public void dragOnACornerResizesTheRectangle() {
        CropOverlay view = overlay();
        RectF start = new RectF(view.cropRect);
        // Down on the bottom-right corner (360, 540) grabs that corner. Only right and bottom
        // follow the finger, to (310, 580).
        touch(view, MotionEvent.ACTION_DOWN, start.right, start.bottom);
        touch(view, MotionEvent.ACTION_MOVE, start.right - 50, start.bottom + 40);
        assertEquals(start.left, view.cropRect.left, 0.01);
        assertEquals(start.top, view.cropRect.top, 0.01);
        assertEquals(start.right - 50, view.cropRect.right, 0.01);
        assertEquals(start.bottom + 40, view.cropRect.bottom, 0.01);
    }
}
