package app.geometry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import geometry.DrawUtil;
import geometry.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public class ArcFigure extends CircleFigure{

    public Float sweepAngle = 0.0f;
    public Float startAngle = 0.0f;
    public Float endAngle = 0.0f;
    public String angleLabel = "";

    public ArcFigure(int type){
        super(type);
        priority = 60;
        tag = "Arc";
    }

    @Override
    public String getSymbol(){
        return "⌒";
    }

    public void computeSweep(Float start, Float end){
        // Sweep is measured from start toward end; when end is smaller the gap wraps
        // through 2π, e.g. start=5.0, end=1.0 gives 2π+1−5 ≈ 2.28 radians. Equal values give
        // 0, not a full turn.
        if(start<=end) sweepAngle = end-start;
        else sweepAngle = (float)(2*Math.PI + end - start);
    }

    // Draw the arc to the screen
    @Override
    public void draw(java.util.List<GeometryObject> allObjects, Canvas screen){
        if(!isValid()) return;
        // Compute points
        if(points.size()==0) computePoints(allObjects);
        // Initialise draw settings
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        // Set selection settings
        if(hovered){
            paint.setColor(selectedColor);
            paint.setStrokeWidth(selectedStrokeWidth);
        }
        // Set non-selected settings
        else{
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
        }
        // Get stored centre and radius
        PointF center = (PointF) points.get(0);
        Float radius = (Float) points.get(1);
        // Draw according to type
        if(type == 0){
            // The bounding square is centre ± radius, e.g. centre (100,100) with radius 20 gives
            // (80,80)-(120,120).
            screen.drawArc(new RectF(center.x-radius,center.y-radius, center.x+radius,center.y+radius),
                    GeometryUtil.angleDegrees(startAngle,endAngle,true),
                    GeometryUtil.arcAngleDegrees(startAngle,endAngle,true),
                    false, paint);
        }
        else if(type == 1){
            screen.drawArc(new RectF(center.x-radius,center.y-radius, center.x+radius,center.y+radius),
                    GeometryUtil.angleDegrees(startAngle,endAngle,true),
                    GeometryUtil.arcAngleDegrees(startAngle,endAngle,true),
                    false, paint);
        }
        else if(type == 2){
            // Determine if points are cw or ccw
            PointGeo point1 = (PointGeo) GeometryUtil.findByName(children.get(0),allObjects);
            PointGeo point2 = (PointGeo) GeometryUtil.findByName(children.get(1),allObjects);
            PointGeo point3 = (PointGeo) GeometryUtil.findByName(children.get(2),allObjects);

            RectF arcRegion = new RectF(center.x-radius,center.y-radius, center.x+radius,center.y+radius);
            // The orientation test uses model positions, not screen points, so the winding is
            // judged before any screen transform.
            Boolean cw = GeometryUtil.isLeftOf(point1.position,point2.position,point3.position);

            // Draw arc
            screen.drawArc(arcRegion,
                    GeometryUtil.angleDegrees(startAngle,endAngle,cw),
                    GeometryUtil.arcAngleDegrees(startAngle,endAngle,cw),
                    false, paint);
        }
    }

    // Compute stored points of the arc
    @Override
    public void computePoints(java.util.List<GeometryObject> allObjects){
        if(!isValid()) return;
        // The cache is cleared before refilling so the four entries always sit at indexes 0 to 3.
        points.clear();
        PointGeo point1, point2, point3;
        PointF centre, pt1, pt2, pt3;
        Float radius;
        Float screenStart, screenEnd;
        // compute stored points for hit testing
        // Type 0: arc over the diameter between two points
        if(type == 0){
            // Find 2 points
            point1 = (PointGeo) GeometryUtil.findByName(children.get(0),allObjects);
            point2 = (PointGeo) GeometryUtil.findByName(children.get(1),allObjects);
            pt1 = GeometryUtil.toScreen(point1.position);
            pt2 = GeometryUtil.toScreen(point2.position);
            // Find center and radius
            radius = (float)GeometryUtil.distance(pt1,pt2)/2.0f;
            centre = GeometryUtil.midpoint(pt1,pt2);
            // Compute angles
            screenStart = GeometryUtil.pointAngle(centre,pt1);
            screenEnd = GeometryUtil.pointAngle(centre, pt2);
            // Store points
            points.add(centre);
            points.add(radius);
            points.add(screenStart);
            points.add(screenEnd);
            // Update record keeping
            center = GeometryUtil.midpoint(point1.position, point2.position);
            this.radius = (float)(GeometryUtil.distance(point1.position, point2.position)/2.0);
            // Format angle info
            startAngle = GeometryUtil.pointAngle(center,point1.position);
            endAngle = GeometryUtil.pointAngle(center, point2.position);
            // Angles are converted from radians to degrees for the label, e.g. π/2 is shown as
            // 90.0°.
            angleLabel = String.format("  (%.1f°, %.1f°)", startAngle*180.0f/Math.PI,
                    endAngle*180.0f/Math.PI);

            computeSweep(startAngle,endAngle);



        }
        // Type 1: centre, start point and end point
        else if(type == 1){
            // Find 3 points
            point1 = (PointGeo) GeometryUtil.findByName(children.get(0),allObjects);
            point2 = (PointGeo) GeometryUtil.findByName(children.get(1),allObjects);
            point3 = (PointGeo) GeometryUtil.findByName(children.get(2),allObjects);
            pt1 = GeometryUtil.toScreen(point1.position);
            pt2 = GeometryUtil.toScreen(point2.position);
            pt3 = GeometryUtil.toScreen(point3.position);
            // Find radius
            radius = (float)GeometryUtil.distance(pt1,pt2);
            // Compute angles
            screenStart = GeometryUtil.pointAngle(pt1,pt2);
            screenEnd = GeometryUtil.pointAngle(pt1, pt3);
            // update points
            points.add(pt1);
            points.add(radius);
            points.add(screenStart);
            points.add(screenEnd);
            // Update record keeping
            center = point1.position;
            this.radius = (float)GeometryUtil.distance(center, point2.position);
            // Format angle info
            startAngle = GeometryUtil.pointAngle(center, point2.position);
            endAngle = GeometryUtil.pointAngle(center, point3.position);
            angleLabel = String.format("  (%.1f°, %.1f°)", startAngle*180.0f/Math.PI,
                    endAngle*180.0f/Math.PI);
            computeSweep(startAngle,endAngle);



        }
        // Type 2: arc through 3 points
        else if(type == 2){
            // Find 3 points
            point1 = (PointGeo) GeometryUtil.findByName(children.get(0),allObjects);
            point2 = (PointGeo) GeometryUtil.findByName(children.get(1),allObjects);
            point3 = (PointGeo) GeometryUtil.findByName(children.get(2),allObjects);
            pt1 = GeometryUtil.toScreen(point1.position);
            pt2 = GeometryUtil.toScreen(point2.position);
            pt3 = GeometryUtil.toScreen(point3.position);
            // Type 2 uses the circumcircle of the three points, so collinear points leave no
            // finite circle.
            radius = (float)GeometryUtil.distanceToCircumcenter(pt1, pt2, pt3);
            // Find circle centre
            centre = GeometryUtil.circumcenter(pt1, pt2, pt3);
            // Find angles
            screenStart = GeometryUtil.pointAngle(centre,pt1);
            screenEnd = GeometryUtil.pointAngle(centre,pt3);
            // Update stored points
            points.add(centre);
            points.add(radius);
            points.add(screenStart);
            points.add(screenEnd);
            // Update record keeping
            center = GeometryUtil.circumcenter(point1.position, point2.position, point3.position);
            this.radius = (float)GeometryUtil.distanceToCircumcenter(point1.position, point2.position, point3.position);
            startAngle = GeometryUtil.pointAngle(center,point1.position);
            endAngle = GeometryUtil.pointAngle(center,point3.position);

            // When the three points do not turn left, start and end are swapped in both the label
            // and the sweep, so the sweep always runs from the lower-ordered end of the arc to the
            // other.
            if(!GeometryUtil.isLeftOf(point1.position, point2.position, point3.position)){
                // Format angle info
                angleLabel = String.format("  (%.1f°, %.1f°)", endAngle*180.0f/Math.PI,
                        startAngle*180.0f/Math.PI);

                computeSweep(endAngle, startAngle);

            }
            else{
                // Format angle info
                angleLabel = String.format("  (%.1f°, %.1f°)", startAngle*180.0f/Math.PI,
                        endAngle*180.0f/Math.PI);
                computeSweep(startAngle, endAngle);
            }

        }

    }


    // Draw the equation of an object
    @Override
    public PointF drawLabel(PointF drawPoint, List<GeometryObject> allobjects, Paint mainPaint, Paint subPaint, Canvas screen){
        // The angle label is appended after the parent's circle equation, and the advanced draw
        // point is returned so later text follows on.
        drawPoint = super.drawLabel(drawPoint, allobjects, mainPaint, subPaint, screen);

        // Format angle info
        String leadingSym = angleLabel;

        // Compute drawing dimensions
        List<Float> dimensions = DrawUtil.measureText(leadingSym,mainPaint);

        // Draw symbol
        DrawUtil.drawText(drawPoint,leadingSym,mainPaint,screen);

        // Update and return the draw point
        drawPoint.x += dimensions.get(0);
        return drawPoint;
    }


    // Checks if a point is on the arc
    @Override
    public Boolean hitTest(List<GeometryObject> allObjects, PointF mousePos){
        hovered = false;
        if(!isValid()) return hovered;
        // The mouse position is converted to screen space first, so hitTolerance is compared
        // against screen distances.
        mousePos = GeometryUtil.toScreen(mousePos);
        // Hit test for arc region
        if(type == 0){
            // Get stored information
            PointF center = (PointF) points.get(0);
            Float radius = (Float) points.get(1);
            Float startAngle = (Float) points.get(2);
            Float endAngle = (Float) points.get(3);
            // Determine if mouse point in angle range
            Float testAngle = GeometryUtil.pointAngle(center, mousePos);
            // Type 0 tests the range with the direction flag false and uses the angles cached by
            // computePoints, so hits follow the last computed arc, not the live points.
            if(GeometryUtil.isAngleInRange(startAngle, endAngle, false, testAngle)){
                // Determine if mouse point on arc
                double distance = GeometryUtil.distance(center,mousePos);
                if(Math.abs(distance-radius)<hitTolerance) {
                    hovered = true;
                }
            }
        }
        // Hit test for arc region
        if(type == 1){
            // Get points
            PointGeo point1 = (PointGeo) GeometryUtil.findByName(children.get(0),allObjects);
            PointGeo point2 = (PointGeo) GeometryUtil.findByName(children.get(1),allObjects);
            PointGeo point3 = (PointGeo) GeometryUtil.findByName(children.get(2),allObjects);
            PointF centre = GeometryUtil.toScreen(point1.position);
            PointF pt2 = GeometryUtil.toScreen(point2.position);
            PointF pt3 = GeometryUtil.toScreen(point3.position);
            // Get radius
            Float radius = (float)GeometryUtil.distance(centre,pt2);

            // Invert y-axis
            centre.y = -centre.y;
            pt2.y= -pt2.y;
            pt3.y = -pt3.y;
            mousePos.y = -mousePos.y;

            // determine if mouse point in angle range
            Float startAngle = GeometryUtil.pointAngle(centre, pt2);
            Float endAngle = GeometryUtil.pointAngle(centre, pt3);
            Float mouseAngle = GeometryUtil.pointAngle(centre, mousePos);
            if(GeometryUtil.isAngleInRange(startAngle, endAngle, true, mouseAngle)) {
                // Determine if mouse point on arc
                double distance = GeometryUtil.distance(centre, mousePos);
                if (Math.abs(distance - radius) < hitTolerance) {
                    hovered = true;
                }
            }

        }
        // if hit tests in arc region
        if(type == 2) {
            // Determine if points are cw or ccw
            PointGeo point1 = (PointGeo) GeometryUtil.findByName(children.get(0), allObjects);
            PointGeo point2 = (PointGeo) GeometryUtil.findByName(children.get(1), allObjects);
            PointGeo point3 = (PointGeo) GeometryUtil.findByName(children.get(2), allObjects);
            PointF pt1 = GeometryUtil.toScreen(point1.position);
            PointF pt2 = GeometryUtil.toScreen(point2.position);
            PointF pt3 = GeometryUtil.toScreen(point3.position);
            Boolean cw = GeometryUtil.isLeftOf(point1.position, point2.position, point3.position);
            // Find centre and radius
            Float radius = (float)GeometryUtil.distanceToCircumcenter(pt1, pt2, pt3);
            PointF center = GeometryUtil.circumcenter(pt1, pt2, pt3);

            // Invert y axis
            center.y = -center.y;
            pt1.y = -pt1.y;
            pt2.y = -pt2.y;
            pt3.y = -pt3.y;
            mousePos.y = -mousePos.y;

            // determine if mouse point in angle range
            Float startAngle = GeometryUtil.pointAngle(center, pt1);
            Float endAngle = GeometryUtil.pointAngle(center, pt3);
            Float mouseAngle = GeometryUtil.pointAngle(center, mousePos);
            if(GeometryUtil.isAngleInRange(startAngle, endAngle, cw, mouseAngle)) {
                // Determine if mouse point on arc
                double distance = GeometryUtil.distance(center, mousePos);
                if (Math.abs(distance - radius) < hitTolerance) {
                    hovered = true;
                }
            }

        }

        return hovered;
    }


    // Create track point
    @Override
    public PointGeo createPoint(List<GeometryObject> allObjects, PointF drawPoint) {
        // Index -1 means the point is not yet tracked; the new point is hidden, tied to this arc
        // by uuid and ranked one below it.
        PointF trackPoint = solvePoint(allObjects, -1, drawPoint);
        PointGeo point = new PointGeo(trackPoint);
        point.hidden = true;
        point.trackObject = uuid;
        point.priority -= 1;
        return point;
    }

    // update position of moved track point
    @Override
    public void updatePoint(PointF drawPos, PointGeo point, List<GeometryObject> allObjects) {
        // Update the point using solve point function
        point.position = solvePoint(allObjects, point.trackIndex, drawPos);
    }

    @Override
    public String getEquation(List<GeometryObject> allObjects) {
        return GeometryUtil.equationString(center, radius) + angleLabel;
    }

    // Solve for a single point along the arc
    @Override
    public PointF solvePoint(List<GeometryObject> allObjects, int index, PointF drawPos) {
        PointF arcPoint = new PointF(0,0);
        // Update points for an arc over a diameter
        if(type == 0){
            // Find 2 points
            PointGeo point1 = (PointGeo) GeometryUtil.findByName(children.get(0),allObjects);
            PointGeo point2 = (PointGeo) GeometryUtil.findByName(children.get(1),allObjects);
            // Compute radius and angles
            Float radius = (float)(GeometryUtil.distance(point1.position, point2.position)/2.0);
            PointF centre = GeometryUtil.midpoint(point1.position, point2.position);
            Float point1Angle = GeometryUtil.pointAngle(centre, point1.position);
            Float point2Angle = GeometryUtil.pointAngle(centre, point2.position);
            Float drawPointAngle = GeometryUtil.pointAngle(centre, drawPos);
            // The drag angle is clamped between the two end angles so a track point cannot leave
            // the arc.
            Float sliderAngle = GeometryUtil.clampValue(point1Angle, point2Angle,
                    false,drawPointAngle);
            // Compute point pos
            arcPoint = GeometryUtil.polarPoint(centre, radius, sliderAngle);
        }
        // Update points if draw using centre
        else if(type == 1){
            // Find 3 points
            PointGeo point1 = (PointGeo) GeometryUtil.findByName(children.get(0),allObjects);
            PointGeo point2 = (PointGeo) GeometryUtil.findByName(children.get(1),allObjects);
            PointGeo point3 = (PointGeo) GeometryUtil.findByName(children.get(2),allObjects);
            // Find arc angles and radius
            Float radius = (float)GeometryUtil.distance(point1.position,point2.position);
            Float startAngle = GeometryUtil.pointAngle(point1.position, point2.position);
            Float endAngle = GeometryUtil.pointAngle(point1.position,point3.position);
            Float drawPointAngle = GeometryUtil.pointAngle(point1.position, drawPos);
            Float sliderAngle = GeometryUtil.clampValue(startAngle, endAngle,
                    false, drawPointAngle);
            arcPoint = GeometryUtil.polarPoint(point1.position, radius, sliderAngle);
        }
        // Update points if drawing from 3 points
        else if(type == 2){
            // Find 3 points
            PointGeo point1 = (PointGeo) GeometryUtil.findByName(children.get(0),allObjects);
            PointGeo point2 = (PointGeo) GeometryUtil.findByName(children.get(1),allObjects);
            PointGeo point3 = (PointGeo) GeometryUtil.findByName(children.get(2),allObjects);
            // Compute radius and angles
            Float radius = (float)GeometryUtil.distanceToCircumcenter(point1.position, point2.position, point3.position);
            PointF centre = GeometryUtil.circumcenter(point1.position, point2.position, point3.position);
            Float point1Angle = GeometryUtil.pointAngle(centre, point1.position);
            Float point3Angle = GeometryUtil.pointAngle(centre, point3.position);
            Float drawPointAngle = GeometryUtil.pointAngle(centre, drawPos);
            // The direction flag here is the negation of the isLeftOf result, while draw and
            // hitTest pass isLeftOf unnegated; keep that in mind when changing any one of the
            // three.
            Boolean cw = !GeometryUtil.isLeftOf(point1.position, point2.position, point3.position);
            Float sliderAngle = GeometryUtil.clampValue(point1Angle, point3Angle,
                    cw,drawPointAngle);
            // Compute point pos
            arcPoint = GeometryUtil.polarPoint(centre, radius, sliderAngle);
        }
        return arcPoint;

    }

    // Update the location of any dependent points
    @Override
    public void updateDependents(List<GeometryObject> allObjects) {
        // Every sub-child is expected to be a PointGeo found by name; anything else fails the
        // cast.
        for(int depIndex = 0; depIndex<subChildren.size(); depIndex++) {
            // Get dependent (should be a point object)
            PointGeo trackPoint = (PointGeo) GeometryUtil.findByName(subChildren.get(depIndex), allObjects);
            // update the point
            trackPoint.position = solvePoint(allObjects, trackPoint.trackIndex, trackPoint.position);
        }
    }

    // Check if object can be drawn
    @Override
    public Boolean isValid(){
        // Type 0 needs two parents
        if(type == 0){
            // Type 0 needs two children and types 1 and 2 need three; other type values always
            // pass.
            if(children.size()<2) return false;
        }
        // Types 1 and 2 need three parents
        if(type == 1 || type == 2){
            if(children.size()<3) return false;
        }
        return true;
    }

}
