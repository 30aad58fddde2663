/*
 * Represents a closed polygon (type 0) or an open polyline (any other type) whose vertices are the
 * children. Segment k joins children k-1 and k, and in a closed shape segment n joins the last
 * vertex back to the first. hitTest records the segment under the pointer in selectedSegment,
 * which draw, movePoint, createPoint and computePoint then read. movePoint either adjusts the
 * segments around a hovered vertex or moves the selected segment while stretching its neighbours.
 * Points created on a segment store its number as trackIndex, and updatePoint keeps them on that
 * segment.
 */
package app.geometry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.List;

import geometry.DrawUtil;
import geometry.GeometryUtil;

public class PolygonGeo extends CompoundGeo {
    /**
     * -1 when nothing is selected, otherwise 1..n-1 for ordinary segments and n for the closing
     * one. With 4 vertices, segment 4 is children[3]-children[0].
     */
    public int selectedSegment;

    public PolygonGeo(int type) {
        super();
        this.type = type;
        selectedSegment = -1;
        priority = 30;
        this.tag = "Polygon";
    }

    @Override
    public void reset() {
        super.reset();
        // Clearing the selection makes a later movePoint take the vertex branch until hitTest
        // selects a segment again.
        selectedSegment = -1;
    }

    @Override
    public void draw(List<GeometryObject> objects, Canvas canvas) {
        if (!hasEnoughPoints()) {
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(this.color);
        paint.setStrokeWidth(this.strokeWidth);

        int childrenCount = this.children.size();
        for (int i = 1; i < childrenCount; i++) {
            // The selected segment is skipped here and drawn last with the highlight paint, so it
            // lies on top.
            if(this.selectedSegment != i) {
                PointGeo prevPoint = (PointGeo) GeometryUtil.findByName(this.children.get(i-1), objects);
                PointGeo curPoint = (PointGeo) GeometryUtil.findByName(this.children.get(i), objects);
                DrawUtil.drawLine(prevPoint.position, curPoint.position, paint, canvas);
            }
        }

        if (this.type == 0) {
            // The closing segment is drawn only for three or more vertices; with two it would
            // retrace segment 1.
            if (this.selectedSegment != childrenCount && childrenCount >= 3) {
                PointGeo prevPoint = (PointGeo) GeometryUtil.findByName(this.children.get(childrenCount - 1), objects);
                PointGeo curPoint = (PointGeo) GeometryUtil.findByName(this.children.get(0), objects);
                DrawUtil.drawLine(prevPoint.position, curPoint.position, paint, canvas);
            }
        }

        if (this.selectedSegment > 0 && this.selectedSegment <= childrenCount) {
            if(hovered) {
                paint.setColor(this.selectedColor);
                paint.setStrokeWidth(this.selectedStrokeWidth);
            }

            if(this.selectedSegment == childrenCount) {
                PointGeo prevPoint = (PointGeo)GeometryUtil.findByName(this.children.get(selectedSegment - 1), objects);
                PointGeo curPoint = (PointGeo)GeometryUtil.findByName(this.children.get(0), objects);
                DrawUtil.drawLine(prevPoint.position, curPoint.position, paint, canvas);
            }
            else {
                PointGeo prevPoint = (PointGeo)GeometryUtil.findByName(this.children.get(selectedSegment - 1), objects);
                PointGeo curPoint = (PointGeo)GeometryUtil.findByName(this.children.get(this.selectedSegment), objects);
                DrawUtil.drawLine(prevPoint.position, curPoint.position, paint, canvas);
            }
        }
    }

    @Override
    public void movePoint(PointF pos, PointF delta, List<GeometryObject> objects) {
        PointGeo p0 = null, p1 = null;
        String n0PointName = "", n1PointName = "";
        // These defaults suit the closing segment, whose neighbour past p1 is segment 1.
        int n0Segment = 1, n1Segment = 0;

        // A vertex is dragged: adjust the sub-points on its adjacent segments.
        if(this.selectedSegment == -1) {
            int childCount = this.children.size();
            for(int i = 0; i < childCount; i++) {
                p0 = (PointGeo)GeometryUtil.findByName(this.children.get(i), objects);
                // Only the first hovered vertex is handled; the method returns after it.
                if(p0.hovered) {

                    String p0Name = p0.uuid;
                    String p1Name = "";
                    int p1Segment = 0;
                    String p2Name = "";
                    int p2Segment = -1;

                    // Example for a closed shape with 4 vertices and i = 2: p1 is children[3] on
                    // segment 3, and p2 is children[1] on segment 2. For i = 0, the neighbours are
                    // the last vertex via closing segment 4 and children[1] via segment 1.
                    if (this.type == 0) {
                        if (i == 0) {
                            p1Name = this.children.get(childCount - 1);
                            p1Segment = childCount;
                            p2Name = this.children.get(1);
                            p2Segment = 1;
                        }
                        else if (i == childCount - 1) {
                            p1Name = this.children.get(0);
                            p1Segment = childCount;
                            p2Name = this.children.get(i - 1);
                            p2Segment = i;
                        }
                        else {
                            p1Name = this.children.get(i + 1);
                            p1Segment = i + 1;
                            p2Name = this.children.get(i - 1);
                            p2Segment = i;
                        }
                    }
                    else if(i == 0) {
                        p1Name = this.children.get(1);
                        p1Segment = 1;
                        p2Segment = -1;
                        p2Name = "";
                    }
                    else if(i == childCount - 1) {
                        p1Name = this.children.get(i - 1);
                        p1Segment = i;
                        p2Segment = -1;
                        p2Name = "";
                    }
                    else {
                        p1Name = this.children.get(i + 1);
                        p1Segment = i + 1;
                        p2Name = this.children.get(i - 1);
                        p2Segment = i;
                    }

                    adjustSegment(p0Name, p1Name, p2Name, pos, delta, p1Segment, p2Segment, this.subChildren, objects);
                    return;
                }
            }

            return;
        }

        // A segment is dragged: move its end points and adjust the neighbouring segments.
        int p0Index = this.selectedSegment - 1;
        int p1Index = this.selectedSegment;
        int childPointNum = this.children.size();

        // When the closing segment is dragged, its ends are the last and first vertices. Its
        // neighbours are segment 1, towards children[1], and segment n-1, towards children[n-2].
        if (this.selectedSegment == childPointNum) {
            p0Index = childPointNum - 1;
            n0PointName = this.children.get(1);
            n1Segment = this.selectedSegment - 1;
            n1PointName = this.children.get(childPointNum-2);
            p1Index = 0;
        }
        else if (childPointNum == 2) { n0Segment = n1Segment = -1; } // a lone segment has no neighbours
        else if (this.selectedSegment == 1) {
            if (this.type == 0) {
                n0Segment = this.selectedSegment + 1;
                n0PointName = this.children.get(n0Segment);
                n1Segment = this.children.size();
                n1PointName = this.children.get(this.children.size()-1);
            } else {
                n0Segment = this.selectedSegment + 1;
                n0PointName = this.children.get(n0Segment);
                n1Segment = -1;
                n1PointName = "";
            }
        }
        else if (this.selectedSegment == this.children.size() - 1) {
            if (this.type == 0) {
                n0Segment = this.children.size();
                n0PointName = this.children.get(0);
                n1Segment = this.selectedSegment - 1;
                n1PointName = this.children.get(this.selectedSegment - 2);
            } else {
                n0Segment = -1;
                n0PointName = "";
                n1Segment = this.selectedSegment - 1;
                n1PointName = this.children.get(this.selectedSegment - 2);
            }
        }
        else {
            // An interior segment s has neighbour segment s+1 (children[s] to children[s+1]) and
            // neighbour segment s-1 (children[s-2] to children[s-1]).
            n0PointName = this.children.get(this.selectedSegment + 1);
            n1PointName = this.children.get(this.selectedSegment - 2);
            n0Segment = this.selectedSegment + 1;
            n1Segment = this.selectedSegment - 1;
        }

        p0 = (PointGeo)GeometryUtil.findByName(this.children.get(p0Index), objects);
        p1 = (PointGeo)GeometryUtil.findByName(this.children.get(p1Index), objects);

        if(n0PointName != null && n0Segment != -1) {
            // Each neighbour is adjusted with moveEnds false and the dragged end as first
            // argument. When neither end is hovered, adjustPoints then works with that end shifted
            // by delta and the far end fixed. These calls must run before the ends move below,
            // because they read the old positions.
            adjustPoints(p1.uuid, n0PointName, pos, delta, false, filterChildrenByIndex(n0Segment, this.subChildren, objects), objects);
        }

        if(n1PointName != null && n1Segment != -1) {
            adjustPoints(p0.uuid, n1PointName, pos, delta, false, filterChildrenByIndex(n1Segment, this.subChildren, objects), objects);
        }

        // The segment's ends move once here, and the sub-points on the segment itself then
        // translate with it.
        p0.movePoint(pos, delta, objects);
        p1.movePoint(pos, delta, objects);

        moveSubChildrenByIndex(pos, delta, this.selectedSegment, objects);
    }

    @Override
    public Boolean hitTest(List<GeometryObject> objects, PointF P) {
        PointGeo prevPoint = null, curPoint = null;

        // Both fields are reset on every call, so a miss clears any earlier selection.
        this.hovered = false;
        this.selectedSegment = -1;

        if (!hasEnoughPoints()) {
            return this.hovered;
        }

        int childrenCount = this.children.size();
        // The first segment within hitDistance wins; later segments are not tested.
        for (int i = 1; i < childrenCount; i++) {
            prevPoint = (PointGeo)GeometryUtil.findByName(this.children.get(i-1), objects);
            curPoint = (PointGeo)GeometryUtil.findByName(this.children.get(i), objects);
            if(GeometryUtil.pointToSegmentDistance(prevPoint.position, curPoint.position, P) <= hitDistance) {
                this.hovered = true;
                this.selectedSegment = i;
                break;
            }
        }

        if (this.type == 0 && !this.hovered) {
            prevPoint = (PointGeo)GeometryUtil.findByName(this.children.get(childrenCount-1), objects);
            curPoint = (PointGeo)GeometryUtil.findByName(this.children.get(0), objects);
            if (GeometryUtil.pointToSegmentDistance(prevPoint.position, curPoint.position, P) <= hitDistance) {
                this.hovered = true;
                this.selectedSegment = childrenCount;
            }
        }

        return this.hovered;
    }

    @Override
    public PointGeo createPoint(List<GeometryObject> objects, PointF P) {
        // hitTest must have selected a segment first; with selectedSegment -1 the lookup index
        // becomes -2 and throws.
        PointF pos = computePoint(objects, -1, P);
        PointGeo point = new PointGeo(pos);
        // The new point is hidden and linked to this polygon by uuid and to the selected segment
        // by trackIndex. Its priority is 9, one below a plain point's 10.
        point.hidden = true;
        point.trackObject = uuid;
        point.priority -= 1;
        point.trackIndex = this.selectedSegment;
        return point;
    }

    @Override
    public void updatePoint(PointF P, PointGeo point, List<GeometryObject> objects) {
        // Uses the point's own trackIndex rather than the current selection, so the point stays on
        // its segment whatever is selected now.
        point.position = computePoint(objects, point.trackIndex, P);
    }

    public PointF computePoint(List<GeometryObject> objects, int index, PointF P) {
        PointF pos;
        int p0Index, p1Index;
        PointGeo a = null, b = null;

        // Index -1 stands for the current selection, and index n maps to the closing segment. With
        // 4 vertices, index 2 uses children[1]-children[2], and index 4 uses
        // children[3]-children[0].
        if(index == -1) {
            p0Index = this.selectedSegment - 1;
            p1Index = this.selectedSegment;
            if(this.selectedSegment == this.children.size()) {
                p0Index = this.children.size() - 1;
                p1Index = 0;
            }
        }
        else {
            p0Index = index - 1;
            p1Index = index;
            if(index == this.children.size()) {
                p0Index = this.children.size() - 1;
                p1Index = 0;
            }
        }

        a = (PointGeo)GeometryUtil.findByName(this.children.get(p0Index), objects);
        b = (PointGeo)GeometryUtil.findByName(this.children.get(p1Index), objects);
        pos = GeometryUtil.constrainToSegment(a.position, b.position, P);
        return pos;
    }

    /**
     * A segment needs at least two vertices; below that, draw and hitTest do nothing.
     */
    public Boolean hasEnoughPoints() {
        if (this.children.size() < 2) {
            return false;
        }

        return true;
    }

}
