package app.geometry;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import geometry.GeometryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Base class of drawable geometry objects
public abstract class GeometryObject {

    // Public fields
    public boolean selected = false;
    public float strokeWidth = 2;
    /**
     * Selected stroke width is fixed once from the initial stroke width, 2×3 = 6; later changes to
     * strokeWidth do not update it.
     */
    public float selectedStrokeWidth = strokeWidth*3;
    public float hitTolerance = 7;
    /**
     * Label size is converted to units when the object is created, using the scale in effect at
     * that moment.
     */
    public float labelSize = GeometryUtil.toUnits(7f);
    public float hitDistance = 0.3f;
    public int color = Color.BLACK;
    public int selectedColor = Color.RED;
    public int priority = 1000;
    public Boolean visible = true;
    public Boolean hidden = false;
    public Boolean hovered = false;
    /**
     * Every object gets a random uuid, which track points store as trackObject to refer back to
     * their owner.
     */
    public String uuid = UUID.randomUUID().toString();
    // Stored points and values used for drawing and hit testing
    public java.util.ArrayList<Object> points = new java.util.ArrayList<>();

    // Reset object to default
    public void reset(){
        hovered = false;
    }

    // Draw to screen
    public abstract void draw(java.util.List<GeometryObject> allObjects, Canvas screen);

    // Compute stored points of the object
    public void computePoints(java.util.List<GeometryObject> allObjects){
    };

    // Checks if a point is inside of object
    public abstract Boolean hitTest(List<GeometryObject> allObjects, PointF mousePos);

    // Return a label of object
    public abstract String getText(List<GeometryObject> allObjects);

    // Draw the equation of an object
    public PointF drawLabel(PointF drawPoint, List<GeometryObject> allobjects, Paint mainPaint, Paint subpaint, Canvas screen){
        return drawPoint;
    }

    // Draw the header of an object
    public PointF drawHeader(PointF drawPoint, List<GeometryObject> allobjects, Paint mainPaint, Paint subpaint, Canvas screen){
        return drawPoint;
    }

    // Compute the measurement of an object
    public List<Float> measure(List<GeometryObject> allobjects,Paint mainPaint, Paint subpaint){
        return new ArrayList<Float>();
    }

    // Compute the measurement of the label of an object
    public List<Float> measureLabel(List<GeometryObject> allobjects,Paint mainPaint, Paint subpaint){
        return new ArrayList<Float>();
    }

    // Set whether the object is selected
    public void setSelected(boolean selected) {
        this.selected = selected;
        // Selection changes the normal drawing colour to white and deselection sets it back to
        // black, overwriting any custom colour.
        if(selected) color = Color.WHITE;
        else color = Color.BLACK;
    }

    // Check if object depends on another object
    public Boolean isDependentOn(GeometryObject ancestor, List<GeometryObject> allObjects) {
        // By default no object reports a dependency; subclasses that have parents must override
        // this.
        return false;
    }

    public abstract void movePoint(android.graphics.PointF pos, PointF delta, java.util.List<GeometryObject> allObjects);

}
