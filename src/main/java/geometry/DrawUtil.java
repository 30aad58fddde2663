package geometry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Static drawing helpers for the sketch pad figures. Lines take model points and convert them with
 * GeometryUtil.toScreen; text takes a screen point that is the top-left corner of the text.
 */
public abstract class DrawUtil {

    // Point letters and their subscripts; the sketch pad view sets the sizes from its dimens.
    public static Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes are in pixels, and the subscript is drawn smaller than the letter.
     */
    public static Paint suffixPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Distance in pixels from a point to its letter.
    public static float labelOffset = 13;

    static {
        labelPaint.setTextSize(36);
        suffixPaint.setTextSize(26);
    }

    public static void drawLine(PointF a, PointF b, Paint paint, Canvas canvas) {
        PointF p = GeometryUtil.toScreen(a);
        PointF q = GeometryUtil.toScreen(b);
        canvas.drawLine(p.x, p.y, q.x, q.y, paint);
    }

    public static void drawSegment(PointF a, PointF b, Paint paint, Canvas canvas) {
        drawLine(a, b, paint, canvas);
    }

    // The whole line through p0 at the angle (radians), across the visible bounds.
    public static void drawLineAtAngle(PointF p0, Float angle, Paint paint, Canvas canvas) {
        // The line is solved along the axis it changes faster on, so the divisor is the larger of
        // cos and sin and never zero. For example, angle π/4 through (0,0) with x from -5 to 5
        // runs from (-5,-5) to (5,5).
        double cos = Math.cos(angle), sin = Math.sin(angle);
        if (Math.abs(cos) >= Math.abs(sin)) {
            float x1 = GeometryUtil.getXMin(), x2 = GeometryUtil.getXMax();
            drawLine(new PointF(x1, (float) (p0.y + (x1 - p0.x) * sin / cos)),
                    new PointF(x2, (float) (p0.y + (x2 - p0.x) * sin / cos)), paint, canvas);
        } else {
            float y1 = GeometryUtil.getYMin(), y2 = GeometryUtil.getYMax();
            drawLine(new PointF((float) (p0.x + (y1 - p0.y) * cos / sin), y1),
                    new PointF((float) (p0.x + (y2 - p0.y) * cos / sin), y2), paint, canvas);
        }
    }

    // The letter above right of the point, with the suffix as a subscript when it is above 0.
    public static void drawPointLabel(PointF position, String letter, int suffix, Canvas canvas) {
        PointF p = GeometryUtil.toScreen(position);
        List<Float> size = measureText(letter, labelPaint);
        // Screen y grows downward, so subtracting the offset and the text height puts the text
        // above the point. A point at (100,200) with offset 13 and height 42 gives the corner
        // (113,145).
        PointF corner = new PointF(p.x + labelOffset, p.y - labelOffset - size.get(1));
        drawText(corner, letter, labelPaint, canvas);
        if (suffix > 0) {
            // The subscript starts at the letter's right edge and half a letter height lower.
            drawText(new PointF(corner.x + size.get(0), corner.y + size.get(1) * 0.5f), String.valueOf(suffix), suffixPaint, canvas);
        }
    }

    public static void drawText(PointF position, String text, Paint paint, Canvas canvas) {
        // Canvas y is the baseline. ascent() is negative, so subtracting it lowers the baseline
        // until the text's top sits at position.y.
        canvas.drawText(text, position.x, position.y - paint.ascent(), paint);
    }

    // [width, height] of the text in pixels.
    public static List<Float> measureText(String text, Paint paint) {
        List<Float> size = new ArrayList<>();
        size.add(paint.measureText(text));
        // Height runs from ascent to descent of the paint. It depends only on the text size, not
        // on the text.
        size.add(paint.descent() - paint.ascent());
        return size;
    }
}
