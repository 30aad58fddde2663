/*
 * Serves as the base for geometry objects built from other points. children holds the names of the
 * main points in order, and subChildren holds the names of points lying on the shape's segments.
 * Each name is resolved against the shared objects list through GeometryUtil.findByName every time
 * it is used. Drags reach the points through movePoint or, in subclasses, through adjustSegment
 * and adjustPoints, which re-place sub-points proportionally along a segment whose ends move.
 * getText calls updateAttrs and then writes the object and its point keys as a markup element.
 */
package app.geometry;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import geometry.GeometryUtil;

public abstract class CompoundGeo extends GeometryObject {

    /**
     * Names of the main points, in order; subclasses use neighbouring entries as the ends of a
     * segment. The movement methods cast each entry's object to PointGeo, so any other type throws
     * ClassCastException.
     */
    public List<String> children;
    /**
     * Names of points attached to segments; each point's trackIndex says which segment it belongs
     * to, and the filter and by-index methods select on it.
     */
    public List<String> subChildren;
    /**
     * Written as the Type attribute; PolygonGeo treats 0 as a closed shape.
     */
    public int type;
    public String tag;
    public String attrs;

    public CompoundGeo() {
        children = new ArrayList<>();
        subChildren = new ArrayList<>();
        type = 0;
        tag = "";
        attrs = "";
    }

    abstract public PointGeo createPoint(List<GeometryObject> objects, PointF P);

    /**
     * In PolygonGeo this re-projects P onto the segment the point already tracks.
     */
    abstract public void updatePoint(PointF P, PointGeo point, List<GeometryObject> objects);

    @Override
    public void movePoint(PointF pos, PointF delta, List<GeometryObject> objects) {
        // Translates the whole object: every main point and then every sub-point gets the same
        // delta, so their relative layout is kept, apart from points marked non-movable.
        int count = children.size();
        moveChildren(pos, delta, objects, count);
        moveSubChildren(pos, delta, objects);
    }

    @Override
    public String getText(List<GeometryObject> objects) {

        // The child objects
        String childsText = "<Childs>";
        for(int i = 0; i < children.size(); i++) {
            GeometryObject obj = GeometryUtil.findByName(children.get(i), objects);
            childsText += String.format("<Geo Key=\"%s\"/>", obj.uuid);
        }
        childsText += String.format("</Childs>");

        // The sub-child objects
        String subChildsText = "<SubChilds>";
        for(int i = 0; i < subChildren.size(); i++) {
            GeometryObject obj = GeometryUtil.findByName(subChildren.get(i), objects);
            subChildsText += String.format("<Geo Key=\"%s\"/>", obj.uuid);
        }
        subChildsText += String.format("</SubChilds>");

        // attrs is rebuilt before formatting; subclasses override updateAttrs to write their own
        // attributes into it.
        updateAttrs();
        // Example: a PolygonGeo with type 0 and priority 30 yields <Polygon Type="0" Key="…"
        // SelectOrderId="30" ><Childs>…</Childs><SubChilds>…</SubChilds></Polygon>. With empty
        // attrs, only a space stands before the bracket that closes the opening tag.
        String text = String.format("<%s Type=\"%d\" Key=\"%s\" SelectOrderId=\"%d\" %s>%s%s</%s>", tag, type, uuid,
                priority, attrs, childsText, subChildsText, tag);
        return text;
    }

    /**
     * Returns, in their original order, the names whose objects are PointGeo with trackIndex equal
     * to index; other object types are skipped rather than cast. The parameter shadows the
     * children field, so callers choose the list, which is usually subChildren.
     */
    public List<String> filterChildrenByIndex(int index, List<String> children, List<GeometryObject> objects) {
        List<String> filteredChildren = new ArrayList<>();
        for(int i = 0; i < children.size(); i++) {
            GeometryObject obj = GeometryUtil.findByName(children.get(i), objects);
            if(obj instanceof PointGeo && ((PointGeo)obj).trackIndex == index) {
                filteredChildren.add(children.get(i));
            }
        }
        return filteredChildren;
    }

    public void moveChildren(PointF pos, PointF delta, List<GeometryObject> objects, int count) {
        for(int i = 0; i < count; i++) {
            PointGeo point = (PointGeo)GeometryUtil.findByName(children.get(i), objects);
            point.movePoint(pos, delta, objects);
        }
    }

    /**
     * Moves only the sub-points of one segment, such as the segment being dragged, and leaves the
     * others for proportional adjustment.
     */
    public void moveSubChildrenByIndex(PointF pos, PointF delta, int index, List<GeometryObject> objects) {
        for(int i = 0; i < subChildren.size(); i++) {
            PointGeo point = (PointGeo)GeometryUtil.findByName(subChildren.get(i), objects);
            if(point.trackIndex == index) {
                point.movePoint(pos, delta, objects);
            }
        }
    }

    public void moveSubChildren(PointF pos, PointF delta, List<GeometryObject> objects) {
        for(int i = 0; i < subChildren.size(); i++) {
            PointGeo point = (PointGeo)GeometryUtil.findByName(subChildren.get(i), objects);
            point.movePoint(pos, delta, objects);
        }
    }

