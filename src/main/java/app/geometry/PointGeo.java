/*
 * Models a single point that can be dragged, hit-tested, drawn as a circle and serialized as a
 * Point element. Its sign gives it a label made of a letter and a numeric suffix. getLetter and
 * getSuffixNumber split sign in base 26, and the draw, measure and label methods combine the two
 * parts. hitTest stores its result in hovered, which CompoundGeo reads to decide which segment
 * ends follow a drag.
 */
package app.geometry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import geometry.DrawUtil;
import geometry.GeometryUtil;

public class PointGeo extends GeometryObject {

    public float labelOffset;
    public PointF position;
    public String trackObject;     // Object UUID
    public int trackIndex;         // Segment index in the tracked object
    public Boolean movable;
    public int sign;               // Identity flag. Can be used to distinguish between different points on the object to be labeled.

    public PointGeo(PointF point) {
        position = point;
        this.labelOffset = hitTolerance + strokeWidth * 3;
        priority = 10;
        this.trackObject = "";
        // -1 marks a point that tracks no segment; PolygonGeo numbers its segments from 1.
        this.trackIndex = -1;
        // A new point starts hovered, so owners treat it as a dragged end until the next hitTest
        // updates the flag.
        this.movable = hovered = true;
        this.sign = 0;
    }

    @Override
    public void draw(List<GeometryObject> objects, Canvas canvas) {
        PointF screenPoint = GeometryUtil.toScreen(this.position);
        Paint paint = new Paint();

        if(hovered) {
            paint.setColor(selectedColor);
        }
        else {
            paint.setColor(color);
        }
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(screenPoint.x, screenPoint.y, hitTolerance, paint);

        // Only positive signs get a label; sign 0 means unlabeled.
        if(sign > 0) {
            int suffix = getSuffixNumber();
            String ch = getLetter();
            DrawUtil.drawPointLabel(this.position, ch, suffix, canvas);
        }
    }

    @Override
    public PointF drawLabel(PointF p, List<GeometryObject> objects, Paint labelPaint, Paint textBoxPaint, Canvas canvas) {
        PointF titlePoint = drawHeader(p, objects, labelPaint, textBoxPaint, canvas);
        String positionTxt = String.format(":(%.1f,%.1f)", this.position.x, this.position.y);
        List<Float> positionTxtDimen = DrawUtil.measureText(positionTxt, labelPaint);
        DrawUtil.drawText(titlePoint, positionTxt, labelPaint, canvas);
        // Returns the point just past the drawn coordinates, so a caller can continue on the same
        // baseline.
        return new PointF(titlePoint.x + positionTxtDimen.get(0), titlePoint.y);
    }

    @Override
    public PointF drawHeader(PointF p, List<GeometryObject> objects, Paint labelPaint, Paint textBoxPaint, Canvas canvas) {
        int suffix = getSuffixNumber();
        String ch = getLetter();
        List<Float> letterSize = DrawUtil.measureText(ch, labelPaint);
        DrawUtil.drawText(p, ch, labelPaint, canvas);
        List<Float> suffixSize = new ArrayList<>();
        if(suffix != 0) {
            String suffixTxt = String.format("%d", suffix);
            suffixSize = DrawUtil.measureText(suffixTxt, labelPaint);
            // The suffix goes right after the letter and 0.3 of the letter's height lower, as a
            // subscript on a canvas whose y grows downward.
            PointF suffixP = new PointF(p.x + letterSize.get(0), (float)(p.y + letterSize.get(1) * 0.3));
            DrawUtil.drawText(suffixP, suffixTxt, labelPaint, canvas);
        }
        else {
            suffixSize.add(0.0f);
            suffixSize.add(0.0f);
        }
        // Example: from p (0,0), a letter 10 wide and a suffix 6 wide return (16,0). Without a
        // suffix, the zero widths leave the result at the letter's end.
        PointF nextPoint = new PointF(p.x + letterSize.get(0) + suffixSize.get(0), p.y);
        return nextPoint;
    }

