/*
 * Keeps the colour as a shared hsv array plus a separate alpha. Touches write hue, or saturation
 * and brightness, into the array; onDraw reads it to place the markers, and notifyColor joins both
 * parts into the ARGB value it reports.
 */
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for ColorPickerView of duanhong169's ColorPicker library (com.github.duanhong169:colorpicker,
 * which Maven Central does not serve): an HSB picker, a saturation (left to right) and
 * brightness (top to bottom) square above a hue bar. The picked colour keeps the alpha of the
 * initial colour. Each change, including setInitialColor, is reported to the listener with
 * (color, fromUser, shouldPropagate).
 */
public class ColorPickerView extends View {
    public interface OnColorChangedListener {
        void onColorChanged(int color, boolean fromUser, boolean shouldPropagate);
    }

    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 255;
    private OnColorChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setInitialColor(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
        notifyColor(false);
    }

    private int barHeight() {
        return getHeight() / 6;
    }

    private int squareBottom() {
        return getHeight() - barHeight() * 3 / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int bottom = squareBottom();
        paint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE, Color.HSVToColor(new float[]{hsv[0], 1f, 1f}), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, bottom, paint);
        paint.setShader(new LinearGradient(0, 0, 0, bottom, 0, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, bottom, paint);
        paint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, getHeight() - barHeight(), w, getHeight(), paint);
        paint.setShader(null);
        float r = barHeight() / 3f;
        marker.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(hsv[1] * w, (1f - hsv[2]) * bottom, r, marker);
        marker.setColor(Color.BLACK);
        canvas.drawCircle(hsv[0] / 360f * w, getHeight() - barHeight() / 2f, r, marker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = Math.max(0f, Math.min(1f, event.getX() / Math.max(getWidth(), 1)));
            if (event.getY() >= getHeight() - barHeight()) {
                hsv[0] = Math.min(x * 360f, 359.9f);
            } else {
                hsv[1] = x;
                hsv[2] = 1f - Math.max(0f, Math.min(1f, event.getY() / Math.max(squareBottom(), 1)));
            }
            invalidate();
            notifyColor(true);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void notifyColor(boolean fromUser) {
        if (listener != null) {
            listener.onColorChanged(Color.HSVToColor(alpha, hsv), fromUser, true);
        }
    }
}
