package app.geometry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import geometry.DrawUtil;
import geometry.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

// Circle object
public class CircleFigure extends CompoundGeo {

    public PointF center;
    public Float radius;

    // Create circle object
    public CircleFigure(int type){
        super();
        this.type = type;
        radius = 0.0f;
        priority = 50;
        tag = "Circle";
    }

    // Get symbol for object
    public String getSymbol(){
        return "⊙";
    }

    // Draw the circle to the screen
    @Override
    public void draw(java.util.List<GeometryObject> allObjects, Canvas screen){
        if(!isValid()) return;
        // Compute points
        if(points.size()==0) computePoints(allObjects);
        // Determine drawing point
        PointF center = GeometryUtil.toScreen((PointF) points.get(0));
        // The cached radius is converted to pixels here, while the centre goes through toScreen.
        Float radius = GeometryUtil.toPixels((Float) points.get(1));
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
        // Draw circle
        screen.drawCircle(center.x,center.y,radius,paint);

    }

    // Compute points of circle
    @Override
    public void computePoints(java.util.List<GeometryObject> allObjects){
        if(!isValid()) return;
        // Empty stored objects
        points.clear();
        // Determine draw settings
        Float radius = (float)GeometryUtil.circleRadius(this, allObjects);
        PointF center = GeometryUtil.circleCenter(this,allObjects);
        // Store points for hit testing
        points.add(center);
        points.add(radius);
        // Update values for record keeping
        this.center = center;
        this.radius = radius;
        // Update dependent points
        updateDependents(allObjects);

    }


    // Draw the equation of an object
    @Override
    public PointF drawLabel(PointF drawPoint, List<GeometryObject> allobjects, Paint mainPaint, Paint subPaint, Canvas screen){
        // Draw header
        drawPoint =  drawHeader(drawPoint,allobjects,mainPaint,subPaint,screen);

        // Format equation parts
        String leadingSym = ":  ";
        String xTerm = GeometryUtil.xTermString(center);
        String yTerm = GeometryUtil.yTermString(center);
        String eq =  " = ";
        // The number printed before the last "2" is the radius itself, so the label reads as r
        // squared.
        String rSqrdTerm = String.format("%.1f", radius);
        // Compute drawing dimensions
        List<Float> dimensions = DrawUtil.measureText(leadingSym,mainPaint);

        // Draw symbol
        DrawUtil.drawText(drawPoint,leadingSym,mainPaint,screen);
        // Draw x
        drawPoint.x += dimensions.get(0);
        dimensions = DrawUtil.measureText(xTerm,mainPaint);
        DrawUtil.drawText(drawPoint,xTerm,mainPaint,screen);
        // Draw squared
        drawPoint.x += dimensions.get(0);
        dimensions = DrawUtil.measureText("2",mainPaint);
        // The raised "2" is lifted by a tenth of the measured text height to look like an
        // exponent.
        DrawUtil.drawText(new PointF(drawPoint.x,(float)(drawPoint.y-dimensions.get(1)*0.1)),"2",subPaint,screen);
        drawPoint.x += dimensions.get(0);
        // Draw plus
        dimensions = DrawUtil.measureText(" + ",mainPaint);
        DrawUtil.drawText(drawPoint," + ",mainPaint,screen);
        drawPoint.x += dimensions.get(0);
        // Draw y
        dimensions = DrawUtil.measureText(yTerm,mainPaint);
        DrawUtil.drawText(drawPoint,yTerm,mainPaint,screen);
        drawPoint.x += dimensions.get(0);
        // Draw squared
        dimensions = DrawUtil.measureText("2",mainPaint);
        DrawUtil.drawText(new PointF(drawPoint.x,(float)(drawPoint.y-dimensions.get(1)*0.1)),"2",subPaint,screen);
        drawPoint.x += dimensions.get(0);
        // Draw equals
        dimensions = DrawUtil.measureText(" = ",mainPaint);
        DrawUtil.drawText(drawPoint,eq,mainPaint,screen);
        drawPoint.x += dimensions.get(0);
        // Draw r^2
        dimensions = DrawUtil.measureText(rSqrdTerm,mainPaint);
        DrawUtil.drawText(drawPoint,rSqrdTerm,mainPaint,screen);
        drawPoint.x += dimensions.get(0);
        // Draw squared
        dimensions = DrawUtil.measureText("2",mainPaint);
        DrawUtil.drawText(new PointF(drawPoint.x,(float)(drawPoint.y-dimensions.get(1)*0.1)),"2",subPaint,screen);
        drawPoint.x += dimensions.get(0);

        // Return updated draw point
        return drawPoint;
    }

