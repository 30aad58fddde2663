/*
 * A custom Android view that passes touch input to an EditorEngine, which holds a StrokeStore and
 * draws the content, then paints a cursor over it. On ACTION_DOWN the view clears the engine's
 * selection and moves the engine cursor to the touch point, shifted by offset and padding. It then
 * has the engine update and invalidates, so onDraw repaints. init gives the engine an origin built
 * from the same padding and offset fields, so changing one of those values affects both the origin
 * and the touch translation.
 */
package com.calsanor.calsanor.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import engine.EditorEngine;

import stroke.Stroke;
import stroke.StrokeStore;

import config.StrokeConfig;

import java.util.ArrayList;
import java.util.List;

public class EditorViewN extends View {
    public EditorEngine engine;
    public StrokeStore strokeStore;


    public boolean active = true;
    public List<String> undoList;
    public List<String> redoList;
    public int touchDownX;
    public int touchDownY;
    public int anchorX;
    public int anchorY;
    public boolean showCursor;
    public boolean enabled;
    public boolean enabledA;
    public boolean selecting;
    public boolean editable;
    public geometry.Box cursorRect;
    public int cursorX;
    public int cursorY;
    public int cursorHeight;
    public boolean dragging;
    public int offsetX;
    public int offsetY;

    public Context context;


    public int selectedIndex;



    public boolean visible;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;



    /**
     * Used when the view is inflated from XML; init runs after the context is stored, so the
     * engine exists before any draw or touch.
     */
    public EditorViewN(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }





    /**
     * Clears the engine's current state and detaches the tracker.
     *
     * @return always null
     */
    public Stroke resetEditor(int touchY) {
        // Only the engine's selection is cleared; the touchY argument is not used.
        if(engine != null){
            engine.clearSelection();
            setTracker(null);
        }

        return null;
    }



    /**
     * The engine must update before invalidate so the next onDraw paints the new state.
     */
    public void refresh() {
        updateEngine();
        invalidate();
    }

    public void dragTo(int x, int y) {
        if (engine != null) {
            engine.setSelecting(false, context);
            // Worked example with the defaults from init (offsetX 0, offsetY -5, padding 2): a
            // touch at (10, 20) becomes (10+0-2, 20+5-2) = (8, 13) in engine coordinates.
            engine.moveCursorTo(x + offsetX - paddingLeft, y + offsetY - paddingTop, context);
            refresh();
        }
    }

    public final void init(){
        this.selecting = false;
        this.enabledA = true;
        this.dragging = false;
        this.visible =true;
        this.strokeStore=null;
        this.cursorX=0;
        this.cursorY=0;
        this.cursorHeight=0;
        this.showCursor=true;
        this.offsetY=-5;
        this.offsetX=0;
        this.enabled=true;
        this.anchorX=0;
        this.anchorY=0;
        this.paddingLeft=2;
        this.paddingTop=2;
        this.paddingRight=2;
        this.paddingBottom=2;
        this.engine = new EditorEngine(-20);
        // With the defaults above the origin is (2-0, 2+5) = (2, 7), the same shift that dragTo
        // subtracts from touch points.
        engine.setOrigin(this.paddingLeft - this.offsetX, this.paddingTop - this.offsetY);
        this.strokeStore = new StrokeStore();
        engine.setStrokeStore(strokeStore);
        this.cursorRect=new geometry.Box();
        this.editable=true;
        this.selectedIndex = -1;
        undoList = new ArrayList<>();
        redoList = new ArrayList<>();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (engine == null) {
            return;
        }
        engine.draw(context,canvas);
        if(showCursor){
            int topLineX= cursorRect.left;
            int topLineY=cursorRect.top;
            // Draws a horizontal line along the top edge of cursorRect.
            Stroke.drawLine(topLineX,topLineY,topLineX+cursorRect.width,topLineY,StrokeConfig.strokeWidth,Color.BLACK,new Paint(), canvas);
            int startX = cursorX - offsetX;
            int startY = cursorY - offsetY;
            Stroke.drawLine(startX,startY,startX,startY+cursorHeight,StrokeConfig.strokeWidth,Color.BLACK,new Paint(), canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x=(int)event.getX(),y=(int)event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX=x;
            touchDownY=y;
            this.resetEditor(y);
            this.dragTo(x,y);
        }

        // Only ACTION_DOWN is acted on here; the return value comes from View's default touch
        // handling.
        return super.onTouchEvent(event);
    }

    public Stroke setTracker(Stroke tracker) {
        return null;
    }


    public void updateEngine() {
        if (engine != null) {
            engine.update(context);
        }

    }
}
