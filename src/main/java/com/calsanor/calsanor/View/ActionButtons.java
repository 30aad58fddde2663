/*
 * Builds a paged on-screen keypad whose pages sit side by side and are shown by scrolling the
 * whole group. loadKeys picks one of eight fixed key lists by type, replaces every child with one
 * CustomButton per key and records the page count. onLayout then places each child by its index
 * into up to four rows, offsetting page p by p view widths. onInterceptTouchEvent hands horizontal
 * drags to onTouchEvent, which drags the content and on release picks a page from fling speed.
 * scrollToScreen animates there through the Scroller that computeScroll advances.
 */
package com.calsanor.calsanor.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.calsanor.calsanor.R;

import listener.KeyListener;

public class ActionButtons extends ViewGroup {

    /**
     * Set by each onLayout before the row helpers run, which read screenWidth as the width of one
     * page; both stay 0 until the first layout.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    public boolean capsOn = false;
    /**
     * Still null when the constructor's loadKeys call runs, so it hears the page count only from
     * later loadKeys calls.
     */
    public PageListener pageListener;
    public  Context context ;
    public Scroller scroller = null;
    public int initScreen = 0;
    /**
     * Page shown or being animated toward; scrollToScreen sets it when an animation starts, not
     * when it ends.
     */
    public int curScreen;
    /**
     * 1 while a drag, or a touch that caught a running animation, owns the gesture, and 0
     * otherwise.
     */
    public int dragging = 0;
    /**
     * onInterceptTouchEvent sets this on down and onTouchEvent advances it on each move, so an
     * intercepted drag measures its first step from the down point.
     */
    public float downX;
    public float downY;
    public int touchSlop;
    public int pendingPage = 0;
    /**
     * Page indexes are clamped to 0..pageCount-1.
     */
    public int pageCount = 0;
    /**
     * loadKeys stores whatever type it is given, including 2 through 7, and onLayout branches on
     * it; -1 lasts only until the constructor loads type 1.
     */
    public int keyboardType = -1 ;//0 is basic,1 is scientific
    public KeyListener keyListener = null;


