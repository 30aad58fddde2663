/*
 * Models straight-line figures, chosen by the integer type, together with constructed ones:
 * parallels, perpendiculars, bisectors, tangents, chords, midpoints and parallelogram points.
 * computePoints looks up the child points and figures by name in the geometries list and fills the
 * inherited points cache. Each cache entry is either a PointF position or a Float angle, and draw,
 * hitTest, getValueText and computePoint all read the cache by index, so each type's layout must
 * stay the same across these methods. Dragging goes through movePoint, which either moves the
 * children or calls translate to re-snap the attached points (subChildren). createPoint and
 * updatePoint make hidden points that follow the figure, and their trackIndex selects one of two
 * stored lines.
 */
package app.geometry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import geometry.DrawUtil;
import geometry.GeometryUtil;

/**
 * The type field is inherited, and nearly every method branches on it. Types 0 to 4 are built
 * directly from two child points, and negative types are built from other figures.
 */
public class LineElement extends CompoundGeo {
    // Types:
    // 0: Line Segment
    // 1: Line
    // 2: Ray
    // 3: Vector
    // 4: Segment with assigned length
    // <0: lines constructed from other objects
    public Float assignLength; // used by type 4
    /**
     * assignLength is read only by type 4's computePoints and by updateAttrs, which writes it out
     * for every type.
     */
    public LineElement(int lineType) {
        super();
        type = lineType;

        assignLength = 0f;
        priority = 20;
        tag = "Line";
    }
    /**
     * The perpendicular (-2) needs only its base line as a child, and every other type needs at
     * least two children. A three-point angle bisector, with three children, passes.
     */
    public Boolean hasEnoughPoints() {
        if (type != -2 && children.size() < 2)
            return false;
        if (type == -2 && children.size() < 1)
            return false;
        return true;
    }
    /**
     * Vectors (3) and parallelogram points (-8) show "V", and all other types show the solidus.
     * drawHeader, measure and measureLabel use this symbol as the leading label text.
     */
    public String getSymbol() {
        if (type == 3 || type == -8)
            return "V";
        return "／"; // full width solidus
    }
    @Override
    public void draw(List<GeometryObject> geometries, Canvas canvas) {
        // Hidden figures and figures whose children are still being collected draw nothing.
        if (!hasEnoughPoints() || !visible)
            return;
        // The cache is computed lazily, and only when it is empty. A non-empty cache from an
        // earlier computePoints is drawn as it stands.
        if (this.points.size() == 0)
            computePoints(geometries);
        // For types 0 to 4, computePoints can clear the cache and return early, for example when
        // the two points coincide. This check stops the index reads below. Negative types check
        // sizes inside their own branches, if they check at all.
        if (type >=0 && type <=4 && this.points.size() < 2)
            return;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The hover state set by hitTest switches to the selection colour and width.
        if (this.hovered) {
            paint.setColor(selectedColor);
            paint.setStrokeWidth(selectedStrokeWidth);
        } else {
            paint.setColor(this.color);
            paint.setStrokeWidth(this.strokeWidth);
        }
        // Types 0, 2, 3, 4 and -8 cache two PointF entries and are drawn as segments. Types 1, -1,
        // -3 and -2 cache a point followed by a Float angle and are drawn as full lines through
        // that point.
        if (this.type == 0) {
            DrawUtil.drawLine((PointF) this.points.get(0), (PointF) this.points.get(1), paint, canvas);
        } else if (this.type == 1) {
            PointF p0 = (PointF) this.points.get(0);
            // For a line the second entry is an angle rather than a point, so drawLineAtAngle
            // draws an unbounded line through p0.
            Float slopeAngle = (Float) this.points.get(1);
            DrawUtil.drawLineAtAngle(p0, slopeAngle, paint, canvas);
        } else if (this.type == 2) {
            // A ray's second entry is the endpoint at the edge of the view found in computePoints,
            // so an ordinary segment draw produces the ray.
            DrawUtil.drawLine((PointF) this.points.get(0), (PointF) this.points.get(1), paint, canvas);
        } else if (this.type == 3) {
            DrawUtil.drawLine((PointF) this.points.get(0), (PointF) this.points.get(1), paint, canvas);
            // The arrowhead sits on the second point, giving the vector its direction.
            drawArrowHead((PointF) this.points.get(0), (PointF) this.points.get(1), canvas); //p0, p1, canvas
        } else if (this.type == 4) {
            DrawUtil.drawLine((PointF) this.points.get(0), (PointF) this.points.get(1), paint, canvas);
        } else if (this.type == -1 || this.type == -3 || this.type == -8) { //Para Distance LineE || Parallel Line LineE || Parallelogram Pt
            if (this.type == -1 || this.type == -3) { //Parallel Distance LineE || Parallel Line LineE
                PointF p0 = (PointF) this.points.get(0);
                Float slopeAngle = (Float) this.points.get(1);
                DrawUtil.drawLineAtAngle(p0, slopeAngle, paint, canvas);
            } else { //Parallelogram Pt, LineE
                DrawUtil.drawLine((PointF) this.points.get(0), (PointF) this.points.get(1), paint, canvas);
                drawArrowHead((PointF) this.points.get(0), (PointF) this.points.get(1), canvas); //p0, p1, canvas
            }
        } else if (this.type == -2) { //Perpendicular LineE
            PointF p0 = (PointF) this.points.get(0);
            Float slopeAngle = (Float) this.points.get(1);
            DrawUtil.drawLineAtAngle(p0, slopeAngle, paint, canvas);
        } else if (this.type == -4) { //BiSector
            // A bisector of two lines caches three entries: the anchor and two angles, both of
            // which are drawn. A bisector of an angle given by three points caches only the anchor
            // and one angle.
            if (this.children.size() == 2 && this.points.size() == 3) {
                PointF p0 = (PointF) this.points.get(0);
                Float slopeAngle = (Float) this.points.get(1);
                DrawUtil.drawLineAtAngle(p0, slopeAngle, paint, canvas);
                p0 = (PointF) this.points.get(0);
                Float slopeAngle2 = (Float) this.points.get(2);
                DrawUtil.drawLineAtAngle(p0, slopeAngle2, paint, canvas);
            } else if (this.children.size() == 3 && this.points.size() == 2) {
                PointF p0 = (PointF) this.points.get(0);
                Float slopeAngle = (Float) this.points.get(1);
                DrawUtil.drawLineAtAngle(p0, slopeAngle, paint, canvas);
            }
        } else if (this.type == -5 || this.type == -7) { //Tangent, Chord
            // A tangent at a point on the circle caches two entries. From an outside point it
            // caches three, giving two tangent lines. A chord caches its two touch points and is
            // drawn as a bounded segment. From a point inside the circle the cache stays empty and
            // no branch draws anything.
            if (this.type == -5 && this.points.size() == 2) {
                PointF p0 = (PointF) this.points.get(0);
                Float slopeAngle = (Float) this.points.get(1);
                DrawUtil.drawLineAtAngle(p0, slopeAngle, paint, canvas);
            } else if (this.type == -5 && this.points.size() == 3) { //exterior pt
                PointF p0 = (PointF) this.points.get(0);
                Float slopeAngle = (Float) this.points.get(1);
                DrawUtil.drawLineAtAngle(p0, slopeAngle, paint, canvas);
                p0 = (PointF) this.points.get(0);
                Float slopeAngle2 = (Float) this.points.get(2);
                DrawUtil.drawLineAtAngle(p0, slopeAngle2, paint, canvas);
            } else if (this.type == -7 && this.points.size() == 2) {
                DrawUtil.drawSegment((PointF) this.points.get(0), (PointF) this.points.get(1), paint, canvas);
            }
        } else if (this.type == -6) { //Midpoint
            // The midpoint is drawn as a dot whose radius is hitTolerance. Its point is converted to
            // screen coordinates here, while the line helpers take unit coordinates.
            PointF p0 = GeometryUtil.toScreen((PointF) this.points.get(0));
            canvas.drawCircle(p0.x, p0.y, hitTolerance, paint);
        }
    }
    @Override
    public void computePoints(List<GeometryObject> geometries) {
        // The perpendicular keeps its old cache, because the next step compares it with the new
        // positions to tell which base endpoint moved. Every other type rebuilds its cache from an
        // empty list.
        if (!hasEnoughPoints())
            return;
        if (this.type != -2)
            this.points.clear();
        if (this.type >= 0 && this.type <= 3) {
            // Only types 0 to 3 hide themselves when their two points coincide, and the early
            // return below then leaves their cache empty. Type 4 is not checked here.
            PointGeo pt1 = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            PointGeo pt2 = (PointGeo) GeometryUtil.findByName(children.get(1), geometries);
            Boolean isSame = GeometryUtil.isSamePoint(pt1.position, pt2.position);
            this.visible = !isSame;
        }
        // For any other type, a figure already marked invisible also returns here with an empty
        // cache.
        if (!this.visible)
            return;
        if (this.type == 0) {
            // Line Segment
            PointGeo pt1 = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            PointGeo pt2 = (PointGeo) GeometryUtil.findByName(children.get(1), geometries);
            this.points.add(pt1.position);
            this.points.add(pt2.position);
        } else if (this.type == 1) {
            // Line
            PointGeo pt1 = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            PointGeo pt2 = (PointGeo) GeometryUtil.findByName(children.get(1), geometries);
            // A line is cached as its first point plus lineAngle of the two points.
            Float slopeAngle = GeometryUtil.lineAngle(pt1.position, pt2.position);
            this.points.add(pt1.position);
            this.points.add(slopeAngle);
        } else if (this.type == 2) {
            // Ray
            PointGeo pt1 = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            PointGeo pt2 = (PointGeo) GeometryUtil.findByName(children.get(1), geometries);
            PointF endPt = new PointF();
            // The ray is extended to the edge of the view on the side where pt2 lies. If pt2 is to
            // the right of pt1, the endpoint's x is getXMax and its y comes from lineYAt. A
            // vertical ray keeps pt1's x and takes a y limit chosen by comparing the two y values.
            if (GeometryUtil.isNotVertical(pt1.position, pt2.position)) { //slope != Infinity, x2 != x1
                if (pt2.position.x > pt1.position.x)
                    endPt.x = GeometryUtil.getXMax();
                else
                    endPt.x = GeometryUtil.getXMin();
                endPt.y = GeometryUtil.lineYAt(pt1.position, pt2.position, endPt.x);
            } else { // vertical
                endPt.x = pt1.position.x;
                if (pt2.position.y > pt1.position.y)
                    endPt.y = GeometryUtil.getYMin();
                else
                    endPt.y = GeometryUtil.getYMax();
            }
            this.points.add(pt1.position);
            this.points.add(endPt);
        } else if (this.type == 3) {
            // Vector
            PointGeo pt1 = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            PointGeo pt2 = (PointGeo) GeometryUtil.findByName(children.get(1), geometries);
            this.points.add(pt1.position);
            this.points.add(pt2.position);
        } else if (this.type == 4) {
            // Segment with assigned length
            PointGeo pt1 = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            PointGeo pt2 = (PointGeo) GeometryUtil.findByName(children.get(1), geometries);
            // The direction from pt1 to pt2 is kept, but pt2's distance is reset to assignLength.
            // The new position is written back into the child point itself, so dragging pt2 can
            // change only the segment's direction.
            Float slopeAngle = GeometryUtil.pointAngle(pt1.position, pt2.position);
            pt2.position = GeometryUtil.polarPoint(pt1.position, assignLength, slopeAngle);
            this.points.add(pt1.position);
            this.points.add(pt2.position);
        } else if (this.type == -1 || this.type == -3 || this.type == -8) {
            // Parallel Distance LineE, Parallel Line LineE, Parallelogram Pt
            PointGeo tkPt = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            CompoundGeo aLine = (LineElement) GeometryUtil.findByName(children.get(1), geometries);
            PointGeo pt1 = (PointGeo) GeometryUtil.findByName(aLine.children.get(0), geometries);
            PointGeo pt2 = (PointGeo) GeometryUtil.findByName(aLine.children.get(1), geometries);
            // The two parallel types use different angle helpers: normalizedSlopeAngle for -1 and
            // lineAngle for -3. The parallelogram point (-8) never reads angle, so it keeps 0.
            Float angle = 0f;
            if (type == -1) //Para Distance LineE
                angle = GeometryUtil.normalizedSlopeAngle(pt1.position, pt2.position);
            else if (type == -3) //Parallel Line
                angle = GeometryUtil.lineAngle(pt1.position, pt2.position);
            if (this.type == -1 || this.type == -3) {
                this.points.add(tkPt.position);
                this.points.add(angle);
            } else { //Parallelogram Pt
                // The fourth vertex is tkPt + (pt2 − pt1). For example, tkPt (1,2), pt1 (0,0) and
                // pt2 (3,1) give (4,3).
                PointF fourth = new PointF(tkPt.position.x + pt2.position.x - pt1.position.x, tkPt.position.y + pt2.position.y - pt1.position.y);
                // On the first compute there are two children, so the vertex is created as a new
                // PointGeo, appended to geometries, and its uuid is appended as a third child.
                // Later calls find that same point through children[2] and move it.
                if (this.children.size() == 2) {
                    //add the fourth vertex to children
                    GeometryObject fourthPoint = new PointGeo(fourth);
                    geometries.add(fourthPoint);
                    this.children.add(fourthPoint.uuid);
                } else if (this.children.size() == 3) {
                    PointGeo fourthPoint = (PointGeo) GeometryUtil.findByName(this.children.get(2), geometries);
                    fourthPoint.position = fourth;
                }
                // The cache holds the through point and the fourth vertex, so draw shows an arrow
                // from one to the other and hitTest treats them as a segment.
                this.points.add(tkPt.position);
                this.points.add(fourth);
            }
        } else if (this.type == -2) {
            // Perpendicular LineE, subChildren: free point
            CompoundGeo baseLine = (LineElement) GeometryUtil.findByName(children.get(0), geometries); //line
            PointGeo l1 = (PointGeo) GeometryUtil.findByName(baseLine.children.get(0), geometries);
            PointGeo l2 = (PointGeo) GeometryUtil.findByName(baseLine.children.get(1), geometries);
            PointF l1p = GeometryUtil.midpoint(l1.position, l2.position); //pivot point
            Float slopeAngle = GeometryUtil.normalizedSlopeAngle(l1.position, l2.position);
            PointF pt1 = new PointF(0, 0);
            PointF pt2 = new PointF(0, 0);
            PointF piv = new PointF(0, 0);
            PointF lp = new PointF(0, 0);
            Boolean lineChanged = false;
            Boolean endMoved = false;
            // A cache of four entries from the previous call holds [midpoint, angle, l1 position,
            // l2 position]. Any such cache sets lineChanged. If a base endpoint is hovered, pt1
            // becomes the other end's old position, pt2 the dragged end's old position, and piv
            // the dragged end's current position. If both ends are hovered, l2 wins because it is
            // checked second.
            if (this.type == -2 && this.points.size() == 4) { //previous state is available
                lineChanged = true;
                lp = (PointF) this.points.get(0);
                if (l1.hovered) {
                    pt1 = (PointF) this.points.get(3);
                    pt2 = (PointF) this.points.get(2);
                    piv = l1.position;
                    endMoved = true;
                }
                if (l2.hovered) {
                    pt1 = (PointF) this.points.get(2);
                    pt2 = (PointF) this.points.get(3);
                    piv = l2.position;
                    endMoved = true;
                }
            }
            // The cache is rebuilt with the same four-entry layout. Entries 2 and 3 are read only
            // by the next call.
            this.points.clear();
            this.points.add(l1p);
            this.points.add(slopeAngle);
            this.points.add(l1.position);
            this.points.add(l2.position);
            if (lineChanged) {
                Float refAngle, a1, a2;
                for (int i = 0; i < this.subChildren.size(); i++) {
                    PointGeo fPt = (PointGeo) GeometryUtil.findByName(this.subChildren.get(i), geometries);
                    // When neither base endpoint is hovered, each attached point is simply
                    // projected onto the line given by the new midpoint and angle.
                    if (!endMoved) {
                        fPt.position = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), fPt.position);
                        continue;
                    }
                    // pick the side of the pivot the point stays on, keeping its distance
                    Boolean inZone = false;
                    Float zoneSign = 1f;
                    refAngle = GeometryUtil.pointAngle(pt1, pt2);
                    a1 = GeometryUtil.pointAngle(pt1, piv);
                    a2 = GeometryUtil.pointAngle(pt1, fPt.position);
                    // The dragged end is "in zone" if it turned less than a quarter turn past
                    // refAngle. The second clause covers the wrap, where refAngle is in the fourth
                    // quadrant and a1 in the first. The comparisons treat angles as lying in [0,
                    // 2π).
                    if (a1 > refAngle && a1 - refAngle < Math.PI / 2 ||
                            3 * Math.PI / 2 < refAngle && refAngle < 2 * Math.PI && 0 <= a1 && a1 < Math.PI / 2)
                        inZone = true;
                    // In both chains the first matching condition wins. If none matches, zoneSign
                    // stays at its default of 1.
                    if (inZone) {
                        if (a2 > a1 && (a2 - a1 < Math.PI / 2) && a1 < Math.PI / 2)
                            zoneSign = 1f;
                        else if (a2 > a1 && a1 >= Math.PI / 2 && a1 < 3 * Math.PI / 2)
                            zoneSign = -1f;
                        else if (a2 > a1 && a1 >= 3 * Math.PI / 2 && a1 < 2 * Math.PI)
                            zoneSign = 1f;
                        else if (a2 > 0 && a2 < Math.PI / 2 && a1 < 2 * Math.PI && a1 > 3 * Math.PI / 2)
                            zoneSign = 1f;
                        else if (a2 < a1 && a1 >= 0 && a1 < Math.PI / 2)
                            zoneSign = -1f;
                        else if (a2 < a1 && a1 >= Math.PI / 2 && a1 < 3 * Math.PI / 2)
                            zoneSign = 1f;
                        else if (a2 < a1 && a1 >= 3 * Math.PI / 2 && a1 < 2 * Math.PI)
                            zoneSign = -1f;
                        else if (a2 > a1 && a2 >= 3 * Math.PI / 2 && a2 < 2 * Math.PI && a1 >= 0 && a1 < Math.PI / 2)
                            zoneSign = -1f;
                    } else {
                        if (a2 > a1 && a2 >= 0 && a2 < Math.PI && a1 < Math.PI / 2)
                            zoneSign = 1f;
                        else if (a2 > a1 && a1 >= Math.PI / 2 && a1 < 3 * Math.PI / 2)
                            zoneSign = -1f;
                        else if (a2 > a1 && a1 >= 3 * Math.PI / 2 && a1 < 2 * Math.PI)
                            zoneSign = 1f;
                        else if (a2 > 0 && a2 < Math.PI / 2 && a1 < 2 * Math.PI && a1 > 3 * Math.PI / 2)
                            zoneSign = 1f;
                        else if (a2 < a1 && a1 >= Math.PI / 2 && a1 < Math.PI)
                            zoneSign = 1f;
                        else if (a2 < a1 && a1 < Math.PI / 2 && a1 >= 0)
                            zoneSign = -1f;
                        else if (a2 > a1 && a2 >= 3 * Math.PI / 2 && a2 < 2 * Math.PI && a1 < Math.PI / 2 && a1 > 0)
                            zoneSign = -1f;
                        else if (a2 > a1 && a2 >= 3 * Math.PI / 2 && a2 < 2 * Math.PI && a1 == 0)
                            zoneSign = -1f;
                        else if (a2 < a1 && a2 > Math.PI && a2 < 2 * Math.PI && a1 >= 3 * Math.PI / 2 && a1 < 2 * Math.PI)
                            zoneSign = -1f;
                        else if (a2 < a1 && a2 > Math.PI && a2 < 2 * Math.PI && a1 > Math.PI && a1 < 3 * Math.PI / 2)
                            zoneSign = 1f;
                    }
                    // The distance is measured from the old midpoint lp, and the point is placed
                    // that far from the new midpoint along slopeAngle. For example, a distance of
                    // 2 with zoneSign −1 puts the point 2 units in the opposite direction.
                    float dlp1 = (float) GeometryUtil.distance(lp, fPt.position);
                    fPt.position = GeometryUtil.pointAtAngle(l1p, slopeAngle, zoneSign * dlp1);
                }
            }
        } else if (this.type == -4) {
            // BiSector
            if (this.children.size() == 2) {
                // With two children, both are LineElements, and each supplies its own first two
                // points.
                CompoundGeo aLine = (LineElement) GeometryUtil.findByName(children.get(0), geometries); //line 1
                PointGeo pt1 = (PointGeo) GeometryUtil.findByName(aLine.children.get(0), geometries);
                PointGeo pt2 = (PointGeo) GeometryUtil.findByName(aLine.children.get(1), geometries);
                CompoundGeo bLine = (LineElement) GeometryUtil.findByName(children.get(1), geometries); //line 2
                PointGeo pt3 = (PointGeo) GeometryUtil.findByName(bLine.children.get(0), geometries);
                PointGeo pt4 = (PointGeo) GeometryUtil.findByName(bLine.children.get(1), geometries);
                PointF p0 = new PointF();
                Float slopeAngle;
                // Parallel lines have no intersection. The anchor is instead pt1 moved by the
                // halved line-to-line distance along the normalized slope angle, with the sign taken from
                // which line lies above. The stored angle is the lines' own angle.
                if (GeometryUtil.areParallel(pt1.position, pt2.position, pt3.position, pt4.position)) {
                    slopeAngle = GeometryUtil.normalizedSlopeAngle(pt1.position, pt2.position);
                    Float lAngle = GeometryUtil.lineAngle(pt1.position, pt2.position);
                    Float d = GeometryUtil.lineToLineDistance(pt1.position, pt2.position, pt3.position, pt4.position);
                    if (!GeometryUtil.isAbove(pt1.position, pt2.position, pt3.position, pt4.position))
                        d = -d;
                    p0 = GeometryUtil.pointAtAngle(pt1.position, slopeAngle, d / 2);
                    slopeAngle = lAngle;
                } else {
                    p0 = GeometryUtil.lineIntersection(pt1.position, pt2.position, pt3.position, pt4.position);
                    slopeAngle = GeometryUtil.averageAngle(pt1.position, pt2.position, pt3.position, pt4.position);
                }
                // The cache holds the anchor, the angle and the angle plus π/2, which is a second
                // line at right angles. An angle of 0.3 stores 0.3 and about 1.8708. In the
                // parallel case the first angle is the lines' own angle.
                this.points.add(p0);
                this.points.add(slopeAngle);
                this.points.add((float) (slopeAngle + Math.PI / 2));
            } else if (this.children.size() == 3) { //angle
                // With three children, the middle point is the vertex, and averageAngle of the
                // arms vertex-to-first and vertex-to-third gives the bisector's angle.
                PointGeo pt1 = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
                PointGeo p0 = (PointGeo) GeometryUtil.findByName(children.get(1), geometries);
                PointGeo pt3 = (PointGeo) GeometryUtil.findByName(children.get(2), geometries);
                PointF pa = pt1.position;
                PointF pb = p0.position;
                PointF pc = pt3.position;
                Float slopeAngle = GeometryUtil.averageAngle(pa, pb, pb, pc);
                this.points.add(p0.position);
                this.points.add(slopeAngle);
            }
            //move subChildren free pt to lines
            for (int i = 0; i < this.subChildren.size(); i++) {
                PointGeo fPt = (PointGeo) GeometryUtil.findByName(this.subChildren.get(i), geometries);
                int ptIdx = fPt.trackIndex;
                if (ptIdx == -1)
                    ptIdx = 1;
                fPt.position = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(ptIdx), fPt.position);
            }
        } else if (this.type == -5 || this.type == -7) {
            // Tangent, Chord
            PointGeo tkPt = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            // children[0] is the through point, and children[1] must be a CircleFigure supplying
            // the center and radius.
            CircleFigure circ = (CircleFigure) GeometryUtil.findByName(children.get(1), geometries);
            Float r = circ.radius;
            PointF p0 = circ.center;
            // A tangent at a point on the circle needs the distance within 0.001 of the
            // radius. Otherwise a point inside the circle falls through both branches and leaves
            // the cache empty.
            if (Math.abs(GeometryUtil.distance(p0, tkPt.position) - r) < 0.001 && this.type == -5) {
                // At a point on the circle, the cache holds the point plus normalizedSlopeAngle
                // from the point toward the center.
                Float slopeAngle = GeometryUtil.normalizedSlopeAngle(tkPt.position, p0);
                this.points.add(tkPt.position);
                this.points.add(slopeAngle);
            } else if (GeometryUtil.distance(p0, tkPt.position) > r) {
                // For an outside point, the tangent cache holds the point plus one lineAngle per
                // touch point, so two touch points give the three-entry layout. A chord is cached
                // only when exactly two touch points come back.
                List<PointGeo> touchPoints = GeometryUtil.tangentPoints(p0, r, tkPt.position);
                if (this.type == -5) {
                    this.points.add(tkPt.position);
                    for (int i = 0; i < touchPoints.size(); i++) {
                        Float k = GeometryUtil.lineAngle(tkPt.position, touchPoints.get(i).position);
                        this.points.add(k);
                    }
                } else if (this.type == -7 && touchPoints.size() == 2) { // chord, 2 elements in list
                    this.points.add(touchPoints.get(0).position);
                    this.points.add(touchPoints.get(1).position);
                }
            }
            if (this.type == -5) { // tangent
                //move subChildren
                for (int i = 0; i < this.subChildren.size(); i++) {
                    PointGeo fPt = (PointGeo) GeometryUtil.findByName(this.subChildren.get(i), geometries);
                    int ptIdx = fPt.trackIndex;
                    if (ptIdx == -1)
                        ptIdx = 1;
                    // The size check skips attached points whose line is not cached. For example,
                    // when the through point lies inside the circle, the cache is empty.
                    if (this.points.size() > ptIdx)
                        fPt.position = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(ptIdx), fPt.position);
                }
            }
            // Points attached to a chord are projected onto the full line through the two touch
            // points.
            if (this.type == -7 && this.points.size() == 2) { // seg
                //move subChildren
                if (this.subChildren.size() > 0) {
                    Float a = GeometryUtil.lineAngle((PointF) this.points.get(0), (PointF) this.points.get(1));
                    for (int i = 0; i < this.subChildren.size(); i++) {
                        PointGeo fPt = (PointGeo) GeometryUtil.findByName(this.subChildren.get(i), geometries);
                        fPt.position = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), a, fPt.position);
                    }
                }
            }
        } else if (this.type == -6) {
            // Midpoint
            PointGeo pt1 = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            PointGeo pt2 = (PointGeo) GeometryUtil.findByName(children.get(1), geometries);
            // The midpoint is the average of the two child positions. For example, (0,0) and (4,2)
            // give (2,1).
            this.points.add(new PointF((pt1.position.x + pt2.position.x) / 2, (pt1.position.y + pt2.position.y) / 2));
        }
    }
    @Override
    public PointF drawLabel(PointF startPt, List<GeometryObject> geometries, Paint paint, Paint valPaint, Canvas canvas) {
        // The header (symbol and child point names) is drawn first, then ": " and the value text.
        // The returned point lies just past the value text, so the caller can continue drawing on
        // the same line.
        startPt = drawHeader(startPt, geometries, paint, valPaint, canvas);
        String extra = String.format(": ") + getValueText(geometries);
        List<Float> labelSize = DrawUtil.measureText(extra, paint);
        DrawUtil.drawText(startPt, extra, paint, canvas);
        PointF nxtPt = new PointF(startPt.x + labelSize.get(0), startPt.y);
        return nxtPt;
    }
    @Override
    public PointF drawHeader(PointF startPt, List<GeometryObject> geometries, Paint paint, Paint valPaint, Canvas canvas) {
        // The symbol is drawn first. Each PointGeo child's header is then drawn half a
        // symbol-height lower, as a subscript, in valPaint. Children that are not points are
        // skipped. startPt is advanced in place, so the caller's PointF changes too.
        String lineSymbol = getSymbol();
        List<Float> labelSize = DrawUtil.measureText(lineSymbol, paint);
        DrawUtil.drawText(startPt, lineSymbol, paint, canvas);
        startPt.x += labelSize.get(0);
        // The subscript drop is half of the symbol's measured height.
        Float lineDesH = (float) (labelSize.get(1) * 0.5);
        for (int j = 0; j < children.size(); j++) { // sub C
            GeometryObject child = GeometryUtil.findByName(children.get(j), geometries);
            if (child instanceof PointGeo) {
                List<Float> cSize = child.measureLabel(geometries, valPaint, valPaint);
                PointF startP = new PointF(startPt.x, startPt.y + lineDesH);
                child.drawHeader(startP, geometries, valPaint, valPaint, canvas);
                startPt.x += cSize.get(0);
            }
        }
        return startPt;
    }
    @Override
    public List<Float> measure(List<GeometryObject> geometries, Paint paint, Paint valPaint) {
        // The width is the label "symbol: " plus the value text plus all point-child widths. The
        // height is the larger of the label height and the tallest child, plus 30% of the value
        // text height. For example, a label of 12, a child of 10 and a value of 12 give 12 + 3.6 =
        // 15.6.
        List<Float> sizes = new ArrayList<Float>();
        sizes.add(0f);
        sizes.add(0f);
        List<Float> subSize = new ArrayList<Float>();
        subSize.add(0f);
        subSize.add(0f);
        for (int j = 0; j < children.size(); j++) {
            GeometryObject child = GeometryUtil.findByName(children.get(j), geometries);
            if (child instanceof PointGeo) {
                // Children are measured here with paint, while drawHeader measures them with
                // valPaint.
                List<Float> cSize = child.measureLabel(geometries, paint, valPaint);
                subSize.set(0, subSize.get(0) + cSize.get(0));
                subSize.set(1, Math.max(subSize.get(1), cSize.get(1)));
            }
        }
        //add label size
        String labelCon = String.format("%s: ", getSymbol());
        List<Float> labelSize = DrawUtil.measureText(labelCon, paint);
        String valueCon = getValueText(geometries);
        List<Float> valueSize = DrawUtil.measureText(valueCon, paint);
        sizes.set(0, labelSize.get(0) + valueSize.get(0));
        sizes.set(1, labelSize.get(1));
        //add sub Geo size
        sizes.set(0, sizes.get(0) + subSize.get(0));
        sizes.set(1, Math.max(sizes.get(1), subSize.get(1)));
        //Font Adj
        sizes.set(1, (float) (sizes.get(1) + valueSize.get(1) * 0.3));
        return sizes;
    }
    @Override
    public List<Float> measureLabel(List<GeometryObject> geometries, Paint paint, Paint valPaint) {
        // measureLabel sizes only the symbol, ":  " and the point-child names, with no value text
        // and no 30% height adjustment. Children are measured with valPaint, matching drawHeader.
        List<Float> sizes = new ArrayList<Float>();
        sizes.add(0f);
        sizes.add(0f);
        List<Float> subSize = new ArrayList<Float>();
        subSize.add(0f);
        subSize.add(0f);
        for (int j = 0; j < children.size(); j++) {
            GeometryObject child = GeometryUtil.findByName(children.get(j), geometries);
            if (child instanceof PointGeo) {
                List<Float> cSize = child.measureLabel(geometries, valPaint, valPaint);
                subSize.set(0, subSize.get(0) + cSize.get(0));
                subSize.set(1, Math.max(subSize.get(1), cSize.get(1)));
            }
        }
        //add label size
        String labelCon = String.format("%s:  ", getSymbol());
        List<Float> labelSize = DrawUtil.measureText(labelCon, paint);
        sizes.set(0, labelSize.get(0));
        sizes.set(1, labelSize.get(1));
        //add sub Geo size
        sizes.set(0, sizes.get(0) + subSize.get(0));
        sizes.set(1, Math.max(sizes.get(1), subSize.get(1)));
        return sizes;
    }
    @Override
    public void movePoint(PointF p0, PointF del, List<GeometryObject> geometries) {
        // When the figure itself is hovered, a constructed line (any negative type except -6 and
        // -8) ignores the drag and keeps following its inputs.
        if (this.hovered && this.type < 0 && this.type != -6 && this.type != -8)
            return;
        if (this.type == -1 || this.type == -3) {
            // Parallels pass 1 as the child count, where the other branches pass children.size().
            moveChildren(p0, del, geometries, 1);
            moveSubChildren(p0, del, geometries);
        } else if (this.type == 4) { // Segment with assigned length
            // For type 4, a drag on the first point moves the children and attached points. A drag
            // elsewhere, with the segment not hovered, goes to translate. When the segment itself
            // is hovered, nothing moves.
            PointGeo compPt = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            if (!this.hovered && compPt.hovered) {
                moveChildren(p0, del, geometries, children.size());
                moveSubChildren(p0,del, geometries);
            } else if (!this.hovered)
                translate(p0, del, geometries);
        } else if (this.type == -8) { // Parallelogram Pt
            translate(p0, del, geometries);
        } else {
            // This branch handles types 0 to 3 and -6, and the constructed lines that were not
            // hovered (they returned above otherwise). A hovered figure moves its children and
            // attached points. Otherwise translate is called.
            if (this.hovered) {
                moveChildren(p0, del, geometries, children.size());
                moveSubChildren(p0, del, geometries);
            } else
                translate(p0, del, geometries);
        }
    }
    @Override
    public Boolean hitTest(List<GeometryObject> geometries, PointF p0) {
        // hovered is reset on every call and then set again, so the return value and the field
        // always agree. draw, movePoint and translate read the field afterwards.
        this.hovered = false;
        if (!hasEnoughPoints())
            return this.hovered;
        if (!visible)
            return this.hovered;
        // Bounded figures are tested by distance to the cached segment, and lines by distance to
        // the unbounded line, all against hitDistance. A ray is tested against its segment to the
        // edge of the view.
        if (this.type == 0 || this.type == 3 || this.type == 4) {
            //line seg, vec, assigned length seg
            if (GeometryUtil.pointToSegmentDistance((PointF) this.points.get(0), (PointF) this.points.get(1), p0) <= hitDistance)
                this.hovered = true;
        } else if (this.type == 1) {
            //line, hit test not within seg
            if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0) <= hitDistance)
                this.hovered = true;
        } else if (this.type == 2) {
            //ray
            if (GeometryUtil.pointToSegmentDistance((PointF) this.points.get(0), (PointF) this.points.get(1), p0) <= hitDistance)
                this.hovered = true;
        } else if (this.type == -1 || this.type == -3 || this.type == -8) {
            //doesn't conern children Pts
            if (this.type == -1 || this.type == -3) {
                if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0) <= hitDistance)
                    this.hovered = true;
            } else {
                if (GeometryUtil.pointToSegmentDistance((PointF) this.points.get(0), (PointF) this.points.get(1), p0) <= hitDistance)
                    this.hovered = true;
            }
        } else if (this.type == -2) {
            //doesn't conern children Pts
            if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0) <= hitDistance)
                this.hovered = true;
        } else if (this.type == -4) {
            //doesn't conern children Pts
            if (this.children.size() == 2 && this.points.size() == 3) {
                // For a two-line bisector the first line is tested, and the second line only if
                // the first misses.
                if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0) <= hitDistance)
                    this.hovered = true;
                if (!this.hovered) {
                    if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(2), p0) <= hitDistance)
                        this.hovered = true;
                }
            } else if (this.children.size() == 3 && this.points.size() == 2) { // angle
                if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0) <= hitDistance)
                    this.hovered = true;
            }
        } else if (this.type == -5 || this.type == -7) {
            //Tangent, Chord
            //doesn't conern children Pts
            if (this.type == -5 && this.points.size() == 2) {
                if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0) <= hitDistance)
                    this.hovered = true;
            } else if (this.type == -5 && this.points.size() == 3) {
                if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0) <= hitDistance)
                    this.hovered = true;
                if (!this.hovered) {
                    if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(2), p0) <= hitDistance)
                        this.hovered = true;
                }
            } else if (this.type == -7 && this.points.size() == 2) { // chord
                // A chord is tested against the full line through its touch points, not just the
                // segment between them.
                Float a = GeometryUtil.lineAngle((PointF) this.points.get(0), (PointF) this.points.get(1));
                if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), a, p0) <= hitDistance)
                    this.hovered = true;
            }
        } else if (this.type == -6) {
            //Mid-point
            if (GeometryUtil.distance((PointF) this.points.get(0), p0) < hitDistance) {
                this.hovered = true;
            }
        }
        return this.hovered;
    }
    @Override
    public PointGeo createPoint(List<GeometryObject> geometries, PointF p0) {
        // The new point starts at p0 snapped onto the figure, is linked to this figure through
        // trackObject, and gets a priority one lower than the default.
        PointF ptP = computePoint(geometries, -1, p0);
        PointGeo associatedPt = new PointGeo(ptP);
        associatedPt.hidden = true; //asscociated point is always hidden
        associatedPt.trackObject = this.uuid;
        associatedPt.priority--;
        if (this.type == -4 && associatedPt.trackIndex == -1 && this.children.size() == 2 && this.points.size() == 3) { // Bi-sector
            if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0) <= hitDistance)
                associatedPt.trackIndex = 1;
            else if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(2), p0) <= hitDistance)
                associatedPt.trackIndex = 2;
        } else if (this.type == -4 && associatedPt.trackIndex == -1 && this.children.size() == 3) { // Angle
            // A three-point angle bisector has only one line, so its points always track index 1.
            associatedPt.trackIndex = 1;
        } else if (this.type == -5 && this.points.size() == 3) { //Tangent
            if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0) <= hitDistance)
                associatedPt.trackIndex = 1;
            else if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(2), p0) <= hitDistance)
                associatedPt.trackIndex = 2;
        }
        return associatedPt;
    }
    @Override
    public void updatePoint(PointF p0, PointGeo associatedPt, List<GeometryObject> geometries) {
        //hang on Line
        associatedPt.position = computePoint(geometries, associatedPt.trackIndex, p0);
    }
    @Override
    public void updateAttrs() {
        // Locale.ROOT keeps '.' as the decimal separator on any device locale, with six decimals.
        // For example, 2.5 becomes AssignLength="2.500000".
        this.attrs = String.format(Locale.ROOT, "AssignLength=\"%.6f\"", assignLength);
    }
    // helper
    public void drawArrowHead(PointF p0, PointF p1, Canvas canvas) {
        // The arrowhead is worked out in unit coordinates and converted to screen coordinates only
        // for drawing. Vectors shorter than 0.3 units get no head.
        float lineLength = (float) GeometryUtil.distance(p0, p1);
        if (lineLength < 0.3F)
            return;
        // The head's base lies 0.3 units back from p1. For p0 (0,0) and p1 (1,0), shortLength is
        // 0.7 and offsetPt is (0.7,0).
        float shortLength = lineLength - 0.3F;
        PointF offsetPt = new PointF(p0.x + (p1.x - p0.x) * shortLength / lineLength, p0.y + (p1.y - p0.y) * shortLength / lineLength);
        // The half-width is strokeWidth + 2 pixels, converted to units, on each side of the base
        // point.
        PointF topPt = GeometryUtil.perpendicularOffset(p0, p1, offsetPt, GeometryUtil.toUnits(strokeWidth + 2.0F));
        PointF bottomPt = GeometryUtil.perpendicularOffset(p0, p1, offsetPt, -GeometryUtil.toUnits(strokeWidth + 2.0F)); // offset is given in units
        topPt = GeometryUtil.toScreen(topPt);
        bottomPt = GeometryUtil.toScreen(bottomPt);
        p1 = GeometryUtil.toScreen(p1);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The head always uses this.color, so it does not take the hover colour that draw gives
        // the shaft.
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        // The filled triangle runs from one base corner to the other and then to the tip.
        Path arrowPath = new Path();
        arrowPath.moveTo(topPt.x, topPt.y);
        arrowPath.lineTo(bottomPt.x, bottomPt.y);
        arrowPath.lineTo(p1.x, p1.y);
        arrowPath.lineTo(topPt.x, topPt.y);
        arrowPath.close();
        canvas.drawPath(arrowPath, paint);
        return;
    }
    public String getValueText(List<GeometryObject> geometries) {
        String extra = "";
        // Types 0 to 4 describe themselves from their child points, not from the cache. Negative
        // types read the cache, and the midpoint (-6) has no branch, so its text is empty.
        if (this.type >= 0) { //LineElement
            PointGeo pt1, pt2;
            pt1 = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            pt2 = (PointGeo) GeometryUtil.findByName(children.get(1), geometries);
            if (this.type == 0 || this.type == 4) { //line seg
                // For type 4 this shows pt2's position as already rewritten by computePoints to
                // the assigned length.
                extra = GeometryUtil.segmentDescription(pt1.position, pt2.position);
            } else if (this.type == 3) { //vec
                extra = GeometryUtil.formatDelta(pt1.position, pt2.position);
            } else if (this.type == 2) { //ray
                extra = GeometryUtil.rayDescription(pt1.position, pt2.position);
            } else { //line
                // Both line (1) and any other non-negative type that reaches this else branch are
                // written as a line equation through pt1.
                Float k = GeometryUtil.lineAngle(pt1.position, pt2.position);
                extra = GeometryUtil.lineEquation(pt1.position, k);
            }
        } else if (this.type == -1 || this.type == -3) { //ParaLine
            extra = GeometryUtil.lineEquation((PointF) this.points.get(0), (Float) this.points.get(1));
        } else if (this.type == -8) { //Parallelogram Pt
            extra = GeometryUtil.formatDelta((PointF) this.points.get(0), (PointF) this.points.get(1));
        } else if (this.type == -2) { // line
            extra = GeometryUtil.lineEquation((PointF) this.points.get(0), (Float) this.points.get(1));
        } else if (this.type == -4) {
            if (this.children.size() == 2 && this.points.size() == 3) {
                // Two-line results are joined with a single space.
                extra = GeometryUtil.lineEquation((PointF) this.points.get(0), (Float) this.points.get(1)) + " ";
                extra += GeometryUtil.lineEquation((PointF) this.points.get(0), (Float) this.points.get(2));
            } else if (this.children.size() == 3 && this.points.size() == 2) {
                extra = GeometryUtil.lineEquation((PointF) this.points.get(0), (Float) this.points.get(1));
            }
        } else if (this.type == -5 || this.type == -7) {
            if (this.type == -5 && this.points.size() == 2) {
                extra = GeometryUtil.lineEquation((PointF) this.points.get(0), (Float) this.points.get(1));
            } else if (this.type == -5 && this.points.size() == 3) {
                extra = GeometryUtil.lineEquation((PointF) this.points.get(0), (Float) this.points.get(1)) + " ";
                extra += GeometryUtil.lineEquation((PointF) this.points.get(0), (Float) this.points.get(2));
            } else if (this.type == -7 && this.points.size() == 2) {
                PointF p0 = (PointF) this.points.get(0);
                Float a = GeometryUtil.lineAngle(p0, (PointF) this.points.get(1));
                extra = GeometryUtil.lineEquation(p0, a);
            }
        }
        return extra;
    }
    public PointF computePoint(List<GeometryObject> geometries, int ptIdx, PointF p0) {
        // Bounded figures constrain p0 to their cached segment, and a ray constrains it using its
        // cached points. Unbounded lines project p0 onto the line given by the cached point and
        // angle. Types that match no branch, and cases whose cache has the wrong size, return p0
        // unchanged.
        if (this.type == 0 || this.type == 3 || this.type == 4 || this.type == -8) { //line seg || vec || assigned length seg || parallelogram pt
            p0 = GeometryUtil.constrainToSegment((PointF) this.points.get(0), (PointF) this.points.get(1), p0);
        } else if (this.type == 1 || this.type == -2) { // line
            p0 = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0);
        } else if (this.type == 2) { //ray
            p0 = GeometryUtil.constrainToLine((PointF) this.points.get(0), (PointF) this.points.get(1), p0);
        } else if (this.type == -1 || this.type == -3) {
            // The parallel cache is recomputed first, so the projection uses the through point's
            // current position.
            computePoints(geometries);
            p0 = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0);
        } else if (this.type == -4) {
            if (this.children.size() == 2 && this.points.size() == 3) {
                if (ptIdx == -1) {
                    if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0) <= hitDistance)
                        p0 = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0);
                    else
                        p0 = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(2), p0);
                } else {
                    p0 = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(ptIdx), p0);
                }
            } else if (this.children.size() == 3 && this.points.size() == 2) { //angle
                p0 = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0);
            }
        } else if (this.type == -5 || this.type == -7) {
            if (this.type == -5 && this.points.size() == 2) {
                p0 = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0);
            } else if (this.type == -5 && this.points.size() == 3) { // tangent
                if (ptIdx == -1) {
                    if (GeometryUtil.distanceToLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0) <= hitDistance)
                        p0 = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(1), p0);
                    else
                        p0 = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(2), p0);
                } else {
                    p0 = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(ptIdx), p0);
                }
            } else if (this.type == -7 && this.points.size() == 2) { // chord
                Float a = GeometryUtil.lineAngle((PointF) this.points.get(0), (PointF) this.points.get(1));
                p0 = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), a, p0);
            }
        }
        return p0;
    }
    public void translate(PointF p0, PointF del, List<GeometryObject> geometries) {
        // Apart from types 4 and -8, nothing is moved unless points are attached to this figure.
        if (this.subChildren.size() == 0 && this.type != 4 && this.type != -8)
            return;
        // Types 0 to 4 move their two children and attached points together through
        // adjustPointsScaled. Types -2, -5, -6 and -7 match no branch below, so translate leaves
        // them unchanged.
        if (this.type == 0 || this.type == 1 || this.type == 2 || this.type == 3 || this.type == 4) {
            Boolean keepLength = false;
            if (this.type == 4)
                keepLength = true;
            // Type 4 passes keepLength, so that its second point stays derived from the assigned
            // length.
            adjustPointsScaled(children.get(0), children.get(1), p0, del, keepLength, this.subChildren, geometries);
        } else if (this.type == -1 || this.type == -3) {
            // The through point is shifted by del only when it is the hovered one. Each attached
            // point is then re-snapped by computePoint, which recomputes the parallel's cache
            // first.
            PointGeo tkPt = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            if (tkPt.hovered)
                tkPt.position = new PointF(tkPt.position.x + del.x, tkPt.position.y + del.y);
            for (int i = 0; i < this.subChildren.size(); i++) {
                PointGeo fPt = (PointGeo) GeometryUtil.findByName(this.subChildren.get(i), geometries);
                fPt.position = computePoint(geometries, fPt.trackIndex, fPt.position);
            }
        } else if (this.type == -4) {
            // A bisector does not move its defining lines. It only re-projects attached points
            // onto their cached line, skipping any index the cache does not hold.
            for (int i = 0; i < this.subChildren.size(); i++) {
                PointGeo fPt = (PointGeo) GeometryUtil.findByName(this.subChildren.get(i), geometries);
                int ptIdx = fPt.trackIndex;
                if (ptIdx == -1)
                    ptIdx = 1;
                if (this.points.size() > ptIdx)
                    fPt.position = GeometryUtil.projectOntoLineAtAngle((PointF) this.points.get(0), (Float) this.points.get(ptIdx), fPt.position);
            }
        } else if (this.type == -8) { // Parallelogram Pt
            PointGeo tkPt = (PointGeo) GeometryUtil.findByName(children.get(0), geometries);
            // A parallelogram point moves only when the figure or its through point is hovered.
            // The through point's own movePoint does the shift, and the attached points follow.
            if (this.hovered || tkPt.hovered) {
                tkPt.movePoint(p0, del, geometries);
                moveSubChildren(p0, del, geometries);
            }
        }
    }
}
