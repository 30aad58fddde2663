package com.calsanor.calsanor.SketchPad.View;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.calsanor.calsanor.Activity.SketchPadActivity;
import com.calsanor.calsanor.SketchPad.Model.DrawType;

/**
 * The sketch pad's drawing surface. Skeleton for the build; replaced by the sketch pad issue
 * (issue 11).
 */
public class SketchPadSurfaceView extends SurfaceView {
    public SketchPadSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(SketchPadActivity activity) {
    }

    public void setDrawType(DrawType type) {
    }

    public void saveGeometry() {
    }

    public void startRendering() {
    }

    public void drawScene(Canvas canvas) {
    }
}