    /**
     * Sub-points on segment p0-p1 are kept at the same fraction along it. moveEnds true moves the
     * hovered end points directly. moveEnds false computes their shifted positions without storing
     * them, and with neither end hovered only p0's end is shifted.
     */
    public void adjustPoints(String p0Name, String p1Name, PointF pos, PointF delta, Boolean moveEnds, List<String> adjustPoints, List<GeometryObject> objects) {
        PointGeo p0 = (PointGeo)GeometryUtil.findByName(p0Name, objects);
        PointGeo p1 = (PointGeo)GeometryUtil.findByName(p1Name, objects);
        // These alias the live PointF objects. movePoint replaces position with a new PointF, so
        // oldP0 and oldP1 keep the old coordinates.
        PointF oldP0 = p0.position;
        PointF oldP1 = p1.position;

        // Measured before any end moves, so the fractions below refer to the segment as it was
        // before this drag step.
        float originalDist = (float)GeometryUtil.distance(oldP0, oldP1);
        if(p0.hovered && moveEnds.equals(true)) {
            p0.movePoint(pos, delta, objects);
        }

        if(p1.hovered && moveEnds.equals(true)) {
            p1.movePoint(pos, delta, objects);
        }

        PointF newP0 = p0.position;
        PointF newP1 = p1.position;

        // Example with moveEnds false: hovered oldP0 (0,0), oldP1 (10,0) and delta (2,0) give
        // newP0 (2,0). A sub-point at (4,0) with side 1 goes to 2 + 0.4*8 = (5.2,0), while p0
        // itself stays at (0,0) for its owner to move.
        if(p0.hovered && moveEnds.equals(false)) {
            newP0 = new PointF(oldP0.x + delta.x, oldP0.y + delta.y);
        }

        if(p1.hovered && moveEnds.equals(false)) {
            newP1 = new PointF(oldP1.x + delta.x, oldP1.y + delta.y);
        }

        if(!p0.hovered && !p1.hovered && moveEnds.equals(false)) {
            newP0 = new PointF(oldP0.x + delta.x, oldP0.y + delta.y);
        }

        for(int i = 0; i < adjustPoints.size(); i++) {
            PointGeo adjustPoint = (PointGeo)GeometryUtil.findByName(adjustPoints.get(i), objects);
            // Worked example: with original length 10, a sub-point 4 from p0 sits at fraction 0.4
            // and is re-placed at newP0 + 0.4*(newP1-newP0). side flips it for points on the other side.
            // An original length of 0 divides by zero.
            float distance = (float)GeometryUtil.distance(oldP0, adjustPoint.position);
            Float side = GeometryUtil.projectionSign(oldP0, oldP1, adjustPoint.position);

            adjustPoint.position = new PointF(newP0.x + side * (distance/originalDist) * (newP1.x - newP0.x),
                                              newP0.y + side * (distance/originalDist) * (newP1.y - newP0.y));
        }
    }

    /**
     * Like adjustPoints with moveEnds true, it moves whichever ends are hovered. The sub-points
     * are placed against the final p0 and p1 positions, after the optional length fix.
     */
    public void adjustPointsScaled(String p0Name, String p1Name, PointF pos, PointF delta, Boolean keepLength, List<String> adjustPoints, List<GeometryObject> objects) {
        PointGeo p0 = (PointGeo)GeometryUtil.findByName(p0Name, objects);
        PointGeo p1 = (PointGeo)GeometryUtil.findByName(p1Name, objects);
        PointF oldP0 = p0.position;
        PointF oldP1 = p1.position;

        float originalDist = (float)GeometryUtil.distance(oldP0, oldP1);
        if(p0.hovered) {
            p0.movePoint(pos, delta, objects);
        }

        if(p1.hovered) {
            p1.movePoint(pos, delta, objects);
        }

        // keepLength true fixes the segment length: p1 is re-placed at assignLength from p0 along the
        // current direction. This cast requires this object to be a LineElement.
        if(keepLength.equals(true)) {
            Float angle = GeometryUtil.pointAngle(p0.position, p1.position);
            p1.position = GeometryUtil.polarPoint(p0.position, ((LineElement)this).assignLength, angle);

            // Runs after p1 is re-placed, so whatever computePoints derives from the ends sees the
            // new position.
            this.computePoints(objects);
        }

        for(int i = 0; i < adjustPoints.size(); i++) {
            PointGeo adjustPoint = (PointGeo)GeometryUtil.findByName(adjustPoints.get(i), objects);
            float distance = (float)GeometryUtil.distance(oldP0, adjustPoint.position);
            Float side = GeometryUtil.projectionSign(oldP0, oldP1, adjustPoint.position);

            adjustPoint.position = new PointF(p0.position.x + side * (distance/originalDist) * (p1.position.x - p0.position.x),
                    p0.position.y + side * (distance/originalDist) * (p1.position.y - p0.position.y));
        }
    }

    /**
     * Adjusts both segments that meet at the dragged vertex p0. First p0-p2 (segment p2Segment) is
     * adjusted without moving its ends, then p0-p1 (segment p1Segment) with hovered ends moving.
     * The first call must read p0 at its old position. The second call moves p0, so in the other
     * order p2's sub-points would be placed against a p0 already shifted, plus delta again.
     */
    public void adjustSegment(String p0Name, String p1Name, String p2Name, PointF pos, PointF delta, int p1Segment, int p2Segment, List<String> adjustPoints, List<GeometryObject> objects) {
        // An empty p2Name means the vertex has only one adjacent segment, as at either end of an
        // open polyline.
        if(!p2Name.isEmpty()) {
            adjustPoints(p0Name, p2Name, pos, delta, false, filterChildrenByIndex(p2Segment, adjustPoints, objects), objects);
        }

        adjustPoints(p0Name, p1Name, pos, delta, true, filterChildrenByIndex(p1Segment, adjustPoints, objects), objects);
    }

    /**
     * The base version clears attrs, so getText writes no extra attributes; overrides replace the
     * whole string on each call.
     */
    public void updateAttrs() {
        attrs = "";
    }

}
