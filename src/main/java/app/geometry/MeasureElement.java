/*
 * Draws one measurement label (a point or shape label, a two-point distance, a point-to-line
 * distance, an angle, a slope, or a perimeter, area, radius or length) for geometry objects named
 * in childKeys. Those names are resolved through GeometryUtil.findByName on every call. type picks
 * a draw method and its matching measure method. Draw methods write text pieces left to right by
 * advancing the given PointF's x, and measure methods add up the same pieces' widths. draw caches
 * that size through computeSize, and hitTest reuses it. position must be set before draw, hitTest,
 * translate or toXml, since the constructors leave it null.
 */
package app.geometry;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import geometry.DrawUtil;
import geometry.GeometryUtil;
import config.ProductConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MeasureElement {
    /**
     * Label anchor in model coordinates. draw maps it with GeometryUtil.toScreen, and hitTest
     * compares it against points after converting the cached size with toUnits.
     */
    public PointF position;
    /**
     * Selects what is drawn: 0 point label, 1 compound label, 2 distance between two points, 3
     * point-to-line distance, 4 angle, 5 slope, and 6 to 9 perimeter, area, radius and length.
     * Other values draw nothing and leave the size unchanged.
     */
    public int type;
    /**
     * Cached label size in screen units, as returned by the measure methods. A zero in either
     * field makes draw call computeSize.
     */
    public Float width;
    public Float height;
    /**
     * Object names looked up with findByName. Types 0, 1, 5 and 6-9 read index 0, type 2 reads
     * indexes 0 and 1, type 3 reads a point then a line, and type 4 reads three points.
     */
    public List childKeys;
    /**
     * Paint for the main text, while symbolPaint draws shape marks and lowered point names.
     * setSelected recolours both, so the label changes colour on its next draw.
     */
    public Paint textPaint;
    public Paint symbolPaint;
    /**
     * Set only by hitTest; while it is true, draw outlines the label in blue.
     */
    public Boolean hit;
    public boolean selected;

    /**
     * Sizes start at zero so the first draw measures the label. Text sizes come from
     * ProductConfig, and both paints start black.
     */
    public MeasureElement() {
        width = height = 0f;
        childKeys = new ArrayList<>();
        hit = false;
        selected = false;
        textPaint = new Paint();
        textPaint.setTextSize(ProductConfig.labelTextSize);
        textPaint.setColor(Color.BLACK);
        symbolPaint = new Paint();
        symbolPaint.setTextSize(ProductConfig.symbolTextSize);
        symbolPaint.setColor(Color.BLACK);
    }
    public MeasureElement(int _type) {
        this();
        type = _type;
    }
    /**
     * Measures if needed, outlines the label when hit, then dispatches on type. The PointF from
     * toScreen goes to the draw methods, which move its x as they write.
     */
    public void draw(List objects, Canvas canvas) {
        // Only a zero width or height triggers measurement, so a nonzero cached size is reused as
        // long as it stays nonzero.
        if (width == 0 || height == 0) computeSize(objects);
        PointF sp = GeometryUtil.toScreen(position);
        if (hit) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLUE);
            textPaint.setStrokeWidth(1);
            canvas.drawRect(new RectF(sp.x, sp.y, sp.x + width, sp.y + height), paint);
        }

        // Types 0 and 1 hand drawing to the referenced object's own drawLabel and skip it when the
        // lookup yields null. The cast throws if the name resolves to another kind of object.
        if (type == 0) {
            PointGeo pg = (PointGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
            if (pg != null) pg.drawLabel(sp, objects, textPaint, symbolPaint, canvas);
        } else if (type == 1) {
            CompoundGeo cp = (CompoundGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
            if (cp != null) cp.drawLabel(sp, objects, textPaint, symbolPaint, canvas);
        } else if (type == 2) {
            drawPairValue(sp, objects, textPaint, canvas);
        } else if (type == 3) {
            drawDistance(sp, objects, textPaint, canvas);
        } else if (type == 4) {
            drawAngle(sp, objects, textPaint, canvas);
        } else if (type == 5) {
            drawSlope(sp, objects, textPaint, canvas);
        } else if (type >=6 && type <= 9) {
            // 周长， 面积，半径，长度
            drawSymbolMeasure(sp, objects, textPaint, canvas);
        }
    }

    /**
     * Writes ∠, then the three point names in childKeys order, then the angle in degrees, and
     * returns sp advanced past the whole label.
     */
    public PointF drawAngle(PointF sp, List objects, Paint textPaint, Canvas canvas) {
        List<Float> size;
        List<Float> partSize;

        String str = "∠";
        partSize = DrawUtil.measureText(str, textPaint);
        DrawUtil.drawText(sp, str, textPaint, canvas);
        // Each piece's width moves sp.x so the next piece starts where the previous one ended;
        // index 1 of a size list is the height.
        sp.x += partSize.get(0);

        PointGeo pg = (PointGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
        // measureLabel gives the width used to step past the name that drawHeader writes, so both
        // are called with the same paints.
        partSize = pg.measureLabel(objects, textPaint, symbolPaint);
        pg.drawHeader(sp, objects, textPaint, symbolPaint, canvas);
        sp.x += partSize.get(0);

        PointGeo pg2 = (PointGeo)GeometryUtil.findByName((String) childKeys.get(1), objects);
        size = pg2.measureLabel(objects, textPaint, symbolPaint);
        pg2.drawHeader(sp, objects, textPaint, symbolPaint, canvas);
        sp.x += size.get(0);

        PointGeo pg3 = (PointGeo)GeometryUtil.findByName((String) childKeys.get(2), objects);
        size = pg3.measureLabel(objects, textPaint, symbolPaint);
        pg3.drawHeader(sp, objects, textPaint, symbolPaint, canvas);
        sp.x += size.get(0);

        // angleBetween receives the second point first, then the first and third. Its radian
        // result is scaled by 180/π, so π/2 becomes 90.0°.
        double angle = GeometryUtil.angleBetween(pg2.position, pg.position, pg3.position) * 180 / Math.PI;
        // String.format without a locale uses the default one, so the decimal separator can be a
        // comma here, unlike in toXml.
        str = (String.format(" = %.1f°", angle));
        size = DrawUtil.measureText(str, textPaint);
        DrawUtil.drawText(sp, str, textPaint, canvas);
        sp.x += size.get(0);

        return sp;
    }

    /**
     * Stores index 0 of the measure result as width and index 1 as height. For types 0 and 1 a
     * null lookup leaves the old size, so draw calls this again while a dimension stays zero.
     */
    public void computeSize(List objects) {
        if (type == 0) {
            PointGeo pg = (PointGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
            if (pg != null) {
                List<Float> r = pg.measure(objects, textPaint, symbolPaint);
                height = r.get(1);
                width = r.get(0);
            }
        } else if (type == 1) {
            CompoundGeo cp = (CompoundGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
            if (cp != null) {
                List<Float> r = cp.measure(objects, textPaint, symbolPaint);
                height = r.get(1);
                width = r.get(0);
            }
        } else if (type == 2) {
            List<Float> r = measurePairValue(objects, textPaint, symbolPaint);
            height = r.get(1);
            width = r.get(0);
        } else if (type == 3) {
            List<Float> r = measureDistance(objects, textPaint, symbolPaint);
            height = r.get(1);
            width = r.get(0);
        } else if (type == 4) {
            List<Float> r = measureAngle(objects, textPaint, symbolPaint);
            height = r.get(1);
            width = r.get(0);
        } else if (type == 5) {
            List<Float> r = measureSlope(objects, textPaint, symbolPaint);
            height = r.get(1);
            width = r.get(0);
        } else if (type >=6 && type <= 9) {
            // 周长， 面积，半径，长度
            List<Float> r = measureSymbolMeasure(objects, textPaint, symbolPaint);
            height = r.get(1);
            width = r.get(0);
        }
    }

    /**
     * Draws d(P, AB) = value, where P is the first child and A and B are the first two children of
     * the referenced line. The value comes from the line's stored points rather than from A and B.
     */
    public PointF drawDistance(PointF sp, List objects, Paint textPaint, Canvas canvas) {
        List<Float> size;

        PointGeo pg = (PointGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
        LineElement le = (LineElement)GeometryUtil.findByName((String) childKeys.get(1), objects);
        PointGeo pg2 = (PointGeo)GeometryUtil.findByName((String) le.children.get(0), objects);
        PointGeo pg3 = (PointGeo)GeometryUtil.findByName((String) le.children.get(1), objects);

        float distance = 0f;

        // Line types 0, 2, 3 and 4 store two points in le.points; type 1 stores a point plus an
        // angle as a Float, so the second entry is cast differently. Any other type leaves the
        // distance at 0.
        if (le.type == 0 || le.type == 2 || le.type == 3 || le.type == 4) {
            distance = GeometryUtil.pointToLineDistance((PointF) le.points.get(0), (PointF) le.points.get(1), pg.position);
        } else if (le.type == 1 || le.type == 2) {
            distance = GeometryUtil.distanceToLineAtAngle((PointF) le.points.get(0), (Float) le.points.get(1), pg.position);
        }

        // These literal pieces, d(, a comma-space and ) = value, are what measureDistance measures
        // together as the single string d(, ) = value.
        String str = ("d(");
        size = DrawUtil.measureText(str, textPaint);
        DrawUtil.drawText(sp, str, textPaint, canvas);
        sp.x += size.get(0);

        size = pg.measureLabel(objects, textPaint, symbolPaint);
        pg.drawHeader(sp, objects, textPaint, symbolPaint, canvas);
        sp.x += size.get(0);

        str = (", ");
        size = DrawUtil.measureText(str, textPaint);
        DrawUtil.drawText(sp, str, textPaint, canvas);
        sp.x += size.get(0);

        size = pg2.measureLabel(objects, textPaint, symbolPaint);
        pg2.drawHeader(sp, objects, textPaint, symbolPaint, canvas);
        sp.x += size.get(0);

        size = pg3.measureLabel(objects, textPaint, symbolPaint);
        pg3.drawHeader(sp, objects, textPaint, symbolPaint, canvas);
        sp.x += size.get(0);

        // %.1f rounds to one decimal, so 3.456 is shown as 3.5.
        str = (String.format(") = %.1f", distance));
        size = DrawUtil.measureText(str, textPaint);
        DrawUtil.drawText(sp, str, textPaint, canvas);
        sp.x += size.get(0);

        return sp;
    }

    /**
     * Draws the two point names side by side, followed by the straight-line distance between their
     * positions. For example, positions (0,0) and (3,4) give AB = 5.0.
     */
    public PointF drawPairValue(PointF sp, List objects, Paint textPaint, Canvas canvas) {
        List<Float> size;

        PointGeo pg = (PointGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
        size = pg.measureLabel(objects, textPaint, symbolPaint);
        pg.drawHeader(sp, objects, textPaint, symbolPaint, canvas);
        sp.x += size.get(0);

        PointGeo pg2 = (PointGeo)GeometryUtil.findByName((String) childKeys.get(1), objects);
        size = pg2.measureLabel(objects, textPaint, symbolPaint);
        pg2.drawHeader(sp, objects, textPaint, symbolPaint, canvas);
        sp.x += size.get(0);

        // The distance is narrowed to float before formatting.
        float distance = (float) GeometryUtil.distance(pg.position, pg2.position);
        String str = (String.format(" = %.1f", distance));
        size = DrawUtil.measureText(str, textPaint);
        DrawUtil.drawText(sp, str, textPaint, canvas);
        sp.x += size.get(0);

        return sp;
    }

    /**
     * Draws a header letter, then an optional shape mark and the compound's point names as
     * subscripts in symbolPaint, then the computed value, and returns sp advanced past it all.
     */
    public PointF drawSymbolMeasure(PointF sp, List objects, Paint textPaint, Canvas canvas) {
        List<Float> size = new ArrayList<>();
        String headerstr = null;
        // Header letters pair with the value computed below: 6 C with perimeterOf, 7 S with
        // areaOf, 8 R with radiusOf, 9 L with lengthOf.
        if (type == 6) headerstr = "C";
        else if (type == 7) headerstr = "S";
        else if (type == 8) headerstr = "R";
        else if (type == 9) headerstr = "L";
        if (headerstr != null) {
            size = DrawUtil.measureText(headerstr, textPaint);
            DrawUtil.drawText(sp, headerstr, textPaint, canvas);
            sp.x += size.get(0);
        }

        // Symbols and point names are lowered by half the header height to sit as subscripts; this
        // reads size.get(1), which throws if no header was measured, so type must be 6-9 here.
        float deltay = (float) (size.get(1) * 0.5);

        // 符号标志
        CompoundGeo cp = (CompoundGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
        // Arcs get ⌒ and circles get ⊙. Triangles get Δ, whether a polygon with three children or
        // a regular polygon with three edges. Any other shape draws no mark.
        String shapestr = null;
        if (cp instanceof ArcFigure) shapestr = ("⌒");
        else if (cp instanceof CircleFigure) shapestr = ("⊙");
        else if (cp instanceof PolygonGeo && ((PolygonGeo) cp).children.size() == 3|| cp instanceof RegularPolygon && ((RegularPolygon)cp).edgeCount == 3) shapestr = ("Δ");
        if (shapestr != null) {
            List<Float> partSize = DrawUtil.measureText(shapestr, symbolPaint);
            DrawUtil.drawText(new PointF(sp.x, sp.y + deltay), shapestr, symbolPaint, canvas);
            sp.x += partSize.get(0);
        }

        // 各个点的符号
        for (int i = 0; i < cp.children.size(); i ++) {
            // Only children that resolve to PointGeo are written, in cp.children order; other
            // children are skipped.
            GeometryObject go = GeometryUtil.findByName((String) cp.children.get(i), objects);
            if (go instanceof PointGeo) {
                List<Float> partSize = go.measureLabel(objects, symbolPaint, symbolPaint);
                go.drawHeader(new PointF(sp.x, sp.y + deltay), objects, symbolPaint, symbolPaint, canvas);
                sp.x += partSize.get(0);
            }
        }

        // 值
        String str = null;
        // The value text starts with " = " because the header letter was already drawn.
        if (type == 6) {
            str = String.format(" = %.1f", GeometryUtil.perimeterOf(cp, objects));
        } else if (type == 7) {
            str = String.format(" = %.1f", GeometryUtil.areaOf(cp, objects));
        } else if (type == 8) {
            str = String.format(" = %.1f", GeometryUtil.radiusOf(cp, objects));
        } else if (type == 9) {
            str = String.format(" = %.1f", GeometryUtil.lengthOf(cp, objects));
        }
        if (str != null) {
            size = DrawUtil.measureText(str, textPaint);
            DrawUtil.drawText(sp, str, textPaint, canvas);
            sp.x += size.get(0);
        }

        return sp;
    }

    /**
     * Draws K, the line's first two point names as lowered subscripts, and the slope as the
     * tangent of the line angle. Math.tan takes radians, so an angle of π/4 shows 1.0.
     */
    public PointF drawSlope(PointF sp, List objects, Paint textPaint, Canvas canvas) {
        List<Float> size;

        String str = ("K");
        size = DrawUtil.measureText(str, textPaint);
        DrawUtil.drawText(sp, str, textPaint, canvas);
        sp.x += size.get(0);

        // Subscripts drop by half the height of K; a K 20 units tall lowers them by 10.
        float deltay = (float) (size.get(1) * 0.5);

        LineElement le = (LineElement)GeometryUtil.findByName((String) childKeys.get(0), objects);
        PointGeo pg2 = (PointGeo)GeometryUtil.findByName((String) le.children.get(0), objects);
        PointGeo pg3 = (PointGeo)GeometryUtil.findByName((String) le.children.get(1), objects);

        size = pg2.measureLabel(objects, symbolPaint, symbolPaint);
        pg2.drawHeader(new PointF(sp.x, sp.y + deltay), objects, symbolPaint, symbolPaint, canvas);
        sp.x += size.get(0);

        size = pg3.measureLabel(objects, symbolPaint, symbolPaint);
        pg3.drawHeader(new PointF(sp.x, sp.y + deltay), objects, symbolPaint, symbolPaint, canvas);
        sp.x += size.get(0);

        // For a vertical line only " = " is written, with no number after it.
        if (GeometryUtil.isNotVertical(pg2.position, pg3.position)) {
            str = (String.format(" = %.1f", Math.tan(GeometryUtil.lineAngle(pg2.position, pg3.position))));
        } else {
            str = (" = ");
        }
        size = DrawUtil.measureText(str, textPaint);
        DrawUtil.drawText(sp, str, textPaint, canvas);
        sp.x += size.get(0);

        return sp;
    }

    /**
     * Width is the three point label widths plus the width of one string holding the angle mark
     * and value. Height is the tallest of these; for example, labels 10, 10 and 12 wide with a
     * 60-wide value string give 92.
     */
    public List measureAngle(List objects, Paint textPaint, Paint symbolPaint) {
        List<Float> size = new ArrayList<>();
        size.add(0f);
        size.add(0f);

        List<Float> subSize = new ArrayList<>();
        subSize.add(0f);
        subSize.add(0f);

        PointGeo pg = (PointGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
        PointGeo pg2 = (PointGeo)GeometryUtil.findByName((String) childKeys.get(1), objects);
        PointGeo pg3 = (PointGeo)GeometryUtil.findByName((String) childKeys.get(2), objects);

        List<Float> partSize;
        partSize = pg.measureLabel(objects, textPaint, symbolPaint);
        subSize.set(0, subSize.get(0) + partSize.get(0));
        subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));
        partSize = pg2.measureLabel(objects, textPaint, symbolPaint);
        subSize.set(0, subSize.get(0) + partSize.get(0));
        subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));
        partSize = pg3.measureLabel(objects, textPaint, symbolPaint);
        subSize.set(0, subSize.get(0) + partSize.get(0));
        subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));

        double angle = GeometryUtil.angleBetween(pg2.position, pg.position, pg3.position) * 180 / Math.PI;
        String str = (String.format("∠ = %.1f°)", angle));
        List<Float> valueSize = DrawUtil.measureText(str, textPaint);
        size.set(0, valueSize.get(0));
        size.set(1, valueSize.get(1));
        size.set(0, size.get(0) + subSize.get(0));
        size.set(1, Math.max(size.get(1), subSize.get(1)));

        return size;
    }

    /**
     * Computes the same distance as drawDistance only to learn how wide the formatted value is.
     * Widths are summed and heights maxed as in measureAngle.
     */
    public List measureDistance(List objects, Paint textPaint, Paint symbolPaint) {
        List<Float> size = new ArrayList<>();
        size.add(0f);
        size.add(0f);

        List<Float> subSize = new ArrayList<>();
        subSize.add(0f);
        subSize.add(0f);

        PointGeo pg = (PointGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
        LineElement le = (LineElement)GeometryUtil.findByName((String) childKeys.get(1), objects);
        PointGeo pg2 = (PointGeo)GeometryUtil.findByName((String) le.children.get(0), objects);
        PointGeo pg3 = (PointGeo)GeometryUtil.findByName((String) le.children.get(1), objects);

        List<Float> partSize;
        partSize = pg.measureLabel(objects, textPaint, symbolPaint);
        subSize.set(0, subSize.get(0) + partSize.get(0));
        subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));
        partSize = pg2.measureLabel(objects, textPaint, symbolPaint);
        subSize.set(0, subSize.get(0) + partSize.get(0));
        subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));
        partSize = pg3.measureLabel(objects, textPaint, symbolPaint);
        subSize.set(0, subSize.get(0) + partSize.get(0));
        subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));

        float distance = 0f;

        if (le.type == 0 || le.type == 2 || le.type == 3 || le.type == 4) {
            distance = GeometryUtil.pointToLineDistance((PointF) le.points.get(0), (PointF) le.points.get(1), pg.position);
        } else if (le.type == 1 || le.type == 2) {
            distance = GeometryUtil.distanceToLineAtAngle((PointF) le.points.get(0), (Float) le.points.get(1), pg.position);
        }

        String str = (String.format("d(, ) = %.1f", distance));
        List<Float> valueSize = DrawUtil.measureText(str, textPaint);
        size.set(0, valueSize.get(0));
        size.set(1, valueSize.get(1));
        size.set(0, size.get(0) + subSize.get(0));
        size.set(1, Math.max(size.get(1), subSize.get(1)));

        return size;
    }

    /**
     * For example, labels 12 and 10 wide with heights 20 and 18, plus " = 5.0" measuring 40 by 22,
     * give width 62 and height 22.
     */
    public List measurePairValue(List objects, Paint textPaint, Paint symbolPaint) {
        List<Float> size = new ArrayList<>();
        size.add(0f);
        size.add(0f);

        List<Float> subSize = new ArrayList<>();
        subSize.add(0f);
        subSize.add(0f);

        PointGeo pg = (PointGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
        PointGeo pg2 = (PointGeo)GeometryUtil.findByName((String) childKeys.get(1), objects);

        List<Float> partSize;
        partSize = pg.measureLabel(objects, textPaint, symbolPaint);
        subSize.set(0, subSize.get(0) + partSize.get(0));
        subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));
        partSize = pg2.measureLabel(objects, textPaint, symbolPaint);
        subSize.set(0, subSize.get(0) + partSize.get(0));
        subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));

        float distance = (float) GeometryUtil.distance(pg.position, pg2.position);
        String str = (String.format(" = %.1f", distance));
        List<Float> valueSize = DrawUtil.measureText(str, textPaint);
        size.set(0, valueSize.get(0));
        size.set(1, valueSize.get(1));
        size.set(0, size.get(0) + subSize.get(0));
        size.set(1, Math.max(size.get(1), subSize.get(1)));

        return size;
    }

    /**
     * Width sums the lowered point names, the shape mark and the value string. That string
     * includes the header letter, as in C = 12.0, so one measurement covers both.
     */
    public List measureSymbolMeasure(List objects, Paint textPaint, Paint symbolPaint) {
        List<Float> size = new ArrayList<>();
        size.add(0f);
        size.add(0f);

        List<Float> subSize = new ArrayList<>();
        subSize.add(0f);
        subSize.add(0f);

        // 符号标志
        CompoundGeo cp = (CompoundGeo)GeometryUtil.findByName((String) childKeys.get(0), objects);
        List<Float> partSize = new ArrayList<>();
        for (int i = 0; i < cp.children.size(); i ++) {
            GeometryObject go = GeometryUtil.findByName((String) cp.children.get(i), objects);
            if (go instanceof PointGeo) {
                partSize = go.measureLabel(objects, symbolPaint, symbolPaint);
                subSize.set(0, subSize.get(0) + partSize.get(0));
                subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));
            }
        }
        // Starts empty so isEmpty can tell whether a mark applies, following the same shape rules
        // as drawSymbolMeasure.
        String shapestr = "";
        if (cp instanceof ArcFigure) shapestr = ("⌒");
        else if (cp instanceof CircleFigure) shapestr = ("⊙");
        else if (cp instanceof PolygonGeo && ((PolygonGeo) cp).children.size() == 3 || cp instanceof RegularPolygon && ((RegularPolygon)cp).edgeCount == 3) shapestr = ("Δ");
        if (!shapestr.isEmpty()) {
            partSize = DrawUtil.measureText(shapestr, symbolPaint);
            subSize.set(0, subSize.get(0) + partSize.get(0));
            subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));
        }

        // 值
        List<Float> valueSize = new ArrayList<>();
        String str = "";
        if (type == 6) {
            float v = GeometryUtil.perimeterOf(cp, objects);
            str = String.format("C = %.1f", v);
        } else if (type == 7) {
            float v = GeometryUtil.areaOf(cp, objects);
            str = String.format("S = %.1f", v);
        } else if (type == 8) {
            float v = GeometryUtil.radiusOf(cp, objects);
            str = String.format("R = %.1f", v);
        } else if (type == 9) {
            float v = GeometryUtil.lengthOf(cp, objects);
            str = String.format("L = %.1f", v);
        }
        // valueSize stays empty when type is outside 6-9, and the height adjustment below would then
        // throw.
        if (!str.isEmpty()) {
            valueSize = DrawUtil.measureText(str, textPaint);
            size.set(0, valueSize.get(0));
            size.set(1, valueSize.get(1));
        }

        size.set(0, size.get(0) + subSize.get(0));
        size.set(1, Math.max(size.get(1), subSize.get(1)));
        // Adds 30% of the value text height on top of the tallest part, so a height of 22 becomes
        // 28.6; measureSlope does the same.
        size.set(1, (float)(size.get(1) + valueSize.get(1) * 0.3));

        return size;
    }

    /**
     * Follows drawSlope's layout: subscripts measured with symbolPaint, K = value measured with
     * textPaint, and the extra 30% of height.
     */
    public List measureSlope(List objects, Paint textPaint, Paint symbolPaint) {
        List<Float> size = new ArrayList<>();
        size.add(0f);
        size.add(0f);

        List<Float> subSize = new ArrayList<>();
        subSize.add(0f);
        subSize.add(0f);

        LineElement le = (LineElement)GeometryUtil.findByName((String) childKeys.get(0), objects);
        PointGeo pg2 = (PointGeo)GeometryUtil.findByName((String) le.children.get(0), objects);
        PointGeo pg3 = (PointGeo)GeometryUtil.findByName((String) le.children.get(1), objects);

        List<Float> partSize;
        partSize = pg2.measureLabel(objects, symbolPaint, symbolPaint);
        subSize.set(0, subSize.get(0) + partSize.get(0));
        subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));
        partSize = pg3.measureLabel(objects, symbolPaint, symbolPaint);
        subSize.set(0, subSize.get(0) + partSize.get(0));
        subSize.set(1, Math.max(subSize.get(1), partSize.get(1)));

        String str = "";
        // Uses the same vertical test as drawSlope, so the measured text matches the drawn text,
        // including the bare K = case.
        if (GeometryUtil.isNotVertical(pg2.position, pg3.position)) {
            str = (String.format("K = %.1f", Math.tan(GeometryUtil.lineAngle(pg2.position, pg3.position))));
        } else {
            str = "K = ";
        }
        List<Float> valueSize = DrawUtil.measureText(str, textPaint);
        size.set(0, valueSize.get(0));
        size.set(1, valueSize.get(1));
        size.set(0, size.get(0) + subSize.get(0));
        size.set(1, Math.max(size.get(1), subSize.get(1)));
        size.set(1, (float)(size.get(1) + valueSize.get(1) * 0.3));

        return size;
    }

    // shifts the label position by the given offset
    public void translate(PointF dest, PointF offset, List objects) {
        // A new PointF is assigned rather than mutating position, so holders of the old PointF
        // keep the old value. For example, (1,2) shifted by (0.5,-1) becomes (1.5,1).
        float offsetx = position.x + offset.x;
        float offsety = position.y + offset.y;
        position = new PointF(offsetx, offsety);
    }

    /**
     * Wraps one Geo element per child inside Childs, writing each object's uuid rather than the
     * name held in childKeys.
     */
    public String toXml(List objects) {
        String xml = "<Childs>";
        for (int i = 0; i < childKeys.size(); i ++) {
            GeometryObject pg = GeometryUtil.findByName((String) childKeys.get(i), objects);
            xml += String.format("<Geo Key=\"%s\"/>", pg.uuid);
        }
        xml += ("</Childs>");
        // Coordinates are written with %.1f, so precision beyond one decimal is lost, and the
        // separator is always a '.'.
        String r = String.format(Locale.ROOT, "<Measure Type=\"%d\" X=\"%.1f\" Y=\"%.1f\">%s</Measure>", type, position.x, position.y, xml);
        return r;
    }

    /**
     * Both ends of each range are inclusive. The box spans x from position.x to position.x + w and
     * y from position.y − h to position.y, so position (2,5) with a 3 by 1 size hits x 2 to 5 and
     * y 4 to 5.
     */
    public Boolean hitTest(PointF p) {
        // hit is cleared first, so a miss also removes the outline on the next draw.
        hit = false;
        // The cached size is in screen units and is converted with toUnits to be compared in the
        // same units as position.
        float w = GeometryUtil.toUnits(width);
        float h = GeometryUtil.toUnits(height);
        if (p.x >= position.x && p.x <= position.x + w && p.y <= position.y && p.y >= position.y - h) {
            hit = true;
        }
        return hit;
    }

    /**
     * Selected labels draw white text and symbols, otherwise black, overwriting any colour set on
     * these paints elsewhere.
     */
    public void setSelected(boolean _selected) {
        selected = _selected;
        if (selected) {
            textPaint.setColor(Color.WHITE);
            symbolPaint.setColor(Color.WHITE);
        } else {
            textPaint.setColor(Color.BLACK);
            symbolPaint.setColor(Color.BLACK);
        }
    }
}