    /**
     * The click listener fields are initialized before this body runs, so loadKeys can attach them
     * here; the keypad starts on type 1.
     */
    public ActionButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setBackgroundColor(Color.LTGRAY);
        loadKeys(1);
    }


    /**
     * Flips capsOn, then walks every child. A single-character tag whose lowercase form lies
     * between a and z, or between α and ω, gets its button type set to the upper- or lowercase
     * tag. Each Caps key is drawn filled to match. Tags such as "mlog2" (too long) or "7" (outside
     * both ranges) are skipped. Only type 0 contains Caps keys.
     */
    public View.OnClickListener capsClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View btn){
            capsOn = !capsOn;
            for (int i = 0; i < getChildCount(); i++) {
                if ((getChildAt(i).getTag().toString().length() == 1) &&
                        ((getChildAt(i).getTag().toString().toLowerCase().compareTo("a") >= 0 &&
                                getChildAt(i).getTag().toString().toLowerCase().compareTo("z") <= 0) ||
                                (getChildAt(i).getTag().toString().toLowerCase().compareTo("α") >= 0 &&
                                        getChildAt(i).getTag().toString().toLowerCase().compareTo("ω") <= 0)))
                    ((CustomButton)getChildAt(i)).setButtonType(capsOn ?
                            getChildAt(i).getTag().toString().toUpperCase() : getChildAt(i).getTag().toString().toLowerCase());
                else if(getChildAt(i).getTag().toString().equals("Caps")) {
                    ((CustomButton)getChildAt(i)).setFilled(capsOn);
                }
            }
            ((CustomButton)btn).flashPressed();
        }
    };

    /**
     * Reads keyListener at tap time, so a listener set after the buttons were built still gets
     * keys; the button flashes even when none is set.
     */
    public View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v){
            if (getKeyListener(ActionButtons.this) != null)
                getKeyListener(ActionButtons.this).onKey(v.getTag().toString());
            ((CustomButton)v).flashPressed();
        }
    };


    /**
     * Each branch must keep its array and pageCount in step with the index ranges in onLayout,
     * which addresses children by position, so adding or removing a key shifts every later index.
     * A type outside 0 through 7 leaves the array empty and pageCount at its old value, so no
     * children remain and onLayout places nothing.
     */
    public void loadKeys(int type) {

        this.keyboardType = type;
        String[] keys = new String[0];
        if (type == 0)
        {
            // 96 keys: indexes 0-36 fill page 0 with a Caps at 19, 37-70 fill page 1, and 71-95
            // fill page 2 with a second Caps at 90.
            keys = new String[]{
                    "q", "w", "e", "r", "t", "y", "u", "i", "o", "p",
                    "a", "s", "d", "f", "g", "h", "j", "k", "l", "Caps",
                    "z", "x", "c", "v", "b", "n", "m", "1", "2", "3",
                    "4", "5", "6", "7", "8", "9", "0", "+", "-", "*", "/",
                    ",", ".", "\"", "'", ":", ";", "<", "≤", ">", "≥",
                    "=", "≠", "&", "|", "^", "~",
                    // parentheses
                    "()", "(", ")", "[]", "[", "]", "{}", "{", "}", "@", "#",
                    "%", "?", "_",
                    // greek
                    "α", "β", "γ", "δ", "ε", "ζ", "η", "θ", "ι", "κ",
                    "λ", "μ", "ν", "ξ", "ο", "π", "ρ", "σ", "τ", "Caps",
                    "υ", "φ", "χ", "ψ", "ω",};
            pageCount = 3 ;
        }
        else if(type == 1)
        {// scientific
            // 75 keys: 0-27 fill page 0 in rows of seven, 28-46 page 1, 47-70 page 2, and 71-74
            // page 3.
            keys = new String[]{
                    "mlog2", "mlog10", "x", "7", "8", "9", "/", "mln", "mpow",
                    "y", "4", "5", "6", "*", "msqrt", "mroot",
                    "z", "1", "2", "3", "+", "mfrac",
                    "()", ",", "0", ".", "=", "-",
                    //constants
                    "loge", "pi", "infin", "eulergamma", "catalan", "goldenratio",
                    "mcomxi", "mcomxre", "mcomxim", "mcomxabs", "mcomxconj", "msimplify",
                    "mcollect", "mexpand", "mfactor", "mratsimp", "mlcm", "mgcd", "mpolysubs",
                    "msin", "mcos", "mtan", "mcot", "msec", "mcsc",
                    "marcsin", "marccos", "marctan", "marccot", "marcsec", "marccsc",
                    "msinh", "mcosh","mtanh", "mcoth", "msech", "mcsch",
                    "marsinh", "marcosh", "martanh", "marcoth", "marsech", "marcsch",
                    "factorial", "mbinomial", "msum", "mproduct"
            };
            pageCount = 4 ;
        }
        else if(type == 2)
        {
            keys = new String[]{
                    "memptyset","mnset", "mnplusset", "mzset", "mrset", "fset",
                    "interval1", "interval2", "interval3", "interval4",
                    "inset", "issubset", "issuperset", "interset", "unionset", "mcompleset",
            };
            pageCount = 1 ;
        }
        else if(type == 3)
        {
            keys = new String[] {"mmatrix", "mmatdet", "mmatrank", "mmatt", "mmatadju", "mmatinv",
                               "mmateigval", "mmateigvec", "mmatdot", "mmatcross", "mmatlu", "mmatqr", "mmatdiag"};
            pageCount = 1 ;
        }
        else if(type == 4)
        {
            keys = new String[] {"mseries", "mgamma", "mzeta", "mlimit", "mlimitp", "mlimitm",
                    "mintegrate2", "mintegrate", "mdiff", "mdiff2", "mdiffp",
                    "FT", "IFT", "LT", "ILT", "MT", "IMT"};
            pageCount = 1 ;
        }
        else if(type == 5)
        {
            keys = new String[] {"max", "min", "sort", "mean", "var", "std", "PStats", "EStats",
                    "RSVar", "RSStd", "pdf", "Die", "Binomial", "Poisson", "Uniform", "Exponential",
                    "Normal", "ChiSquared", "StudentT", "FDistribution"};
            pageCount = 1 ;
        }
        else if(type == 6)
        {
            keys = new String[] {"mfunc", "mequslv", "mode", "mpde"};
            pageCount = 1 ;
        }
        else if(type == 7)
        {
            keys = new String[] {"arrow","text","point","line","polygon","circle",  "ellipse" , "arc",
            "plot","parametric_plot","polar_plot","list_plot","bar_chart","plot_vector_field", "plot_slope_field",
                    "plot3d","parametric_plot3d","plot_vector_field3d"};
            pageCount = 2 ;
        }

        // Old buttons go before new ones are added, so child i is always keys[i], which onLayout
        // relies on.
        this.removeAllViews();
        for (int i = 0; i < keys.length; i++) {
            CustomButton btn = new CustomButton(context);
            btn.setButtonType(keys[i]);
            btn.setBackgroundColor(Color.WHITE);
            // Only Caps keys get capsClickListener; letters and every other key report through
            // keyClickListener.
            if (keys[i].equals("Caps"))
                btn.setOnClickListener(capsClickListener);
            else
                btn.setOnClickListener(keyClickListener);
            this.addView(btn);

        }
        if (scroller == null) {
            scroller = new Scroller(this.context);
        }
        // The next onLayout applies this page without animation through setToScreen.
        curScreen = initScreen;

        ViewConfiguration cfg = ViewConfiguration.get(this.context);
        touchSlop = cfg.getScaledTouchSlop();
        if(pageListener != null)
            pageListener.setPageCount(pageCount);
        invalidate();
    }

    /**
     * Slot width is (screenWidth - margin) / num - margin, with a margin before every key. With
     * screenWidth 1000, margin 10 and num 10, width is 89 and key k spans 10 + 99k to 99 + 99k, so
     * the tenth ends at 990; on page 1 every x gains 1000. A row with fewer keys than num leaves
     * its empty slots on the right.
     */
    public final void layoutLeftAligned(int beginIdx, int endIdx,
                                   int margin, int y, int height, int page, int num) {
        int width = (screenWidth - margin) / num - margin;
        for (int i = beginIdx; i <= endIdx; i++) {

            ViewGroup.LayoutParams p = getChildAt(i).getLayoutParams();
            p.width = width;
            p.height = height;
            getChildAt(i).setLayoutParams(p);
            getChildAt(i).layout(
                    margin + (width + margin) * (i - beginIdx) + page * screenWidth,
                    y,
                    margin + (width + margin) * (i - beginIdx) + width + page * screenWidth,
                    y + height);
        }
    }

    /**
     * While the animation is unfinished, each draw moves scrollX to the animated position and
     * posts another invalidate, so the motion advances one frame per draw until it ends.
     */
    @Override
    public void computeScroll() {
        if (scroller != null) {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                postInvalidate();
            }
        }
    }

    /**
     * Same slot width as layoutLeftAligned, but the row starts at (screenWidth - margin - (margin
     * + width) * count) / 2 with no margin before the first key. With screenWidth 1000, margin 10,
     * num 10 and nine keys, width is 89 and left is (990 - 891) / 2 = 49, so the keys span 49 to
     * 930.
     */
    public final void layoutCentered(int beginIdx, int endIdx,
                                int margin, int y, int height, int page, int num) {
        int width = (screenWidth - margin) / num - margin;
        int left = (screenWidth - margin - (margin + width) * (endIdx - beginIdx + 1)) / 2;
        for (int i = beginIdx; i <= endIdx; i++) {
            ViewGroup.LayoutParams p = getChildAt(i).getLayoutParams();
            p.width = width;
            p.height = height;
            getChildAt(i).setLayoutParams(p);

            getChildAt(i).layout(
                    left + (width + margin) * (i - beginIdx) + page * screenWidth,
                    y,
                    left + (width + margin) * (i - beginIdx) + width + page * screenWidth,
                    y + height);
        }
    }


    /**
     * Adding half a width before the integer division rounds to the nearest page: with width 1000,
     * scrollX 1400 gives 1 and 1600 gives 2. Needs a nonzero width; scrollToScreen clamps the
     * result.
     */
    public void snapToNearest() {
            int width = getWidth();
            int destination = (getScrollX() + width / 2) / width;
            scrollToScreen(destination);
    }


    /**
     * The clamp keeps which between the first page and the last, pageCount - 1.
     */
    public void scrollToScreen(int which) {
        which = Math.max(0, Math.min(which, pageCount - 1));
        // At the target offset already, nothing animates and curScreen is left unchanged, but the
        // listener is still told the page.
        if (this.getScrollX() != (this.getWidth() * which)) {
            final int delta = (this.getWidth() * which)
                    - this.getScrollX();
            // Duration is twice the distance in milliseconds, so a 1000-pixel page takes 2000 ms.
            scroller.startScroll(this.getScrollX(), 0, delta, 0,
                    Math.abs(delta) * 2);
            curScreen = which;
            invalidate();
        }
        if (pageListener != null)
            pageListener.onScreenChanged(which);
    }

    /**
     * Returning true sends the rest of the gesture to onTouchEvent instead of the button under the
     * finger.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if ((ev.getAction() == MotionEvent.ACTION_MOVE)
                && (dragging != 0)) {
            return true;
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // A touch landing during a page animation is taken at once, so it catches the
                // moving page instead of pressing a key.
                dragging = (!scroller.isFinished()) ? 1 : 0;
                break;

            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance from the down point counts; vertical movement never
                // starts a drag.
                int delta = (int) Math.abs(downX - x);
                if (delta > touchSlop) {
                    dragging = 1;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = 0;
                break;
        }
        return dragging != 0;
    }


    /**
     * All key sets share four rows: buttonHeight = (height - 5 * padding) / 4, and row r sits at
     * padding * (r + 1) + buttonHeight * r. With height 400 and padding 8, buttons are 90 high at
     * y 8, 106, 204 and 302. Each branch's index ranges must match loadKeys' arrays.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int margin = this.context.getResources().getDimensionPixelOffset(R.dimen.margin);
        int padding = this.context.getResources().getDimensionPixelOffset(R.dimen.keyboard_padding);
        screenWidth = getWidth();
        screenHeight = getHeight();
        int buttonHeight = (screenHeight - 5 * padding) / 4;

        if (this.getChildCount() > 0)
        {
            // Each Caps key takes the left slot of a row whose other keys are centered at the same
            // y.
            if(this.keyboardType == 0) {
                // keys rows
                layoutLeftAligned(0, 9, margin, padding, buttonHeight, 0, 10);
                layoutCentered(10, 18, margin, padding * 2 + buttonHeight, buttonHeight, 0, 10);
                layoutLeftAligned(19, 19, margin, padding * 3 + buttonHeight * 2, buttonHeight, 0, 10);
                layoutCentered(20, 26, margin, padding * 3 + buttonHeight * 2, buttonHeight, 0, 10);
                layoutLeftAligned(27, 36, margin, padding * 4 + buttonHeight * 3, buttonHeight, 0, 10);
                //symbol
                layoutLeftAligned(37, 46, margin, padding, buttonHeight, 1, 10);
                layoutLeftAligned(47, 56, margin, padding * 2 + buttonHeight, buttonHeight, 1, 10);
                layoutCentered(57, 65, margin, padding * 3 + buttonHeight * 2, buttonHeight, 1, 10);
                layoutCentered(66, 70, margin, padding * 4 + buttonHeight * 3, buttonHeight, 1, 10);
                //greek
                layoutLeftAligned(71, 80, margin, padding, buttonHeight, 2, 10);
                layoutCentered(81, 89, margin, padding * 2 + buttonHeight, buttonHeight, 2, 10);
                layoutLeftAligned(90, 90, margin, padding * 3 + buttonHeight * 2, buttonHeight, 2, 10);
                layoutCentered(91, 95, margin, padding * 3 + buttonHeight * 2, buttonHeight, 2, 10);
            }
            else if(this.keyboardType == 1)
            {
                // Page 0 is a seven-wide grid; later pages widen keys by using fewer slots per
                // row.
                layoutLeftAligned(0, 6, margin, padding, buttonHeight, 0, 7);
                layoutLeftAligned(7, 13, margin, padding * 2 + buttonHeight, buttonHeight, 0, 7);
                layoutLeftAligned(14, 20, margin, padding * 3 + buttonHeight * 2, buttonHeight, 0, 7);
                layoutLeftAligned(21, 27, margin, padding * 4 + buttonHeight * 3, buttonHeight, 0, 7);
                layoutLeftAligned(28, 33, margin, padding, buttonHeight, 1, 6);
                layoutLeftAligned(34, 38, margin, padding * 2 + buttonHeight, buttonHeight, 1, 5);
                layoutLeftAligned(39, 42, margin, padding * 3 + buttonHeight * 2, buttonHeight, 1, 4);
                layoutLeftAligned(43, 46, margin, padding * 4 + buttonHeight * 3, buttonHeight, 1, 4);
                layoutLeftAligned(47, 52, margin, padding, buttonHeight, 2, 6);
                layoutLeftAligned(53, 58, margin, padding * 2 + buttonHeight, buttonHeight, 2, 6);
                layoutLeftAligned(59, 64, margin, padding * 3 + buttonHeight * 2, buttonHeight, 2, 6);
                layoutLeftAligned(65, 70, margin, padding * 4 + buttonHeight * 3, buttonHeight, 2, 6);
                layoutLeftAligned(71, 74, margin, padding, buttonHeight, 3, 6);
            }else if(this.keyboardType == 2)
            {
                layoutLeftAligned(0, 4, margin, padding, buttonHeight, 0, 5);
                layoutLeftAligned(5, 9, margin, padding * 2 + buttonHeight, buttonHeight, 0, 5);
                layoutLeftAligned(10, 14, margin, padding * 3 + buttonHeight * 2, buttonHeight, 0, 5);
                layoutLeftAligned(15, 15, margin, padding * 4 + buttonHeight * 3, buttonHeight, 0, 5);
            }else if(this.keyboardType == 3)
            {
                layoutLeftAligned(0, 5, margin, padding, buttonHeight, 0, 6);
                layoutLeftAligned(6, 11, margin, padding * 2 + buttonHeight, buttonHeight, 0, 6);
                layoutLeftAligned(12, 12, margin, padding * 3 + buttonHeight * 2, buttonHeight, 0, 6);
            }else if(this.keyboardType == 4)
            {
                layoutLeftAligned(0, 5, margin, padding, buttonHeight, 0, 6);
                layoutLeftAligned(6, 10, margin, padding * 2 + buttonHeight, buttonHeight, 0, 6);
                layoutLeftAligned(11, 16, margin, padding * 3 + buttonHeight * 2, buttonHeight, 0, 6);
            }
            else if(this.keyboardType == 5)
            {
                layoutLeftAligned(0, 5, margin, padding, buttonHeight, 0, 6);
                layoutLeftAligned(6, 11, margin, padding * 2 + buttonHeight, buttonHeight, 0, 6);
                layoutLeftAligned(12, 17, margin, padding * 3 + buttonHeight * 2, buttonHeight, 0, 6);
                layoutLeftAligned(18,19, margin, padding * 4 + buttonHeight * 3, buttonHeight, 0, 6);
            }
            else if(this.keyboardType == 6)
            {
                layoutLeftAligned(0, 3, margin, padding, buttonHeight, 0, 6);
            }
            else if(this.keyboardType == 7)
            {
                layoutLeftAligned(0, 3, margin, padding, buttonHeight, 0, 4);
                layoutLeftAligned(4, 7, margin, padding * 2 + buttonHeight, buttonHeight, 0, 4);
                layoutLeftAligned(8, 11, margin, padding * 3 + buttonHeight * 2, buttonHeight, 0, 4);
                layoutLeftAligned(12,14, margin, padding * 4 + buttonHeight * 3, buttonHeight, 0, 4);
                layoutLeftAligned(15,17, margin, padding , buttonHeight, 1, 3);
            }
            // Every layout pass, including a resize, places the current page again without
            // animation.
            setToScreen(curScreen);
        }
    }

    /**
     * Children's real sizes are set afterwards by the row helpers during layout.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Obtained on the first event of a gesture and recycled on up or cancel, so it spans one
     * gesture.
     */
    public VelocityTracker velocityTracker;
    /**
     * Receives drags taken by onInterceptTouchEvent and touches no button consumed. On release the
     * x velocity in pixels per second picks the page: above 600 one page back, below -600 one
     * forward, anything slower snaps to the nearest page. Always returns true so the gesture keeps
     * arriving here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null){
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:{
                if(!scroller.isFinished()){
                    scroller.abortAnimation();
                }
                this.downX = ev.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                // Positive when the finger moves left, which raises scrollX toward later pages;
                // downX advances so each move applies only its own step.
                int deltaX = (int)(this.downX - ev.getX());
                this.downX = ev.getX();
                scrollBy(deltaX, 0);
                break;
            }
            case MotionEvent.ACTION_UP:{
                velocityTracker.computeCurrentVelocity(1000);
                int xVelocity = (int)velocityTracker.getXVelocity();
                // A right fling on page 0 fails this test and falls through to snapToNearest.
                if(xVelocity > 600 && curScreen > 0){
                    scrollToScreen(curScreen-1);
                }else if(xVelocity < -600){
                    if(curScreen < pageCount ) {
                        // A leftward fling on the last page snaps back, so the view does not stay
                        // part-scrolled.
                        if(curScreen + 1 < pageCount)
                            scrollToScreen(curScreen + 1);
                        else
                            snapToNearest();
                    }
                    else
                        snapToNearest();
                }else{
                    snapToNearest();
                }
                if(velocityTracker != null){
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // Cleared here because once this view owns the gesture, onInterceptTouchEvent is
                // no longer consulted for its remaining events.
                this.dragging = 0;
                break;
            }
            case MotionEvent.ACTION_CANCEL:{
                // A cancelled gesture gets no fling; it settles on the nearest page.
                snapToNearest();
                velocityTracker.recycle();
                velocityTracker = null;
                this.dragging = 0;
                break;
            }
        }
        return true;
    }


    /**
     * Jumps without animation and without notifying pageListener; with pageCount 0 the clamp
     * yields page 0.
     */
    public void setToScreen(int which) {
        which = Math.max(0, Math.min(which, pageCount - 1));
        curScreen = which;
        scrollTo(this.getWidth() * which, 0);
    }

    public static KeyListener getKeyListener(ActionButtons buttons) {
        return buttons.keyListener;
    }

    /**
     * setPageCount is called from each loadKeys after the constructor; onScreenChanged from
     * scrollToScreen with the clamped page, even when no scrolling was needed.
     */
    public interface PageListener {
        void onScreenChanged(int which);
        void setPageCount(int pageCount);
    }

    public int getCurScreen() {
        return curScreen;
    }

}
