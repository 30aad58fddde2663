/*
 * Shows one fixed row of six command buttons (Clr, left, right, Enter, Del, Run) spread across the
 * view's width. Each tap sends the button's tag to the listener field when it is set, and every
 * key but Run then flashes as pressed. onLayout sizes all children into equal slots of a single
 * row through layoutRow.
 */
package com.calsanor.calsanor.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.calsanor.calsanor.R;

import listener.KeyListener;

public class ActionTop extends ViewGroup {
    public  Context context ;
    public int width = 0;
    public int height = 0;
    public KeyListener listener = null ;

    public ActionTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initButtons();
    }

    /**
     * Slot width is (this.width - margin) / num - margin, where the local width shadows the field.
     * With view width 600, margin 10 and six keys, each key is (590 / 6) - 10 = 88 wide and key k
     * starts at 10 + 98k, so the last ends at 588.
     */
    public final void layoutRow(int beginIdx, int endIdx,
                           int margin, int y, int height, int page, int num) {
        int width = (this.width - margin) / num - margin;
        for (int i = beginIdx; i <= endIdx; i++) {
            ViewGroup.LayoutParams p = this.getChildAt(i).getLayoutParams();
            p.width = width;
            p.height = height;
            this.getChildAt(i).setLayoutParams(p);
            this.getChildAt(i).layout(
                    margin + (width + margin) * (i - beginIdx) + page * this.width,
                    y,
                    margin + (width + margin) * (i - beginIdx) + width + page * this.width,
                    y + height);
        }

    }
    public final void initButtons() {
        this.setBackgroundColor(Color.LTGRAY);
        String[] keys = {"Clr", "left", "right", "Enter", "Del", "Run"};
        for (int i = 0; i < keys.length; i++) {
            CustomButton btn = new CustomButton(context);
            btn.setButtonType(keys[i]);
            btn.setBackgroundColor(Color.WHITE);
            btn.setOnClickListener(clickListener);
            this.addView(btn);
        }
    }
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener(ActionTop.this) != null)
                getListener(ActionTop.this).onKey(v.getTag().toString());
            if(!v.getTag().equals("Run"))//executing an action doesn't change the highlight status
                ((CustomButton)v).flashPressed();

        }
    };

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int margin = context.getResources().getDimensionPixelOffset(R.dimen.margin);
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.keyboard_padding);
        width = getWidth();
        height = getHeight();
        // The single row fills the height less padding above and below: height 100 with padding 8
        // gives 84-pixel buttons at y 8.
        int buttonHeight = height - 2 * padding;
        if (getChildCount() > 0) {
            layoutRow(0, getChildCount() - 1, margin, padding, buttonHeight, 0, getChildCount());
        }
    }


    /**
     * Read at each tap, so a listener assigned after construction is the one used.
     */
    public static KeyListener getListener(ActionTop top) {
        return top.listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }


}
