/*
 * Draws a row of dots centered in the view, one per page, with the dot at currentPage darker than
 * the rest; fewer than two pages leaves only the background. Dot radius is a quarter of the height
 * and the gap between dots equals the height. The public fields are read only when onDraw runs.
 */
package com.calsanor.calsanor.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ActionPageIndicator extends View {
    /**
     * A value outside 0..pageCount-1 leaves every dot light.
     */
    public int currentPage = 0;
    public int pageCount = 4;

    public ActionPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(pageCount < 2 )
            return;
        Paint paint = new Paint();

        paint.setColor(Color.GRAY);
        int width = this.getWidth();
        int height = this.getHeight();
        float radius = height / 4.0F;
        // Centers the dot row. For example width 400, height 20, 4 pages: (400 - 80 - 60)/2 = 130.
        // That x is the left edge of the first dot, so its center is one radius further right.
        float startX = (width - radius * 2 * pageCount - height * (pageCount - 1)) / 2.0F;
        startX += radius;
        float centerY = height / 2.0F;
        for (int i = 0; i < pageCount ; i++) {
            if( i == currentPage) {
                paint.setColor(Color.DKGRAY);
                float centerX = startX + i*(radius*2 + height);
                canvas.drawCircle(centerX, centerY, radius, paint);
                paint.setColor(Color.GRAY);
            }
            else
            {
                float centerX = startX + i*(radius*2 + height);
                canvas.drawCircle(centerX, centerY, radius, paint);
            }
        }
    }
}