    @Override
    public Boolean isDependentOn(GeometryObject other, List<GeometryObject> p) {
        // Any point within hitDistance of this one counts as dependent, so two coincident points
        // depend on each other.
        if(other instanceof PointGeo &&
            GeometryUtil.distance(((PointGeo)other).position, this.position) <= hitDistance) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public List<Float> measure(List<GeometryObject> objects, Paint labelPaint, Paint textBoxPaint) {
        List<Float> sizes = new ArrayList<>();
        String labelText = getLabelText(objects);
        List<Float> sizeText = DrawUtil.measureText(labelText, labelPaint);
        sizes.add(sizeText.get(0));
        // The 1.3 factor leaves room for the suffix that drawHeader draws 0.3 letter heights
        // lower.
        if(getSuffixNumber() == 0) {
            sizes.add(sizeText.get(1));
        }
        else {
            sizes.add((float)(sizeText.get(1)*1.3));
        }
        return sizes;
    }

    @Override
    public List<Float> measureLabel(List<GeometryObject> objects, Paint labelPaint, Paint textBoxPaint) {
        List<Float> letterSize = DrawUtil.measureText(getLetter(), labelPaint);
        List<Float> suffixSize = new ArrayList<>();
        if(getSuffixNumber() > 0) {
            suffixSize = DrawUtil.measureText(String.format("%d", getSuffixNumber()), labelPaint);
        }
        else {
            suffixSize.add(0.0f);
            suffixSize.add(0.0f);
        }

        List<Float> sizes = new ArrayList<>();
        sizes.add(letterSize.get(0) + suffixSize.get(0));
        // The height counts 0.3 of the suffix height, mirroring drawHeader's offset; with no
        // suffix, the zero entries leave just the letter size.
        sizes.add((float)(letterSize.get(1) + suffixSize.get(1) * 0.3));
        return sizes;
    }

    @Override
    public void movePoint(PointF pos, PointF delta, List<GeometryObject> objects) {
        if(!movable) return;
        // delta is applied as a displacement, not as an absolute position; pos is ignored here. A
        // non-movable point keeps its position even when its owner moves it.
        this.position = new PointF(this.position.x + delta.x, this.position.y + delta.y);
    }

    @Override
    public String getText(List<GeometryObject> objects) {
        //<Point X="" Y="" TrackObj="0" TrackIndex="0" Move="False" Sign="0" Key="c7d81c8f-1916-47f4-b1b8-ca8239ad10a8"/>
        String text = String.format(Locale.ROOT, "<Point X=\"%.6f\" Y=\"%.6f\" TrackObj=\"%s\" TrackIndex=\"%d\" Move=\"%s\" Sign=\"%d\" Key=\"%s\" SelectOrderId=\"%d\"/>",
                this.position.x, this.position.y,
                this.trackObject.isEmpty() ? "" : this.trackObject, this.trackIndex,
                this.movable ? "True" : "False", this.sign, this.uuid, this.priority);
        return text;
    }

    @Override
    public Boolean hitTest(List<GeometryObject> objects, PointF P) {
        // Besides answering, this overwrites hovered, so the latest hit test decides which points
        // CompoundGeo's adjust methods treat as dragged.
        if(GeometryUtil.distance(P, this.position) <= hitDistance) {
            this.hovered = true;
        }
        else {
            this.hovered = false;
        }

        return this.hovered;
    }

    public String getLabelText(List<GeometryObject> objects) {
        // Example: sign 28 gives letter B and suffix 1, so the text is B1:(x,y) with one decimal
        // per coordinate.
        if(this.sign == 0) {
            return "";
        }
        int suffix = getSuffixNumber();
        String ch = getLetter();

        String suffixTxt = "";
        if(suffix != 0) {
            suffixTxt = String.format("%d", suffix);
        }
        String positionTxt = String.format(":(%.1f,%.1f)", this.position.x, this.position.y);
        return ch + suffixTxt + positionTxt;
    }

    public String getLetter() {
        // Maps sign onto 1..26 and adds 64 to get A..Z. Sign 1 gives A, 26 gives Z, and 27 gives A
        // again.
        int charNum = this.sign % 26 == 0 ? 26 : this.sign % 26;
        String ch = String.format("%c", charNum+64);
        return ch;
    }

    public int getSuffixNumber() {
        int suffix = this.sign / 26;
        // Sign 0 marks an unlabeled point, which has no suffix.
        if(this.sign == 0) return 0;
        // Multiples of 26 belong to the previous round. Sign 26 gives suffix 0 (Z), 52 gives
        // suffix 1 (Z1), and 53 gives suffix 2 (A2).
        return this.sign % 26 == 0 ? suffix - 1 : suffix;
    }
}
