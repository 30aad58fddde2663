/*
 * Draws a calculator-style key as an Android view. It paints a rounded white or blue face on a
 * gray background, then a glyph chosen by matching the button type string exactly,
 * case-sensitively, against a long chain of comparisons. The arrow, shift, delete and enter keys
 * are built as paths around the view center, two keys draw a bitmap resource, and the rest pass
 * labels to MathSymbolRenderer for text, superscripts, subscripts, roots and other notation.
 * setButtonType and setFilled store state and call invalidate so onDraw repaints; flashPressed
 * sets the pressed flag and posts a delayed reset.
 */
package com.calsanor.calsanor.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import com.calsanor.calsanor.Util.StringResources;

import drawing.MathSymbolRenderer;

import config.StrokeConfig;

/**
 * All drawing state lives in public fields that onDraw reads on every pass. Code that assigns
 * these fields directly instead of through the setters must call invalidate itself, or the change
 * shows only at the next redraw.
 */
public class CustomButton extends View {
    /**
     * Shared paint for the rounded face and the Clr/Run bitmap. onDraw sets its color, stroke
     * width and style at the start of every pass, so values left over from an earlier draw do not
     * carry into the next. The Del and Enter branches declare a local paint that hides this field.
     */
    public Paint paint;
    /**
     * onDraw compares this with exact, case-sensitive equals, so "Caps" and "caps" are different
     * types. A value with no matching branch is drawn as its own text by the final else.
     * setButtonType also copies it into the view tag.
     */
    public String buttonType; // Define the type of button/shape
    /**
     * Set once in the constructor and passed to every MathSymbolRenderer call in onDraw.
     */
    public Context context;
    /**
     * Read only by the Caps branch, where it switches the arrow outline between a filled shape and
     * a stroked outline.
     */
    public boolean filled = false; // Indicates whether the button should be filled
    /**
     * Picks the face color at the start of onDraw: blue when true, white otherwise. flashPressed
     * sets it and clears it again after a delay.
     */
    public boolean pressed = false; // Indicates whether the button is pressed

    /**
     * Creates the paint but leaves buttonType unset. onDraw calls equals on buttonType, so
     * setButtonType must run before the view is first drawn.
     */
    public CustomButton(Context context) {
        super(context);
        this.context = context;
        paint = new Paint();
    }

    /**
     * Also stores the string as the view tag, so code holding only a View can read the type back
     * with getTag(). invalidate schedules the redraw that shows the new glyph.
     */
    public void setButtonType(String buttonType) {
        this.buttonType = buttonType;
        this.setTag(buttonType); // Set the tag to store metadata associated with the button
        invalidate(); // Refresh the view
    }

    /**
     * Only the Caps branch reads this flag, so for every other type the redraw looks the same.
     */
    public void setFilled(boolean filled) {
        this.filled = filled;
        invalidate(); // Refresh the view to apply new filled status
    }