    // Draw the header of an object
    @Override
    public PointF drawHeader(PointF drawPoint, List<GeometryObject> allobjects, Paint mainPaint, Paint subPaint, Canvas screen){
        // Format equation parts
        String leadingSym = getSymbol();
        // Compute drawing dimensions
        List<Float> dimensions = DrawUtil.measureText(leadingSym,mainPaint);

        // Draw symbol
        DrawUtil.drawText(drawPoint,leadingSym,mainPaint,screen);
        drawPoint.x += dimensions.get(0);
        // Vertical offset of the child labels
        float termOffset = (float)(dimensions.get(1)*0.5);
        // Loop through child objects
        for(int childInd = 0; childInd<children.size(); childInd++){
            // get child
            GeometryObject childObj = GeometryUtil.findByName(children.get(childInd),allobjects);
            // Only point children are drawn
            if(childObj instanceof PointGeo){
                // Only point children are measured and drawn; other child types add no width.
                dimensions = childObj.measureLabel(allobjects, subPaint,subPaint);
                childObj.drawHeader(new PointF(drawPoint.x, drawPoint.y + termOffset),allobjects,subPaint,subPaint,screen);
                // advance the draw point
                drawPoint.x += dimensions.get(0);
            }
        }
        // Return updated draw point
        return drawPoint;
    }


    // Compute the measurement of an object
    @Override
    public List<Float> measure(List<GeometryObject> allobjects,Paint mainPaint, Paint subPaint){
        // Initialise measured dimensions
        List<Float> childDimensions = new ArrayList<Float>();
        childDimensions.add(0.0f);
        childDimensions.add(0.0f);

        for(int childInd = 0; childInd<children.size(); childInd++){
            // get child
            GeometryObject childObj = GeometryUtil.findByName(children.get(childInd),allobjects);
            // Only point children are measured
            if(childObj instanceof PointGeo){
                // Measure child
                List<Float> tempDimensions = childObj.measureLabel(allobjects, subPaint, subPaint);
                childDimensions.set(0, childDimensions.get(0)+tempDimensions.get(0));
                // Widths of child labels add up, while height is the tallest child label.
                childDimensions.set(1,Math.max(childDimensions.get(1),tempDimensions.get(1)));
            }
        }

        // Initialise measured dimensions
        List<Float> dimensions = new ArrayList<Float>();
        dimensions.add(0.0f);
        dimensions.add(0.0f);

        // Format string parts
        String startStr = String.format("%s:  ", getSymbol());
        String equStr = getEquation(allobjects);

        // Measure parts
        List<Float> startDimensions = DrawUtil.measureText(startStr,mainPaint);
        List<Float> equDimensions = DrawUtil.measureText(equStr, mainPaint);

        // Update measured dimensions
        dimensions.set(0,startDimensions.get(0)+equDimensions.get(0));
        dimensions.set(1,startDimensions.get(1));
        // Add dimensions of child labels
        dimensions.set(0, dimensions.get(0)+childDimensions.get(0));
        dimensions.set(1, Math.max(dimensions.get(1),childDimensions.get(1)));
        // Add underlined spacing
        dimensions.set(1, (float)(dimensions.get(1)+startDimensions.get(1)*0.3));

        // Return
        return dimensions;
    }


    // Checks if a point is on the circle
    @Override
    public Boolean hitTest(List<GeometryObject> allObjects, PointF drawPoint){
        hovered = false;
        if(!isValid()) return hovered;
        // Get stored information
        PointF center = (PointF) points.get(0);
        Float radius = (Float) points.get(1);
        // Check if hit
        double distance = GeometryUtil.distance(center,drawPoint);
        // A hit is any point within hitDistance of the circle's edge, inclusive at the boundary.
        if(Math.abs(distance-radius)<=hitDistance) {
            hovered = true;
        }
        return hovered;
    }


    // Create track point
    @Override
    public PointGeo createPoint(List<GeometryObject> allObjects, PointF drawPoint) {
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

    public String getEquation(List<GeometryObject> allObjects) {
        return GeometryUtil.equationString(center, radius);
    }

    // Solve for a single point along the circle
    public PointF solvePoint(List<GeometryObject> allObjects, int index, PointF drawPos) {
        // Get stored points
        PointF center = (PointF) points.get(0);
        Float radius = (Float) points.get(1);
        // Constrain point to circle
        Float angle = GeometryUtil.pointAngle(center, drawPos);
        // The point is projected radially onto the circle at the drag angle, so index is ignored.
        return GeometryUtil.polarPoint(center, radius, angle);
    }

    // Update the location of any dependent points
    public void updateDependents(List<GeometryObject> allObjects) {
        for(int depIndex = 0; depIndex<subChildren.size(); depIndex++) {
            // Get dependent (should be a point object)
            PointGeo trackPoint = (PointGeo) GeometryUtil.findByName(subChildren.get(depIndex), allObjects);
            // update the point
            trackPoint.position = solvePoint(allObjects, trackPoint.trackIndex, trackPoint.position);
        }
    }

    // Check if object can be drawn
    public Boolean isValid(){
        // Types 0 and 2 need two parents
        if(type == 0 || type == 2){
            // Types 0 and 2 need at least two children and type 1 needs three; other type values
            // always pass.
            if(children.size()<2) return false;
        }
        // Type 1 needs three parents
        if(type == 1){
            if(children.size()<3) return false;
        }
        return true;
    }


}
