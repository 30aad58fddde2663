package app.geometry;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import geometry.GeometryUtil;

public abstract class CompoundGeo extends GeometryObject {

    public List<String> children;
    public List<String> subChildren;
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

    abstract public void updatePoint(PointF P, PointGeo point, List<GeometryObject> objects);

    @Override
    public void movePoint(PointF pos, PointF prev, List<GeometryObject> objects) {
        // The child count is taken before moving and passed on, so only the children present at
        // this point move.
        int count = children.size();
        moveChildren(pos, prev, objects, count);
        moveSubChildren(pos, prev, objects);
    }

    @Override
    public String getText(List<GeometryObject> objects) {

        // The child objects
        String childsText = "<Childs>";
        for(int i = 0; i < children.size(); i++) {
            GeometryObject obj = GeometryUtil.findByName(children.get(i), objects);
            // Each name must resolve in objects; an unknown name makes obj null and this line
            // throws.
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

        // attrs is cleared before formatting, so subclass attributes must be set after this call
        // to appear in the output.
        clearAttrs();
        String text = String.format("<%s Type=\"%d\" Key=\"%s\" SelectOrderId=\"%d\" %s>%s%s</%s>", tag, type, uuid,
                priority, attrs, childsText, subChildsText, tag);
        return text;
    }

    /**
     * Only PointGeo children whose trackIndex equals index are kept, in their original order.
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

    public void moveChildren(PointF pos, PointF prev, List<GeometryObject> objects, int count) {
        for(int i = 0; i < count; i++) {
            // Every child is assumed to be a PointGeo; any other type fails the cast.
            PointGeo point = (PointGeo)GeometryUtil.findByName(children.get(i), objects);
            point.movePoint(pos, prev, objects);
        }
    }

    public void moveSubChildrenByIndex(PointF pos, PointF prev, int index, List<GeometryObject> objects) {
        for(int i = 0; i < subChildren.size(); i++) {
            PointGeo point = (PointGeo)GeometryUtil.findByName(subChildren.get(i), objects);
            if(point.trackIndex == index) {
                point.movePoint(pos, prev, objects);
            }
        }
    }

    public void moveSubChildren(PointF pos, PointF prev, List<GeometryObject> objects) {
        for(int i = 0; i < subChildren.size(); i++) {
            PointGeo point = (PointGeo)GeometryUtil.findByName(subChildren.get(i), objects);
            point.movePoint(pos, prev, objects);
        }
    }

    /**
     * Sub-points on segment p0-p1 are kept at the same fraction along it. option true moves the
     * hovered end points directly. option false computes their shifted positions without storing
     * them, and with neither end hovered only p0's end is shifted.
     */
    public void adjustPoints(String p0Name, String p1Name, PointF pos, PointF prev, Boolean option, List<String> adjustPoints, List<GeometryObject> objects) {
        PointGeo p0 = (PointGeo)GeometryUtil.findByName(p0Name, objects);
        PointGeo p1 = (PointGeo)GeometryUtil.findByName(p1Name, objects);
        // These alias the live PointF objects. movePoint replaces position with a new PointF, so
        // wp0 and wp1 keep the old coordinates.
        PointF wp0 = p0.position;
        PointF wp1 = p1.position;

        float originalDist = (float)GeometryUtil.distance(wp0, wp1);
        if(p0.hovered && option.equals(true)) {
            p0.movePoint(pos, prev, objects);
        }

        if(p1.hovered && option.equals(true)) {
            p1.movePoint(pos, prev, objects);
        }

        PointF lp0 = p0.position;
        PointF lp1 = p1.position;

        if(p0.hovered && option.equals(false)) {
            lp0 = new PointF(wp0.x + prev.x, wp0.y + prev.y);
        }

        if(p1.hovered && option.equals(false)) {
            lp1 = new PointF(wp1.x + prev.x, wp1.y + prev.y);
        }

        if(!p0.hovered && !p1.hovered && option.equals(false)) {
            lp0 = new PointF(wp0.x + prev.x, wp0.y + prev.y);
        }

        for(int i = 0; i < adjustPoints.size(); i++) {
            PointGeo adjustPoint = (PointGeo)GeometryUtil.findByName(adjustPoints.get(i), objects);
            // Worked example: with original length 10, a sub-point 4 from p0 sits at fraction 0.4
            // and is re-placed at lp0 + 0.4*(lp1-lp0). side flips it for points on the other side.
            // An original length of 0 divides by zero.
            float distance = (float)GeometryUtil.distance(wp0, adjustPoint.position);
            Float side = GeometryUtil.projectionSign(wp0, wp1, adjustPoint.position);

            adjustPoint.position = new PointF(lp0.x + side * (distance/originalDist) * (lp1.x - lp0.x),
                                              lp0.y + side * (distance/originalDist) * (lp1.y - lp0.y));
        }
    }

    public void adjustPointsScaled(String p0Name, String p1Name, PointF pos, PointF prev, Boolean option, List<String> adjustPoints, List<GeometryObject> objects) {
        PointGeo p0 = (PointGeo)GeometryUtil.findByName(p0Name, objects);
        PointGeo p1 = (PointGeo)GeometryUtil.findByName(p1Name, objects);
        PointF wp0 = p0.position;
        PointF wp1 = p1.position;

        float originalDist = (float)GeometryUtil.distance(wp0, wp1);
        if(p0.hovered) {
            p0.movePoint(pos, prev, objects);
        }

        if(p1.hovered) {
            p1.movePoint(pos, prev, objects);
        }

        // option true fixes the segment length: p1 is re-placed at assignLength from p0 along the
        // current direction. This cast requires this object to be a LineElement.
        if(option.equals(true)) {
            Float angle = GeometryUtil.pointAngle(p0.position, p1.position);
            p1.position = GeometryUtil.polarPoint(p0.position, ((LineElement)this).assignLength, angle);

            this.computePoints(objects);
        }

        for(int i = 0; i < adjustPoints.size(); i++) {
            PointGeo adjustPoint = (PointGeo)GeometryUtil.findByName(adjustPoints.get(i), objects);
            // Distances are measured from the positions before the move, so sub-points keep their
            // relative spacing.
            float distance = (float)GeometryUtil.distance(wp0, adjustPoint.position);
            Float side = GeometryUtil.projectionSign(wp0, wp1, adjustPoint.position);

            adjustPoint.position = new PointF(p0.position.x + side * (distance/originalDist) * (p1.position.x - p0.position.x),
                    p0.position.y + side * (distance/originalDist) * (p1.position.y - p0.position.y));
        }
    }

    public void adjustSegment(String p0Name, String p1Name, String p2Name, PointF pos, PointF prev, int count, int index, List<String> adjustPoints, List<GeometryObject> objects) {
        // An empty p2Name means the vertex has only one adjacent segment, at the end of an open
        // polyline.
        if(!p2Name.isEmpty()) {
            adjustPoints(p0Name, p2Name, pos, prev, false, filterChildrenByIndex(index, adjustPoints, objects), objects);
        }

        adjustPoints(p0Name, p1Name, pos, prev, true, filterChildrenByIndex(count, adjustPoints, objects), objects);
    }

    public void clearAttrs() {
        attrs = "";
    }

}