    // Briefly shows the pressed color
    public void flashPressed() {
        // Sets pressed, redraws, then posts a runnable that clears the flag and redraws 300 ms
        // later. A Handler built with no arguments binds to the calling thread's Looper, so this
        // must be called on a thread that has one, such as the UI thread. Each call posts its own
        // reset. After two quick calls, the first reset can clear the blue face before the second
        // call's 300 ms have passed.
        pressed = true;
        invalidate(); // Refresh the view to apply temporary pressed status
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // The runnable runs on the handler's thread, which is the thread that
                        // called flashPressed. The field write and invalidate therefore stay on
                        // that thread.
                        pressed = false;
                        invalidate(); // Refresh the view to reset the pressed status
                    }
                },
                300); // 0.3 seconds delay
    }

    /**
     * Paints three layers: a gray fill over the whole canvas, the rounded face, then the glyph for
     * buttonType. The branches allocate their Paint, Point and Path objects anew on every draw.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Setting the background color
        canvas.drawColor(Color.LTGRAY);

        // Use a blue fill while the button is pressed
        if (pressed) {
            // Fully opaque ARGB, so the blue face hides the gray underneath just as the white one
            // does.
            paint.setColor(Color.argb(255, 66, 156, 249));
        } else {
            paint.setColor(Color.WHITE);
        }

        // Width and style are set again on every pass because the Clr/Run branch draws its bitmap
        // later with this same shared paint.
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);

        // The face covers the whole view, so the gray from drawColor shows only in the corners
        // that the radius cuts away.
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        // getDimension returns the resource value already converted to pixels. Using it for both
        // radii makes each corner a circular arc.
        float cornerRadius = getResources().getDimension(2131099780);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        // Integer division runs before the value is widened to float: a 200 by 121 view gives min
        // 121, halved to 60 rather than 60.5. Only the up and down branches use this value; left
        // and right replace it with the renderer's symbol size.
        float triangleSize = Math.min(getWidth(), getHeight()) / 2; // Adjust triangle size

        if (buttonType.equals("up")) {
            // Builds an equilateral triangle of side s whose centroid sits on the view center. The
            // apex is s/sqrt(3) from the center, which is two thirds of the height s*sqrt(3)/2,
            // and the base is s/(2*sqrt(3)) from the center. For a 200 by 120 view, s is 60, the
            // apex offset 34.64 and the base offset 17.32. After the int casts this gives an apex
            // at (100, 25) and base corners at (70, 77) and (130, 77).
            Point p = new Point();
            p.x = getWidth() / 2;
            p.y = getHeight() / 2;

            Point p1 = new Point();
            p1.x = p.x;
            // The bracket simplifies to s/sqrt(3). Canvas y grows downward, so subtracting places
            // the apex above the center and the arrow points up.
            p1.y = (int) (p.y - (triangleSize * Math.sqrt(3) / 2 - triangleSize / 2 / Math.sqrt(3)));

            Point p2 = new Point();
            p2.x = (int) (p.x - triangleSize / 2);
            p2.y = (int) (p.y + (triangleSize / 2 / Math.sqrt(3)));

            Point p3 = new Point();
            p3.x = (int) (p.x + triangleSize / 2);
            p3.y = (int) (p.y + (triangleSize / 2 / Math.sqrt(3)));

            // A separate black paint keeps the glyph color independent of the face color held in
            // the shared paint.
            Paint mPaint = new Paint();
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(StrokeConfig.strokeWidth);
            mPaint.setStyle(Paint.Style.FILL);

            Path path = new Path();
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p3.x, p3.y);
            path.close();
            canvas.drawPath(path, mPaint);

        } else if (buttonType.equals("down")) {
            // Mirror of the up branch: the apex offset is added and the base offsets subtracted,
            // so the point lies below the center and the base above it.
            Point p = new Point();
            p.x = getWidth() / 2;
            p.y = getHeight() / 2;

            Point p1 = new Point();
            p1.x = p.x;
            p1.y = (int) (p.y + (triangleSize * Math.sqrt(3) / 2 - triangleSize / 2 / Math.sqrt(3)));

            Point p2 = new Point();
            p2.x = (int) (p.x - triangleSize / 2);
            p2.y = (int) (p.y - (triangleSize / 2 / Math.sqrt(3)));

            Point p3 = new Point();
            p3.x = (int) (p.x + triangleSize / 2);
            p3.y = (int) (p.y - (triangleSize / 2 / Math.sqrt(3)));

            Paint mPaint = new Paint();
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(StrokeConfig.strokeWidth);
            mPaint.setStyle(Paint.Style.FILL);

            Path path = new Path();
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p3.x, p3.y);
            path.close();
            canvas.drawPath(path, mPaint);

        } else if (buttonType.equals("left")) {
            // From here the side length is whatever MathSymbolRenderer.getSymbolSize returns,
            // replacing the value derived from the view size above.
            triangleSize = MathSymbolRenderer.getSymbolSize(context, canvas); // Use the same triangle size for arrows

            Point p = new Point();
            p.x = getWidth() / 2;
            p.y = getHeight() / 2;

            Point p1 = new Point();
            // The same triangle turned a quarter turn. The apex offset s/sqrt(3) runs left along
            // x, and the base is a vertical edge s/(2*sqrt(3)) right of center, reaching s/2 above
            // and below. With s of 40 and center (100, 60), the apex x is 76.9, cast to 76. The
            // base x is 111.5, cast to 111, and the base y values are 80 and 40.
            p1.x = (int) (p.x - (triangleSize * Math.sqrt(3) / 2 - triangleSize / 2 / Math.sqrt(3)));
            p1.y = p.y;

            Point p2 = new Point();
            p2.x = (int) (p.x + (triangleSize / 2 / Math.sqrt(3)));
            p2.y = (int) (p.y + triangleSize / 2);

            Point p3 = new Point();
            p3.x = (int) (p.x + (triangleSize / 2 / Math.sqrt(3)));
            p3.y = (int) (p.y - triangleSize / 2);

            Paint mPaint = new Paint();
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(StrokeConfig.strokeWidth);
            mPaint.setStyle(Paint.Style.FILL);

            Path path = new Path();
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p3.x, p3.y);
            path.close();
            canvas.drawPath(path, mPaint);

        } else if (buttonType.equals("right")) {
            // Mirror of the left branch: the apex lies right of center and the base edge left of
            // it. Here p2 is the top corner and p3 the bottom, the reverse of the left branch,
            // which changes only the path's winding, not the filled shape.
            triangleSize = MathSymbolRenderer.getSymbolSize(context, canvas); // Use the same triangle size for arrows

            Point p = new Point();
            p.x = getWidth() / 2;
            p.y = getHeight() / 2;

            Point p1 = new Point();
            p1.x = (int) (p.x + (triangleSize * Math.sqrt(3) / 2 - triangleSize / 2 / Math.sqrt(3)));
            p1.y = p.y;

            Point p2 = new Point();
            p2.x = (int) (p.x - (triangleSize / 2 / Math.sqrt(3)));
            p2.y = (int) (p.y - triangleSize / 2);

            Point p3 = new Point();
            p3.x = (int) (p.x - (triangleSize / 2 / Math.sqrt(3)));
            p3.y = (int) (p.y + triangleSize / 2);

            Paint mPaint = new Paint();
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(StrokeConfig.strokeWidth);
            mPaint.setStyle(Paint.Style.FILL);

            Path path = new Path();
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p3.x, p3.y);
            path.close();
            canvas.drawPath(path, mPaint);

        } else if (buttonType.equals("Caps")) {
            // The outline fits a square of side L, which is 0.9 times the symbol size. The apex b
            // is L/2 above the center and the shaft bottom f-g is L/2 below it. The shaft is 0.6L
            // wide.
            float maxEdgeLength = MathSymbolRenderer.getSymbolSize(context, canvas) * 0.9F ;

            // Outline of an up arrow around center a: head b-c-d, shaft e-f-g-h
            Point a = new Point();
            a.x = getWidth() / 2;
            a.y = getHeight() / 2;

            Point b = new Point();
            b.x = a.x;
            b.y = (int) (a.y - maxEdgeLength / 2);

            Point c = new Point();
            // The head's base corners c and d extend 6 px beyond the shaft on each side. They sit
            // 1 px below center, level with the shaft tops e and h. With L of 40 and center (100,
            // 60): b (100, 40), c (82, 61), d (118, 61), e (88, 61), h (112, 61), f (88, 80), g
            // (112, 80).
            c.x = (int) (a.x - (maxEdgeLength * 0.6F / 2) - 6);
            c.y = a.y + 1;

            Point d = new Point();
            d.x = (int) (a.x + (maxEdgeLength * 0.6F / 2) + 6);
            d.y = c.y;

            Point e = new Point();
            e.x = (int) (a.x - (maxEdgeLength * 0.6F / 2));
            e.y = c.y;

            Point f = new Point();
            f.x = e.x;
            f.y = (int) (a.y + maxEdgeLength / 2);

            Point g = new Point();
            g.x = (int) (a.x + (maxEdgeLength * 0.6F / 2));
            g.y = f.y;

            Point h = new Point();
            h.x = g.x;
            h.y = d.y;

            // Traced b, c, e, f, g, h, d and closed back to b. The result is one seven-sided
            // outline that reads correctly either stroked or filled.
            Path mPath = new Path();
            mPath.moveTo(b.x, b.y);
            mPath.lineTo(c.x, c.y);
            mPath.lineTo(e.x, e.y);
            mPath.lineTo(f.x, f.y);
            mPath.lineTo(g.x, g.y);
            mPath.lineTo(h.x, h.y);
            mPath.lineTo(d.x, d.y);
            mPath.close();

            Paint mPaint = new Paint();
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(StrokeConfig.strokeWidth);
            // Apart from pressed, this is the only place where a field changes how a glyph is
            // drawn.
            if (filled) {
                mPaint.setStyle(Paint.Style.FILL);
            } else {
                mPaint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawPath(mPath, mPaint);

        } else if (buttonType.equals("Del")) {
            // A pointed tab. B is the left tip on the center line, and C, D, E, F form a square of
            // side height on the right, with the tip taking the remaining 0.8 of the symbol size.
            // For a symbol size of 50 and center (100, 60): B (55, 60), C (95, 85), D (145, 85), E
            // (145, 35), F (95, 35).
            float length = (float) (MathSymbolRenderer.getSymbolSize(context, canvas) * 1.8); // Total width of the shape
            float height = MathSymbolRenderer.getSymbolSize(context, canvas); // Side length of the box part

            Point A = new Point();
            A.x = getWidth() / 2;
            A.y = getHeight() / 2;

            Point B = new Point();
            B.x = (int) (A.x - length / 2f);
            B.y = A.y;

            Point C = new Point();
            C.x = (int) (B.x + (length - height));
            C.y = (int) (A.y + height / 2f);

            Point D = new Point();
            D.x = (int) (C.x + height);
            D.y = C.y;

            Point E = new Point();
            E.x = D.x;
            E.y = (int) (D.y - height);

            Point F = new Point();
            F.x = (int) (E.x - height);
            F.y = E.y;

            // Calculate positions for X markers within the shape
            Point X1 = new Point();
            // Each X point starts at a square corner and moves toward the opposite corner. The
            // shift is 3 times each coordinate difference divided by the corner-to-corner length,
            // which keeps the cross inside the box. With a side of 50 the diagonal is about 70.7,
            // so each shift is about 2.1 px before the int cast. That puts X1 at (97, 82) near C
            // and X3 at (142, 37) near E; X2 sits near D and X4 near F.
            X1.x = (int) (C.x + (E.x - C.x) * 3 / Math.sqrt((E.x - C.x) * (E.x - C.x) + (C.y - E.y) * (C.y - E.y)));
            X1.y = (int) (C.y - (C.y - E.y) * 3 / Math.sqrt((C.x - D.x) * (C.x - D.x) + (C.y - E.y) * (C.y - E.y)));

            Point X2 = new Point();
            X2.x = (int) (D.x - (D.x - F.x) * 3 / Math.sqrt((D.x - F.x) * (D.x - F.x) + (D.y - F.y) * (D.y - F.y)));
            X2.y = (int) (D.y - (D.y - F.y) * 3 / Math.sqrt((D.x - F.x) * (D.x - F.x) + (D.y - F.y) * (D.y - F.y)));

            Point X3 = new Point();
            X3.x = (int) (E.x - (E.x - C.x) * 3 / Math.sqrt((E.x - C.x) * (E.x - C.x) + (C.y - E.y) * (C.y - E.y)));
            X3.y = (int) (E.y + (C.y - E.y) * 3 / Math.sqrt((E.x - C.x) * (E.x - C.x) + (D.y - E.y) * (D.y - E.y)));

            Point X4 = new Point();
            X4.x = (int) (F.x + (D.x - F.x) * 3 / Math.sqrt((D.x - F.x) * (D.x - F.x) + (D.y - F.y) * (D.y - F.y)));
            X4.y = (int) (F.y + (D.y - F.y) * 3 / Math.sqrt((D.x - F.x) * (D.x - F.x) + (D.y - F.y) * (D.y - F.y)));

            // This local paint hides the field. STROKE draws the outline and the cross as lines,
            // and anti-aliasing smooths the diagonal strokes.
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(StrokeConfig.strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);

            // One path holds three contours: the closed outline B-C-D-E-F-B, then the diagonals
            // X1-X3 and X2-X4. Each diagonal starts with moveTo, so it does not join the outline.
            Path path = new Path();
            path.moveTo(B.x, B.y);
            path.lineTo(C.x, C.y);
            path.lineTo(D.x, D.y);
            path.lineTo(E.x, E.y);
            path.lineTo(F.x, F.y);
            path.lineTo(B.x, B.y);
            path.moveTo(X1.x, X1.y);
            path.lineTo(X3.x, X3.y);
            path.moveTo(X2.x, X2.y);
            path.lineTo(X4.x, X4.y);
            path.close();

            canvas.drawPath(path, paint);

        } else if (buttonType.equals("Enter")) {
            // A left-pointing head at the left end of a horizontal line, with a short upward tick
            // at the right end. length is twice the symbol size and height equals it, so B lies
            // one symbol size left of center and E one symbol size right.
            float length = MathSymbolRenderer.getSymbolSize(context, canvas) * 2; // Length of direction line
            float height = MathSymbolRenderer.getSymbolSize(context, canvas); // Height of the arrow head

            Point A = new Point();
            A.x = getWidth() / 2;
            A.y = getHeight() / 2;

            Point B = new Point();
            B.x = (int) (A.x - length / 2f);
            B.y = A.y;

            Point C = new Point();
            // C and D are the back corners of an equilateral head of side height. They sit
            // sqrt(3)/2 of height to the right of tip B, and height/2 above and below it. For a
            // symbol size of 40 and center (100, 60): B (60, 60), C (94, 40), D (94, 80), E (140,
            // 60).
            C.x = (int) (B.x + Math.sqrt(3) * height / 2);
            C.y = (int) (B.y - height / 2f );

            Point D = new Point();
            D.x = C.x;
            D.y = (int) (C.y + height);

            Point E = new Point();
            E.x = (int) (B.x + length);
            E.y = B.y;

            Point F = new Point();
            F.x = E.x;
            // F is 7 px above E, and the stroke below ends a further 0.3 of height above F. The
            // tick is therefore 7 plus the truncated 0.3*height long: 19 px for a height of 40.
            F.y = E.y - 7;

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(StrokeConfig.strokeWidth);
            paint.setStyle(Paint.Style.FILL);

            Path path = new Path();
            path.moveTo(B.x, B.y);
            path.lineTo(C.x, C.y);
            path.lineTo(D.x, D.y);
            path.close();

            // The head is drawn filled first. The same paint then switches to STROKE so the line
            // and tick draw as lines of the configured stroke width.
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.STROKE);
            Path path1 = new Path();
            path1.moveTo(B.x, B.y);
            path1.lineTo(E.x, E.y);
            path1.moveTo(E.x, E.y);
            path1.lineTo(F.x, F.y - (int) (height * 0.3));
            path1.close();

            canvas.drawPath(path1, paint);

        } else if (buttonType.equals("msqrt")) {
            // Both root keys use drawRoot with "x" first. They differ only in the second string:
            // "2" for msqrt and "y" for mroot.
            MathSymbolRenderer.drawRoot("x", "2", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mroot")) {
            MathSymbolRenderer.drawRoot("x", "y", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mfrac")) {
            MathSymbolRenderer.drawFraction(getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("msin")) {
            // The plain trigonometric, hyperbolic and ln keys draw their function name as text.
            // Each type is that name with a leading m.
            MathSymbolRenderer.drawText("sin", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mcos")) {
            MathSymbolRenderer.drawText("cos", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mtan")) {
            MathSymbolRenderer.drawText("tan", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mcot")) {
            MathSymbolRenderer.drawText("cot", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("msec")) {
            MathSymbolRenderer.drawText("sec", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mcsc")) {
            MathSymbolRenderer.drawText("csc", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("marcsin")) {
            // These keys draw the function name with a "-1" superscript through drawSuperscript
            // instead of plain text.
            MathSymbolRenderer.drawSuperscript("sin", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("marccos")) {
            MathSymbolRenderer.drawSuperscript("cos", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("marctan")) {
            MathSymbolRenderer.drawSuperscript("tan", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("marccot")) {
            MathSymbolRenderer.drawSuperscript("cot", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("marcsec")) {
            MathSymbolRenderer.drawSuperscript("sec", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("marccsc")) {
            MathSymbolRenderer.drawSuperscript("csc", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("msinh")) {
            // The hyperbolic names get the same treatment as the trigonometric ones above: plain
            // text for the functions, a "-1" superscript for the keys that follow.
            MathSymbolRenderer.drawText("sinh", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mcosh")) {
            MathSymbolRenderer.drawText("cosh", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mtanh")) {
            MathSymbolRenderer.drawText("tanh", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mcoth")) {
            MathSymbolRenderer.drawText("coth", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("msech")) {
            MathSymbolRenderer.drawText("sech", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mcsch")) {
            MathSymbolRenderer.drawText("csch", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("marsinh")) {
            MathSymbolRenderer.drawSuperscript("sinh", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("marcosh")) {
            MathSymbolRenderer.drawSuperscript("cosh", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("martanh")) {
            MathSymbolRenderer.drawSuperscript("tanh", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("marcoth")) {
            MathSymbolRenderer.drawSuperscript("coth", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("marsech")) {
            MathSymbolRenderer.drawSuperscript("sech", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("marcsch")) {
            MathSymbolRenderer.drawSuperscript("csch", "-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mln")) {
            MathSymbolRenderer.drawText("ln", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mpow")) {
            MathSymbolRenderer.drawSuperscript("x", "y", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mgamma")) {
            MathSymbolRenderer.drawText("\u0393", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mzeta")) {
            MathSymbolRenderer.drawText("\u03b6", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("msum")) {
            MathSymbolRenderer.drawText("\u2211", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mproduct")) {
            MathSymbolRenderer.drawText("\u220f", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mlog2")) {
            // drawSubscript takes a base, a subscript and a third string. The log keys pass an
            // empty third string, while mcompleset further down passes "(B)".
            MathSymbolRenderer.drawSubscript("log", "2", "", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mlog10")) {
            MathSymbolRenderer.drawSubscript("log", "10", "", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("loge")) {
            MathSymbolRenderer.drawText("e", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("factorial")) {
            MathSymbolRenderer.drawText("n\uff01", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("pi")) {
            MathSymbolRenderer.drawText("\u03c0", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("infin")) {
            MathSymbolRenderer.drawText("\u221e", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("eulergamma")) {
            MathSymbolRenderer.drawText("\u03b3", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("catalan")) {
            MathSymbolRenderer.drawText("G", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("goldenratio")) {
            MathSymbolRenderer.drawText("\u03c8", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mfunc")) {
            MathSymbolRenderer.drawText("func", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mseries")) {
            MathSymbolRenderer.drawText("Taylor", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mlimit")) {
            // The three limit keys share one renderer call and differ only in the direction
            // string: empty, "+" or "-".
            MathSymbolRenderer.drawLimit("", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mlimitp")) {
            MathSymbolRenderer.drawLimit("+", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mlimitm")) {
            MathSymbolRenderer.drawLimit("-", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mintegrate2")) {
            MathSymbolRenderer.drawDefiniteIntegral(getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mintegrate")) {
            MathSymbolRenderer.drawIntegral(getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mdiff")) {
            MathSymbolRenderer.drawDerivative(getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mdiff2")) {
            // mdiff2 reuses the superscript layout with "(n)" above "y" rather than a dedicated
            // derivative call.
            MathSymbolRenderer.drawSuperscript("y","(n)", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mdiffp")) {
            MathSymbolRenderer.drawPartialDerivative("\u2202", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mequslv")) {
            MathSymbolRenderer.drawText("solve", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mode")) {
            MathSymbolRenderer.drawText("ode", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mpde")) {
            MathSymbolRenderer.drawText("pde", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mmatdot")) {
            MathSymbolRenderer.drawText("a\u00b7b", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mmatcross")) {
            MathSymbolRenderer.drawText("a\u00d7b", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mmatt")) {
            // The matrix transpose, inverse and adjugate keys all draw "A" with a superscript;
            // only the superscript string differs.
            MathSymbolRenderer.drawSuperscript("A","T", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mmatinv")) {
            MathSymbolRenderer.drawSuperscript("A","-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mmatadju")) {
            MathSymbolRenderer.drawSuperscript("A","*", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mmatrank")) {
            MathSymbolRenderer.drawText("R(A)", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mmatdet")) {
            MathSymbolRenderer.drawText("|A|", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mmatlu")) {
            MathSymbolRenderer.drawText("LU", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mmatqr")) {
            MathSymbolRenderer.drawText("QR", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mmatrix")) {
            MathSymbolRenderer.drawText("A", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mmatdiag")) {
            MathSymbolRenderer.drawText("Diag", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mmateigval")) {
            MathSymbolRenderer.drawText("EigVal", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mmateigvec")) {
            MathSymbolRenderer.drawText("EigVec", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mcollect")) {
            // These algebra labels are looked up by resource id through StringResources instead of
            // being written as literals here.
            MathSymbolRenderer.drawText(StringResources.getString(2131689678), getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mfactor")) {
            MathSymbolRenderer.drawText(StringResources.getString(2131689697), getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mexpand")) {
            MathSymbolRenderer.drawText(StringResources.getString(2131689693), getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mratsimp")) {
            MathSymbolRenderer.drawText(StringResources.getString(2131689806), getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("msimplify")) {
            MathSymbolRenderer.drawText(StringResources.getString(2131689811), getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mpolysubs")) {
            MathSymbolRenderer.drawText(StringResources.getString(2131689814), getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mlcm")) {
            MathSymbolRenderer.drawText(StringResources.getString(2131689733), getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mgcd")) {
            MathSymbolRenderer.drawText(StringResources.getString(2131689698), getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("back")) {
            // The back key has its own renderer call instead of a text label.
            MathSymbolRenderer.drawBack(getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mcomxi")) {
            MathSymbolRenderer.drawText("i", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mcomxre")) {
            MathSymbolRenderer.drawText("Re", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mcomxim")) {
            MathSymbolRenderer.drawText("Im", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mcomxabs")) {
            // The absolute value and conjugate keys pass only the variable "z"; the renderer
            // supplies the surrounding notation.
            MathSymbolRenderer.drawAbsoluteValue("z", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mcomxconj")) {
            MathSymbolRenderer.drawConjugate("z", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mbinomial")) {
            // Unlike the other renderer calls, drawBinomial takes the view size before its three
            // strings.
            MathSymbolRenderer.drawBinomial(getWidth(), getHeight(), "C", "n", "m", context, canvas);
        } else if (buttonType.equals("fset")) {
            MathSymbolRenderer.drawText("{, ... ,}", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("interval1")) {
            MathSymbolRenderer.drawText("[ , ]", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("interval2")) {
            MathSymbolRenderer.drawText("( , )", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("interval3")) {
            MathSymbolRenderer.drawText("[ , )", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("interval4")) {
            MathSymbolRenderer.drawText("( , ]", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("memptyset")) {
            MathSymbolRenderer.drawText("\u03a6", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mnset")) {
            MathSymbolRenderer.drawText("N", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mnplusset")) {
            // The positive naturals key uses the subscript layout with "+" under "N" and an empty
            // third string.
            MathSymbolRenderer.drawSubscript("N","+","", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("mzset")) {
            MathSymbolRenderer.drawText("Z", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mrset")) {
            MathSymbolRenderer.drawText("R", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("inset")) {
            MathSymbolRenderer.drawText("\u2208", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("issubset")) {
            MathSymbolRenderer.drawText("\u2286", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("issuperset")) {
            MathSymbolRenderer.drawText("\u2287", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("interset")) {
            MathSymbolRenderer.drawText("\u2229", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("unionset")) {
            MathSymbolRenderer.drawText("\u222a", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("mcompleset")) {
            MathSymbolRenderer.drawSubscript("C","A","(B)", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("ChiSquared")) {
            // The statistics keys are drawn with drawSuperscript or drawText, using
            // distribution-style labels.
            MathSymbolRenderer.drawSuperscript("\u03c7","2", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("Normal")) {
            MathSymbolRenderer.drawText("N(\u03bc,\u03c3)", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("FDistribution")) {
            MathSymbolRenderer.drawText("F(m,n)", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("StudentT")) {
            MathSymbolRenderer.drawText("t(n)", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("PStats")) {
            MathSymbolRenderer.drawText("P{X}", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("EStats")) {
            MathSymbolRenderer.drawText("E(X)", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("Poisson")) {
            MathSymbolRenderer.drawText("\u03c0(\u03bb)", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("Binomial")) {
            MathSymbolRenderer.drawText("b(n,p)", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("RSVar")) {
            MathSymbolRenderer.drawText("D(X)", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("RSStd")) {
            MathSymbolRenderer.drawText("\u03c3(X)", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("Die")) {
            MathSymbolRenderer.drawText("Die(X)", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("Uniform")) {
            MathSymbolRenderer.drawText("U(a,b)", getWidth(), getHeight(), context, canvas
            );
        } else if (buttonType.equals("Exponential")) {
            MathSymbolRenderer.drawText("Exp(\u03b8)", getWidth(), getHeight(), context, canvas
            );

        } else if (buttonType.equals("IFT")) {
            // The inverse transform keys use the same "-1" superscript layout as the inverse
            // function keys.
            MathSymbolRenderer.drawSuperscript("FT","-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("ILT")) {
            MathSymbolRenderer.drawSuperscript("LT","-1", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("IMT")) {
            MathSymbolRenderer.drawSuperscript("MT","-1", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("Clr") || buttonType.equals("Run")) {
            // Handle the common logic of Clr and Run
            Bitmap icon = null;

            // The bitmap is decoded from its resource on every draw, and only the resource id
            // differs between the two keys.
            if (buttonType.equals("Clr")) {
                icon = BitmapFactory.decodeResource(getResources(), 2131165474);
            } else if (buttonType.equals("Run")) {
                icon = BitmapFactory.decodeResource(getResources(), 2131165522);
            }
            // Define source rect (the original bitmap size)
            Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());

            // Calculate the size of the square based on the smaller dimension
            int squareSize = Math.min(src.width(), src.height());
            // size is the largest square no bigger than the bitmap's shorter side or either view
            // dimension. The icon is therefore never drawn larger than its decoded size and always
            // fits in the view. The whole bitmap is mapped onto that square, so a non-square
            // bitmap is stretched to it. For a 96 by 96 icon in a 200 by 80 view: size 80, left
            // 60, top 0, destination (60, 0, 140, 80).
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            int size = Math.min(Math.min(squareSize, viewWidth), viewHeight); // Ensure square is within bounds

            // Calculate left and top to center the square
            int left = (viewWidth - size) / 2;
            // Integer division, so an odd leftover pixel ends up below or to the right: in an 81
            // px tall view with size 80, top is 0.
            int top = (viewHeight - size) / 2;

            // Define destination rect (the square rect centered in view)
            Rect dst = new Rect(left, top, left + size, top + size);

            // Draw the bitmap with the calculated source and destination
            canvas.drawBitmap(icon, src, dst, paint);

        } else if (buttonType.equals("arrow")) {
            // The geometry and plot keys draw short English labels as plain text.
            MathSymbolRenderer.drawText("Arrow", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("text")) {
            MathSymbolRenderer.drawText("Text", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("point")) {
            MathSymbolRenderer.drawText("Point", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("line")) {
            MathSymbolRenderer.drawText("Line", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("polygon")) {
            MathSymbolRenderer.drawText("Polygon", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("circle")) {
            MathSymbolRenderer.drawText("Circle", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("ellipse")) {
            MathSymbolRenderer.drawText("Ellipse", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("arc")) {
            MathSymbolRenderer.drawText("Arc", getWidth(), getHeight(), context, canvas);
        } else if (buttonType.equals("plot")) {
            MathSymbolRenderer.drawText("Plot", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("parametric_plot")) {
            MathSymbolRenderer.drawText("Parametric", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("implicit_plot")) {
            MathSymbolRenderer.drawText("Implicit", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("polar_plot")) {
            MathSymbolRenderer.drawText("Polar", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("list_plot")) {
            MathSymbolRenderer.drawText("List", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("bar_chart")) {
            MathSymbolRenderer.drawText("Bar", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("scatter_plot")) {
            MathSymbolRenderer.drawText("Scatter", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("contour_plot")) {
            MathSymbolRenderer.drawText("Contour", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("plot_vector_field")) {
            MathSymbolRenderer.drawText("Vector", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("plot_slope_field")) {
            MathSymbolRenderer.drawText("Slope", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("plot3d")) {
            // The 3D plot keys follow the same pattern, adding a "3D" suffix to the label.
            MathSymbolRenderer.drawText("Plot3D", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("spherical_plot3d")) {
            MathSymbolRenderer.drawText("Spherical3D", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("cylindrical_plot3d")) {
            MathSymbolRenderer.drawText("Cylindrical3D", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("implicit_plot3d")) {
            MathSymbolRenderer.drawText("Implicit3D", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("list_plot3d")) {
            MathSymbolRenderer.drawText("List3D", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("parametric_plot3d")) {
            MathSymbolRenderer.drawText("Parametric3D", getWidth(), getHeight(), context, canvas);

        } else if (buttonType.equals("plot_vector_field3d")) {
            MathSymbolRenderer.drawText("Vector3D", getWidth(), getHeight(), context, canvas);

        } else {
            // Fallback for any type with no branch above: the type string itself is drawn as the
            // label.
            MathSymbolRenderer.drawText(buttonType, getWidth(), getHeight(), context, canvas);
        }
    }
}
