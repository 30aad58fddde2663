/*
 * Provides static geometry helpers for a 2D sketch: pixel/model conversion, line, angle and
 * distance math in model units, equation text, and searches over lists of geometry objects by uuid
 * or by drawing tool. Conversion state lives in static fields: origin is a pixel offset, width and
 * height are the canvas size, and pixelScale times zoom gives pixels per model unit. setOrigin,
 * setWidth and setHeight must run before toScreen, toModel or initBounds. initBounds must run
 * before distanceToLineAtAngle, which reads the x bounds. Most line helpers write a line as a*x +
 * b*y + c = 0 and pick a vertical form through the one-decimal test in isNotVertical.
 */
package geometry;

import android.graphics.PointF;

import com.calsanor.calsanor.SketchPad.Model.DrawType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.geometry.ArcFigure;
import app.geometry.CircleFigure;
import app.geometry.CompoundGeo;
import app.geometry.GeometryObject;
import app.geometry.LineElement;
import app.geometry.MeasureElement;
import app.geometry.PointGeo;
import app.geometry.PolygonGeo;
import app.geometry.RegularPolygon;
import app.geometry.Sector;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class GeometryUtil {

    /**
     * Pixel offset added after centring in toScreen and removed in toModel; it stays null until
     * setOrigin is called, and both conversions read its fields.
     */
    public static PointF origin;

    /**
     * Canvas size in pixels; half of each is the screen position of the model origin before the
     * origin offset is added.
     */
    public static float width;
    public static float height;

    /**
     * Visible model-space bounds, set only by initBounds and not updated when origin, size or zoom
     * change.
     */
    public static float xMin, xMax, yMin, yMax;

    /**
     * pixelScale * zoom is the number of pixels per model unit; the defaults give 16 * 5 = 80.
     */
    public static int pixelScale = 16;
    public static int zoom = 5;

    /**
     * Stored and read only through the accessors; no conversion here uses them.
     */
    public static int cursorX, cursorY;

    /**
     * theta is in radians from the +x axis, with y growing by r*sin(theta); e.g. start (1,1), r =
     * 2, theta = PI/2 gives about (1,3).
     */
    public static PointF polarPoint(PointF start, Float r, Float theta) {
        PointF p = new PointF();
        p.x = (float) (start.x + r * Math.cos(theta));
        p.y = (float) (start.y + r * Math.sin(theta));
        return p;
    }

    public static PointF midpoint(PointF a, PointF b) {
        PointF m = new PointF();
        m.x = (a.x + b.x) / (float)2.0;
        m.y = (a.y + b.y) / (float)2.0;
        return m;
    }

    // Both lines are written as a*x + b*y + c = 0 and solved together.
    public static PointF lineIntersection(PointF a, PointF b, PointF c, PointF d) {
        PointF i = new PointF();
        Float a1, b1, c1;
        // a2 and b2 start in the vertical form x + c2 = 0, so the vertical branch for c-d only
        // needs to set c2.
        Float a2 = (float)1.0, b2 = (float)0.0, c2;
        // A non-vertical first line becomes -m*x + y + (m*a.x - a.y) = 0, which is y - a.y = m*(x
        // - a.x); a vertical one becomes x - a.x = 0.
        if (isNotVertical(a,b)) {
            float m1 = -(a.y - b.y) / (a.x - b.x);
            a1 = m1;
            c1 = - m1 * a.x - a.y;
            b1 = (float)1.0;
        } else {
            c1 = -a.x;
            b1 = (float)0.0;
            a1 = (float)1.0;
        }
        if (isNotVertical(c,d)) {
            float m2 = -(c.y - d.y) / (c.x - d.x);
            c2 = - m2 * c.x - c.y;
            b2 = (float)1.0;
            a2 = m2;
        } else {
            c2 = -c.x;
        }
        // Cramer's rule on the two equations. Parallel lines make the denominator zero, so the
        // float division gives Infinity or NaN rather than throwing. Example: a (0,0), b (1,1), c
        // (0,2), d (2,0) give a1 = -1, b1 = 1, c1 = 0 and a2 = 1, b2 = 1, c2 = -2, so x = -2 / -2
        // = 1 and y = -2 / -2 = 1.
        i.x = (b1 * c2 - b2 * c1) / (a1 * b2 - a2 * b1);
        i.y = (a2 * c1 - a1 * c2) / (a1 * b2 - a2 * b1);

        return i;
    }

    public static int getZoom() {
        return zoom;
    }

    /**
     * Gives b in y = slope*x + b; e.g. p (2,5) with slope 2 gives 1.
     */
    public static Float yIntercept(PointF p, Float slope) {
        return (p.y - slope * p.x);
    }

    public static void setCursorY(int cursorY) {
        GeometryUtil.cursorY = cursorY;
    }

    /**
     * Sweep in degrees between two angles in radians. Reversed measures from start increasing to
     * end; otherwise it measures from start decreasing to end, adding 2*PI when the path crosses
     * zero. Non-reversed start = PI/2, end = 3*PI/2 takes the wrap branch: 2*PI - 3*PI/2 + PI/2 =
     * PI, or 180. Equal start and end give 0 in both directions.
     */
    public static float arcAngleDegrees(float start, float end, boolean reversed) {
        float result;
        if (reversed) {
            if (start > end) {
                // For example, start = 3*PI/2 and end = PI/2 give (2*PI - 3*PI/2 + PI/2) = PI,
                // which is 180 degrees.
                result = (float) ((2 * Math.PI - start + end) * 180.0 / Math.PI);
            } else {
                result = (float) ((end - start) * 180.0F / Math.PI);
            }
        } else {
            if (start < end) {
                result = (float) ((2 * Math.PI - end + start) * 180.0 / Math.PI);
            } else {
                result = (float) ((start - end) * 180.0F / Math.PI);
            }
        }
        return result;
    }

    /**
     * Distance from testPoint to the infinite line, not the segment. It is |m*x + b - y| /
     * sqrt(m*m + 1) for slope m and intercept b, or the horizontal gap for a vertical line.
     * Example: start (0,0), finish (1,1), testPoint (1,0) give |1 - 0| / sqrt(2), about 0.707.
     */
    public static Float pointToLineDistance(PointF start, PointF finish, PointF testPoint) {
        Float distance;
        if (isNotVertical(start, finish)) {
            Float slope = slope(start, finish);
            Float yIntercept = yIntercept(start, slope);
            distance = (float) (Math.abs(slope * testPoint.x + yIntercept - testPoint.y) / Math.sqrt(slope * slope + 1.0F));

        } else {
            distance = Math.abs(testPoint.x - start.x);
        }
        return distance;
    }

    /**
     * Builds two points on the line through p0 at the given angle, at x = xMin and x = xMax, and
     * measures with pointToLineDistance, so initBounds must have run. Angles of zero or below take
     * the horizontal branch through p0.
     */
    public static Float distanceToLineAtAngle(PointF p0, Float angle, PointF p) {

        PointF p1 = new PointF();
        if (angle > 0 && angle != (Math.PI / 2.0)) {
            p1.x = GeometryUtil.getXMin();
            p1.y = (float)(Math.tan(angle) * (p1.x - p0.x) + p0.y);
        } else if (angle == (Math.PI / 2.0)) {
            // Both points are set to (p0.x, p.y), so they coincide; pointToLineDistance then sees
            // equal x values as vertical and returns |p.x - p0.x|.
            p1.x = p0.x;
            p1.y = p.y;
        } else {
            p1.x = GeometryUtil.getXMin();
            p1.y = p0.y;
        }

        PointF p2 = new PointF();
        if (angle > 0 && angle != (Math.PI / 2.0)) {
            p2.x = GeometryUtil.getXMax();
            p2.y = (float)(Math.tan(angle) * (p2.x - p0.x) + p0.y);
        } else if (angle == (Math.PI / 2.0)) {
            p2.x = p0.x;
            p2.y = p.y;
        } else {
            p2.x = GeometryUtil.getXMax();
            p2.y = p0.y;
        }
        return pointToLineDistance(p1, p2, p);
    }

    // Distance from w to the segment p-v.
    public static Float pointToSegmentDistance(PointF p, PointF v, PointF w) {

        // l2 is the squared segment length and t is the dot product of w - p with v - p. t <= 0
        // means the foot falls before p, t >= l2 means it falls past v, and otherwise the foot is
        // p + (t/l2)*(v - p). When p equals v, l2 and t are both 0, and the first branch answers
        // without dividing.
        float l2 = (v.x - p.x) * (v.x - p.x) + (v.y - p.y) * (v.y - p.y);
        float t = (w.x - p.x) * (v.x - p.x) + (w.y - p.y) * (v.y - p.y);
        float distance;

        if (t <= 0) distance = (float) Math.sqrt((w.x - p.x) * (w.x - p.x) + (w.y - p.y) * (w.y - p.y));

        else if (t >= l2) distance = (float) Math.sqrt((w.x - v.x) * (w.x - v.x) + (w.y - v.y) * (w.y - v.y));

        else {
            // Example: p (0,0), v (4,0), w (2,3) give l2 = 16, t = 8, tt = 0.5, foot (2,0) and
            // distance 3.
            float tt = t / l2;
            PointF pp = new PointF();
            pp.x = p.x + tt * (v.x - p.x);
            pp.y = p.y + tt * (v.y - p.y);
            distance = (float) Math.sqrt((w.x - pp.x) * (w.x - pp.x) + (pp.y - w.y) * (pp.y - w.y));
        }
        return distance;
    }

    /**
     * Callers guard with isNotVertical; equal x values make the float division give Infinity or
     * NaN.
     */
    public static Float slope(PointF p1, PointF p2) {
        return (p1.y - p2.y) / (p1.x - p2.x);
    }

    /**
     * Uses the sign of the cross product of (b - a) and (c - b): positive means a left turn going
     * a, b, c with y up. Collinear points give FALSE. Example: a (0,0), b (1,0), c (1,1) give 1 >
     * 0, so TRUE.
     */
    public static Boolean isLeftOf(PointF a, PointF b, PointF c) {
        if (((b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)) > 0.0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the direction of the normal to p1-p2, folded into [0, PI). A vertical pair keeps 0.
     * A horizontal pair has slope zero, so -1/slope is an infinity and atan gives ±PI/2, which
     * ends as PI/2. Slope 1 gives atan(-1) = -PI/4, shifted to 3*PI/4.
     */
    public static Float normalizedSlopeAngle(PointF p1, PointF p2) {
        Float angle = (float)0.0;
        if (isNotVertical(p1, p2)) {
            Float slope = (p1.y - p2.y) / (p1.x - p2.x);
            angle = (float)Math.atan((-1.0F / slope));
        }
        if (angle < 0) {
            angle = (float)(angle + Math.PI);
        }
        return angle;
    }

    /**
     * Collects, in list order, objects whose children contain uuid. A LineElement that is not
     * hovered and has type 4 or -8 qualifies on its non-empty children alone, and the continue
     * keeps it from being added twice. Every other CompoundGeo also needs a non-empty subChildren.
     * The second test reads children and subChildren without null checks, so both must be set on
     * any CompoundGeo that reaches it.
     */
    public static List findDependents(String uuid, List objects) {
        List dependents = new ArrayList<>();
        for (Object object : objects) {
            if (object instanceof LineElement && !((GeometryObject)object).hovered ) {
                CompoundGeo line = (CompoundGeo)object;
                if ( ( line.type == 4 || line.type == -8 ) && ( line.children != null && line.children.size() > 0 ) && line.children.contains(uuid)) {
                    dependents.add(object);
                    continue;
                }
            }
            if (object instanceof CompoundGeo && ((CompoundGeo)object).children.contains(uuid) && ((CompoundGeo)object).subChildren.size() > 0) {
                dependents.add(object);
            }
        }
        return dependents;
    }

    /**
     * The differences are computed in float, and then Math.sqrt works in double.
     */
    public static double distance(PointF p1, PointF p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * Averages the direction from po2 to po1 with the direction from po3 to po4, each in [0, 2*PI)
     * from pointAngle, as a plain arithmetic mean.
     */
    public static Float averageAngle(PointF po1, PointF po2, PointF po3, PointF po4) {
        Float angle1 = pointAngle(po2, po1);
        Float angle2 = pointAngle(po3, po4);
        return (angle1 + angle2) / (float)2.0;
    }

    /**
     * Picks the radius by circle.type, resolving children by uuid. Type 0 uses the distance
     * between the first two child points. Type 1 uses the circumradius of three child points. Type
     * 2 uses the length between the first two children of the line named by the second child. Any
     * other type gives 0. Each named child must exist and have the cast type, because findByName
     * returns null for a missing name.
     */
    public static double circleRadius(CircleFigure circle, List objects) {
        Float len = 0.0f;
        if (circle.type == 0) {
            PointGeo a = (PointGeo)GeometryUtil.findByName((String)circle.children.get(0), objects);
            PointGeo b = (PointGeo)GeometryUtil.findByName((String)circle.children.get(1), objects);
            len = (float)GeometryUtil.distance(a.position, b.position);
        } else if (circle.type == 1) {
            PointGeo a = (PointGeo)GeometryUtil.findByName((String)circle.children.get(0), objects);
            PointGeo b = (PointGeo)GeometryUtil.findByName((String)circle.children.get(1), objects);
            PointGeo c = (PointGeo)GeometryUtil.findByName((String)circle.children.get(2), objects);
            len = (float)GeometryUtil.distanceToCircumcenter(a.position, b.position, c.position);
        } else if (circle.type == 2) {
            CompoundGeo diameter = (LineElement)GeometryUtil.findByName((String)circle.children.get(1), objects);
            PointGeo a = (PointGeo)GeometryUtil.findByName((String)diameter.children.get(0), objects);
            PointGeo b = (PointGeo)GeometryUtil.findByName((String)diameter.children.get(1), objects);
            len = (float)GeometryUtil.distance(a.position, b.position);
        }
        return len;
    }

    /**
     * Returns the first PointGeo in list order, or null if there is none.
     */
    public static PointGeo findFirstPoint(List objects) {
        for (Object object : objects) {
            if (object instanceof PointGeo) {
                return (PointGeo)object;
            }
        }
        return null;
    }

    /**
     * Ranges are inclusive, and angles are taken in [0, 2*PI]. Non-reversed arcs run down from
     * start to finish, so start >= finish tests [finish, start], and otherwise the range wraps as
     * [finish, 2*PI] or [0, start]. Reversed arcs run up from start to finish, with the same wrap
     * when start >= finish. Example: reversed, start 5.5, finish 0.5: 6.0 is in range and 3.0 is
     * not.
     */
    public static Boolean isAngleInRange(Float start, Float finish, Boolean reversed, Float testAngle) {
        if (!reversed && start >= finish && testAngle <= start && testAngle >= finish || !reversed && start < finish && (testAngle >= finish && testAngle <= 2 * Math.PI || testAngle >= 0 && testAngle <= start)) {
            return Boolean.TRUE;
        }
        if (reversed && start < finish && testAngle >= start && testAngle <= finish || reversed && start >= finish && (testAngle >= start && testAngle <= 2 * Math.PI || testAngle >= 0 && testAngle <= finish)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Joins the line equation to the x range, or for a vertical segment to the y range, with two
     * spaces between. Example: start (0,0), finish (2,2) gives about "y=1.0x   0.0<=x<=2.0".
     * Numbers are formatted in the default locale.
     */
    public static String segmentDescription(PointF start, PointF finish) {
        String descr = "";
        String eq;
        if (isNotVertical(start, finish)) {
            eq = lineEquation(start, lineAngle(start, finish));
        } else {
            eq = String.format("x=%.1f", start.x);
        }

        if (isNotVertical(start, finish)) {
            descr = String.format( " %.1f<=x<=%.1f", Math.min(start.x, finish.x), Math.max(start.x, finish.x) );
        } else {
            descr = String.format( " %.1f<=y<=%.1f", Math.min(start.y, finish.y), Math.max(start.y, finish.y));
        }

        if (eq.isEmpty()) {
            eq = lineEquation(start, lineAngle(start, finish));
        }
        if (!descr.isEmpty()) {
            eq = String.format("%s  %s", eq, descr);
        }
        return eq;
    }

    /**
     * Interpolates linearly through start and finish; equal x values divide by zero. Example:
     * start (0,0), finish (2,4), x = 1 gives 2.
     */
    public static Float lineYAt(PointF start, PointF finish, Float x) {
        return (x - start.x) * (finish.y - start.y) / (finish.x - start.x) + start.y;
    }

    /**
     * Adds the x half-range that starts at start and runs toward finish. lineAngle detects
     * vertical lines to one decimal, but the half-range uses exact x comparison. So start.x 1.00
     * and finish.x 1.04 give "x=1.0" followed by " x>=1.0", while exactly equal x values leave
     * only the equation.
     */
    public static String rayDescription(PointF start, PointF finish) {

       float angle = lineAngle(start, finish);
       String descr = "";
       if (start.x < finish.x) {
           descr = String.format(" x>=%.1f", start.x);
       } else if (start.x > finish.x) {
           descr = String.format(" x<=%.1f", start.x);
       }
       String eq = lineEquation(start, angle);

       if (!descr.isEmpty()) {
           eq = String.format("%s  %s", eq, descr);
       }
       return eq;
    }

    /**
     * Tests objects in list order and stops at the first hitTest that returns true, then does the
     * same for measures. Entries after a hit are never passed to hitTest.
     */
    public static void refreshTargets(PointF touch, List objects, List measures) {

        for (Object object : objects) {
            if (((GeometryObject)object).hitTest(objects, touch)) {
                break;
            }
        }

        for (Object measure : measures) {
            if (((MeasureElement)measure).hitTest(touch)) {
                break;
            }
        }
    }

    /**
     * An exact angle of 0 prints a y equation, and an angle equal to float PI/2 prints an x
     * equation. Other angles use slope tan(angle) and intercept y - slope*x. The zero tests
     * compare the one-decimal Locale.ROOT text, so values that round to 0.0 or -0.0 drop their
     * term. A negative intercept carries its own minus sign, as in "y=2.0x-1.5". Example: p (0,1),
     * angle PI/4 gives "y=1.0x+1.0".
     */
    public static String lineEquation(PointF p, float angle) {
        String eq = "";
        if (angle == 0) {
            eq = String.format("y=%.1f", p.y);
        } else if (angle == (float) (Math.PI / 2.0)) {
            eq = String.format("x=%.1f", p.x);
        } else {
            Float slope = (float)Math.tan(angle);
            Float yIntercept = - slope * p.x + p.y;
            boolean slopeIsZero = String.format(Locale.ROOT, "%.1f", slope).equals("0.0") || String.format(Locale.ROOT, "%.1f", slope).equals("-0.0");
            boolean interceptIsZero = String.format(Locale.ROOT, "%.1f", yIntercept).equals("0.0") || String.format(Locale.ROOT, "%.1f", yIntercept).equals("-0.0");
            if (slopeIsZero) {
                eq = String.format("y=%.1f", yIntercept);
            } else if (interceptIsZero) {
                eq = String.format("y=%.1fx", slope);
            } else {
                if (yIntercept > 0) {
                    eq = String.format("y=%.1fx+%.1f", slope, yIntercept);
                } else {
                    eq = String.format("y=%.1fx%.1f", slope, yIntercept );
                }
            }
        }
        return eq;
    }

    /**
     * Returns the first object in list order that passes the current tool's type filter and its
     * hitTest, or null. A drawType with no branch always gives null. LineElement type values are
     * matched exactly as written for each tool.
     */
    public static GeometryObject findObjectAt(DrawType drawType, PointF touch, List objects) {

        for (Object object : objects) {
            if (drawType == DrawType.VLine || drawType == DrawType.PLine) {
                if (((object instanceof LineElement) && ((LineElement)object).type >= 0 || object instanceof PointGeo) && ((GeometryObject)object).hitTest(objects, touch)) {
                    return (GeometryObject)object;
                }
            } else if (drawType == DrawType.EVectorLine) {
                if ( ( (object instanceof LineElement) && ((LineElement)object).type == 3 || object instanceof PointGeo ) && ((GeometryObject)object).hitTest(objects, touch)) {
                    return (GeometryObject) object;
                }
            } else if (drawType == DrawType.Compasses) {
                if (((object instanceof LineElement)
                        && (((LineElement) object).type == 0 || ((LineElement) object).type == 3 || ((LineElement) object).type == 4)
                        || (object instanceof PointGeo)) && ((GeometryObject)object).hitTest(objects, touch)) {
                    return (GeometryObject) object;
                }
            } else if ((drawType == DrawType.MidPoint || drawType == DrawType.MseCoordinate) && (object instanceof PointGeo) && ((GeometryObject)object).hitTest(objects, touch)) {
                return (GeometryObject)object;
            } else if ( (drawType == DrawType.Point) && ((GeometryObject)object).hitTest(objects, touch)) {
                return (GeometryObject)object;
            } else if ( drawType == DrawType.SplitPoint && ((object instanceof PointGeo) || (object instanceof CompoundGeo)) && ((GeometryObject)object).hitTest(objects, touch)) {
                return (GeometryObject)object;
            } else if (drawType == DrawType.MVLine && (object instanceof LineElement) && ((GeometryObject)object).hitTest(objects, touch)) {
                // A hit line of another type does not end the loop; later objects are still
                // tested.
                if (((LineElement)object).type == 0 || ((LineElement)object).type == 3) {
                    return (GeometryObject)object;
                }
            } else if (drawType == DrawType.AngleBisectorLine) {
                // Here hitTest runs before the type check, so it is called on lines of any type.
                if ((object instanceof LineElement) && ((GeometryObject)object).hitTest(objects, touch) && ((LineElement)object).type >= 0) {
                    return (GeometryObject)object;
                } else if ((object instanceof PointGeo) && ((GeometryObject)object).hitTest(objects, touch)) {
                    return (GeometryObject)object;
                }
            } else if (drawType == DrawType.TangentLine || drawType == DrawType.PolarLine) {
                if ( ( (object instanceof PointGeo) || (object instanceof CircleFigure) ) && ((GeometryObject)object).hitTest(objects, touch)) {
                    return (GeometryObject)object;
                }
            } else if (drawType == DrawType.MseEquation) {
                if (  !(object instanceof PointGeo) && !(object instanceof PolygonGeo) && !(object instanceof RegularPolygon) && !(object instanceof LineElement && ((LineElement)object).type == -6) && ((GeometryObject)object).hitTest(objects, touch)) {
                    return (GeometryObject)object;
                }
            }
            else if (drawType == DrawType.MseLength || drawType == DrawType.MseDistance) {
                if (  ((object instanceof PointGeo) || (object instanceof LineElement) && ((LineElement)object).type >= 0) && ((GeometryObject)object).hitTest(objects, touch)) {
                    return (GeometryObject)object;
                }
            }
            else if (drawType == DrawType.MseAngle) {
                if ((object instanceof PointGeo) && ((GeometryObject)object).hitTest(objects, touch)) {
                    return (GeometryObject)object;
                }
            }
            else if (drawType == DrawType.MseSlope) {
                if (  ((object instanceof LineElement) && ((LineElement)object).type >= 0) && ((GeometryObject)object).hitTest(objects, touch)) {
                    return (GeometryObject)object;
                }
            }
            else if (drawType == DrawType.MsePerimeter || drawType == DrawType.MseArea) {
                if (  ((object instanceof PolygonGeo) || (object instanceof RegularPolygon) || (object instanceof CircleFigure) || (object instanceof ArcFigure) || (object instanceof Sector)) && ((GeometryObject)object).hitTest(objects, touch)) {
                    return (GeometryObject)object;
                }
            }
            else if (drawType == DrawType.MseRadius || drawType == DrawType.MseArcLength) {
                if (  ((object instanceof CircleFigure) || (object instanceof ArcFigure) || (object instanceof Sector)) && ((GeometryObject)object).hitTest(objects, touch)) {
                    return (GeometryObject)object;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first CompoundGeo in list order, including subtypes such as LineElement, or
     * null.
     */
    public static CompoundGeo findFirstCompound(List objects) {
        for (Object object : objects) {
            if (object instanceof CompoundGeo) {
                return (CompoundGeo)object;
            }
        }
        return null;
    }

    // Foot of the perpendicular from point onto the line first-last.
    public static PointF projectOntoLine(PointF first, PointF last, PointF point) {
        PointF p = new PointF();
        Float a1, b1, c1, a2, b2, c2;
        // Builds the line first-last in the same a*x + b*y + c = 0 form as lineIntersection,
        // builds a perpendicular through point, and intersects the two. A horizontal line (m1 of
        // 0, including -0.0) gets the vertical perpendicular x = point.x; a vertical line gets y =
        // point.y. Example: first (0,0), last (2,2), point (2,0) give a1 = -1, b1 = 1, c1 = 0 and
        // a2 = 1, b2 = 1, c2 = -2, so the foot is (1,1).
        if (isNotVertical(first,last)) {
            float m1 = -(first.y - last.y) / (first.x - last.x);
            a1 = m1;
            c1 = - m1 * first.x - first.y;
            if (m1 == 0.0) {
                b1 = (float)1.0;
                a2 = (float)1.0;
                b2 = (float)0.0;
                c2 = -point.x;
            } else {
                float m2 = -1.0F / m1;
                a2 = m2;
                b2 = (float)1.0;
                c2 = - m2 * point.x - point.y;
                b1 = (float)1.0;
            }
        } else {
            a1 = (float)1.0;
            b1 = (float)0.0;
            c1 = -first.x;
            a2 = (float)0.0;
            b2 = (float)1.0;
            c2 = -point.y;
        }
        p.x = (b1 * c2 - b2 * c1) / (a1 * b2 - a2 * b1);
        p.y = (a2 * c1 - a1 * c2) / (a1 * b2 - a2 * b1);
        return p;
    }

    /**
     * Finds the foot of the perpendicular from point onto the line through p0 at angle, using the
     * same two-equation solve as projectOntoLine. Exact comparisons pick the horizontal and
     * vertical forms. Any other angle uses m1 = -tan(angle) and the perpendicular slope -1/m1.
     */
    public static PointF projectOntoLineAtAngle(PointF p0, Float angle, PointF point) {
        PointF p = new PointF();
        Float a1, b1, c1, a2, b2, c2;

        if (angle == 0.0) {
            a1 = (float)0.0;
            b1 = (float)1.0;
            c1 = -p0.y;
            a2 = (float)1.0;
            b2 = (float)0.0;
            c2 = -point.x;
        } else if (angle == Math.PI / 2.0) {
            a1 = (float)1.0;
            b1 = (float)0.0;
            c1 = -p0.x;
            a2 = (float)0.0;
            b2 = (float)1.0;
            c2 = -point.y;
        } else {
            float m1 = (float)-Math.tan(angle);
            a1 = m1;
            b1 = (float)1.0;
            c1 = - m1 * p0.x - p0.y;
            float m2 = -1.0F / m1;
            a2 = m2;
            b2 = (float)1.0;
            c2 = - m2 * point.x - point.y;
        }
        p.x = (b1 * c2 - b2 * c1) / (a1 * b2 - a2 * b1);
        p.y = (a2 * c1 - a1 * c2) / (a1 * b2 - a2 * b1);

        return p;
    }

    // The second line is treated as parallel to the first.
    public static Float lineToLineDistance(PointF a, PointF b, PointF c, PointF d) {
        // a1 and b1 from the first line are reused for the second line, placed through c. The
        // distance is |c1 - c2| / sqrt(a1^2 + b1^2), and d only decides verticality. Example: a
        // (0,0), b (1,1), c (0,2), d (1,3) give c1 = 0, c2 = -2 and 2 / sqrt(2), about 1.414.
        Float a1 = (float)1.0, b1, c1;
        if (isNotVertical(a,b)) {
            float m1 = -(a.y - b.y) / (a.x - b.x);
            c1 = - m1 * a.x - a.y;
            b1 = (float)1.0;
            a1 = m1;
        } else {
            b1 = (float)0.0;
            c1 = -a.x;
        }
        Float c2 = isNotVertical(c,d) ? - a1 * c.x - c.y : -c.x;
        return (float)Math.abs((c1 - c2) / Math.sqrt(a1 * a1 + b1 * b1));
    }

    /**
     * Two lines that both pass the one-decimal vertical test count as parallel. Otherwise both
     * must be non-vertical with exactly equal float slopes, so 1.0 against 0.99999 gives false.
     */
    public static Boolean areParallel(PointF a, PointF b, PointF c, PointF d) {
        Boolean parallel = false;
        Boolean firstNotVertical = isNotVertical(a, b);
        Boolean secondNotVertical = isNotVertical(c, d);
        if (!firstNotVertical && !secondNotVertical) {
            return true;
        }
        if (firstNotVertical && secondNotVertical && (a.y - b.y) / (a.x - b.x) == (c.y - d.y) / (c.x - d.x) ) {
            return true;
        }
        return parallel;
    }

    /**
     * Puts a line through c with the slope m of a-b and compares constant terms. b1 is minus the
     * intercept of a-b and b2 is minus the intercept of the line through c, so true means the line
     * through c has the larger intercept. Example: a (0,0), b (1,1), c (0,2) give b1 = 0, b2 = -2,
     * so true. When both lines are vertical, true means c.x > a.x. d is used only in the vertical
     * test.
     */
    public static Boolean isAbove(PointF a, PointF b, PointF c, PointF d) {
        Boolean isAbove = false;
        Float a1, b1, b2;
        if (isNotVertical(a,b)) {
            a1 = -(a.y - b.y) / (a.x - b.x);
            b1 = - a1 * a.x - a.y;
        } else {
            a1 = (float)1.0;
            b1 = -a.x;
        }

        if (isNotVertical(c,d)) {
            b2 = - a1 * c.x - c.y;
        } else {
            b2 = -c.x;
        }
        if (b1 > b2) {
            isAbove = true;
        }
        return isAbove;
    }

    // Points whose x values agree to one decimal count as a vertical line.
    public static Boolean isNotVertical(PointF p0, PointF p1) {
        if (String.format("%.1f", p0.x).equals(String.format("%.1f", p1.x))) {
            return false;
        }
        return true;
    }

    /**
     * Folds the direction into [0, PI), so a line and its reverse share an angle. Pairs that
     * isNotVertical treats as vertical are forced to PI/2. Example: (0,0) to (-1,-1) gives 5*PI/4
     * from pointAngle, folded to PI/4.
     */
    public static float lineAngle(PointF p0, PointF p1) {
        Float theta = (float)0.0;
        if (isNotVertical(p0, p1)) {
            theta = pointAngle(p0, p1);
        } else {
            theta = (float)(Math.PI / 2.0);
        }
        if (theta >= Math.PI) {
            theta = (float)(theta - Math.PI);
        }
        return theta;
    }

    // Direction from p0 to p1 in [0, 2*PI).
    public static Float pointAngle(PointF p0, PointF p1) {
        Float theta = (float)0.0;
        // asin gives a value in [-PI/2, PI/2], and the signs of x and y then move it into the
        // right quadrant. Coincident points divide 0 by 0, and the resulting NaN becomes PI/2.
        double distance = GeometryUtil.distance(p0, p1);
        double y = p1.y - p0.y;
        double x = p1.x - p0.x;
        theta = (float)Math.asin(y / distance);
        if (Float.isNaN(theta)) {
            theta = (float)(Math.PI / 2.0);
        } else {
            // Example: (0,0) to (-1,1) gives asin of about 0.707, which is PI/4, turned into
            // 3*PI/4; (0,0) to (0,-1) gives -PI/2, turned into 3*PI/2.
            if (x < 0 && y >= 0) {
                theta = (float)(Math.PI - Math.abs(theta));
            } else if (x <= 0  && y < 0) {
                theta = (float)(Math.abs(theta) + Math.PI);
            } else if (x > 0  && y < 0) {
                theta = (float)(2 * Math.PI - Math.abs(theta));
            }
        }
        return theta;
    }

    /**
     * Only one of start and end is used, chosen by reversed; it returns 360 minus that angle in
     * degrees.
     */
    public static float angleDegrees(float start, float end, boolean reversed) {
        float result;
        // Example: non-reversed start = PI/2 gives (2*PI - PI/2) in degrees, which is 270; end is
        // ignored.
        if (reversed) {
            result = (float)((2 * Math.PI - end) * 180.0 / Math.PI);
        } else {
            result = (float)((2 * Math.PI - start) * 180.0 / Math.PI);
        }
        return result;
    }

    /**
     * Returns the uuid of the first object in list order whose isDependentOn reports a dependency
     * on object, or an empty string. The object itself is also asked.
     */
    public static String dependentName(GeometryObject object, List objects) {
        String name = "";
        for (Object other : objects) {
            if (((GeometryObject)other).isDependentOn(object, objects)) {
                name = ((GeometryObject)other).uuid;
                break;
            }
        }
        return name;
    }

    /**
     * Collinear points make circumcenter return a's coordinates, so the result is 0.
     */
    public static double distanceToCircumcenter(PointF a, PointF b, PointF c) {
        PointF center = circumcenter(a, b, c);
        return GeometryUtil.distance(center, a);
    }

    public static PointF circumcenter(PointF a, PointF b, PointF c) {
        PointF center = new PointF();
        // d is the cross product of a - b and c - b, which is zero for collinear points. f and g
        // are half the differences of squared distances from the coordinate origin, the right-hand
        // sides of the two bisector equations solved below. Example: a (0,0), b (2,0), c (0,2)
        // give d = -4, f = -2, g = 0 and center (1,1).
        Float d = (a.x - b.x) * (c.y - b.y) - (c.x - b.x) * (a.y - b.y);
        Float f = (float)((Math.pow(a.x, 2) - Math.pow(b.x, 2) + Math.pow(a.y, 2) - Math.pow(b.y,2)) / 2.0);
        Float g = (float)((Math.pow(c.x, 2) - Math.pow(b.x, 2) + Math.pow(c.y, 2) - Math.pow(b.y,2)) / 2.0);
        // This catches only an exact float zero; nearly collinear points still divide by a tiny d.
        if (d == 0) {
            center.x = a.x;
            center.y = a.y;
        } else {
            center.x = ((c.y - b.y) * f - (a.y - b.y) * g) / d;
            center.y = ((a.x - b.x) * g - (c.x - b.x) * f) / d ;
        }
        return center;
    }

    public static float roundToTenth(double value) {
        // Locale.ROOT keeps a period in the text so that parseFloat can read it. Example: 1.26
        // becomes 1.3.
        float rounded = Float.parseFloat( String.format( Locale.ROOT, "%.1f", value ) );
        return rounded;
    }

    public static PointF toScreen(PointF point) {
        PointF origin = GeometryUtil.getOrigin();
        int ps = GeometryUtil.getPixelScale();
        int z = GeometryUtil.getZoom();
        float w = GeometryUtil.getWidth();
        float h = GeometryUtil.getHeight();
        // Model y points up and screen y points down, so y is negated. Example with pixelScale 16,
        // zoom 5, width 800, height 600 and origin (0,0): model (1,1) maps to (480, 220).
        return new PointF((float)(point.x * ps * z + w / 2.0 + origin.x), (float)(-point.y * ps * z + h / 2.0 + origin.y));
    }

    public static PointF toModel(PointF point) {
        PointF origin = GeometryUtil.getOrigin();
        int ps = GeometryUtil.getPixelScale();
        int z = GeometryUtil.getZoom();
        float w = GeometryUtil.getWidth();
        float h = GeometryUtil.getHeight();
        // Inverts toScreen, then rounds each coordinate to one decimal, so a round trip snaps to a
        // 0.1 grid. With the toScreen example's values, (480, 220) maps back to (1.0, 1.0).
        double x = (point.x - (w / 2.0 + origin.x)) / (ps * z);
        double y = (origin.y + h / 2.0 - point.y) / (ps * z);
        return new PointF(roundToTenth(x), roundToTenth(y));
    }

    /**
     * Example: 2 units at the default 80 pixels per unit gives 160.
     */
    public static Float toPixels(Float units) {
        int ps = GeometryUtil.getPixelScale();
        int z = GeometryUtil.getZoom();
        return units * ps * z;
    }

    /**
     * Inverts toPixels; the int divisors widen to float, so no integer division occurs.
     */
    public static Float toUnits(Float pixels) {
        int ps = GeometryUtil.getPixelScale();
        int z = GeometryUtil.getZoom();
        return pixels / ps / z;
    }

    public static PointF getOrigin() {
        return origin;
    }

    public static void setOrigin(PointF value) {
        origin = value;
    }

    /**
     * Returns the smaller angle between the rays from m to a and from m to b, in [0, PI]. Example:
     * directions 0.1 and 6.2 differ by 6.1, so 2*PI - 6.1, about 0.18, is returned.
     */
    public static Float angleBetween(PointF m, PointF a, PointF b) {
        Float a1 = pointAngle(m, a);
        Float a2 = pointAngle(m, b);
        return Math.min( (float)Math.abs(a1 - a2), (float)(2*Math.PI - Math.abs(a1 - a2)) );
    }

    /**
     * Uses exact float equality with no tolerance, unlike the one-decimal test in isNotVertical.
     */
    public static Boolean isSamePoint(PointF a, PointF b) {
        if (a.x == b.x && a.y == b.y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The 2 after each term stands for a square. Example: center (1,-2), radius 3 gives "(x -
     * 1.0)2 + (y + 2.0)2 = 3.02".
     */
    public static String equationString(PointF center, Float radius) {
        String xTerm = xTermString(center);
        xTerm += "2 + ";
        String yTerm = yTermString(center);
        yTerm += "2 = ";
        return xTerm + yTerm + String.format("%.1f2", radius);
    }

    /**
     * Arc length is radius * sweepAngle, so sweepAngle is in radians. Circles give 2*PI*r, and
     * other types give 0. ArcFigure is tested first, so an object that is both gets the arc
     * length.
     */
    public static Float lengthOf(GeometryObject object, List objects) {
        Float length = 0.0f;
        if (object instanceof ArcFigure) {
            ArcFigure arc = (ArcFigure)object;
            length = arc.radius * arc.sweepAngle;
        } else if (object instanceof CircleFigure) {
            CircleFigure circle = (CircleFigure)object;
            length = (float)(circle.radius * 2.0F * Math.PI );
        }
        return length;
    }

    /**
     * Uses the same test order as lengthOf; types other than ArcFigure and CircleFigure give 0.
     */
    public static Float radiusOf(GeometryObject object, List objects) {
        Float length = 0.0f;
        if (object instanceof ArcFigure) {
            length = ((ArcFigure)object).radius;

        } else if (object instanceof CircleFigure) {
            length = ((CircleFigure)object).radius;
        }
        return length;
    }

    /**
     * Returns the first CircleFigure in list order, or null.
     */
    public static CircleFigure findFirstCircle(List objects) {
        for (Object object : objects) {
            if (object instanceof CircleFigure) {
                return (CircleFigure)object;
            }
        }
        return null;
    }

    /**
     * Returns the first LineElement in list order, or null.
     */
    public static LineElement findFirstLine(List objects) {
        for (Object object : objects) {
            if (object instanceof LineElement) {
                return (LineElement)object;
            }
        }
        return null;
    }

    /**
     * Polygons resolve their children uuids through polygonArea; types not listed give 0.
     */
    public static Float areaOf(GeometryObject object, List objects) {
        Float area = 0.0f;
        if (object instanceof PolygonGeo || object instanceof RegularPolygon) {
            CompoundGeo polygon = (CompoundGeo)object;
            area = polygonArea(polygon.children, objects);
        } else if (object instanceof ArcFigure) {
            ArcFigure arc = (ArcFigure)object;
            // Sector area is r^2 * sweepAngle / 2, with sweepAngle in radians.
            area = arc.radius * arc.radius * arc.sweepAngle / 2.0f;

        } else if (object instanceof CircleFigure) {
            CircleFigure circle = (CircleFigure)object;
            area = (float)(circle.radius * circle.radius * Math.PI);
        }
        return area;
    }

    /**
     * Walks the names as a closed loop, because (i+1) % size joins the last point back to the
     * first. One name gives 0, since its only edge ends where it starts, and an empty list also
     * gives 0. Every name must resolve to a PointGeo.
     */
    public static Float sumEdgeLengths(List pointNames, List objects) {
        Float length = 0.0f;
        for (int i=0; i<pointNames.size(); i++) {
            String name = (String)pointNames.get(i);
            PointGeo first = (PointGeo)findByName(name, objects);
            name = (String)pointNames.get( (i+1)%pointNames.size() );
            PointGeo second = (PointGeo)findByName(name, objects);
            length += (float)distance(first.position,second.position);

        }
        return length;
    }

    /**
     * Sector is tested before ArcFigure, so a Sector adds its two radii to the arc length.
     * Example: radius 2 and sweep PI/2 give about 3.14 + 4 = 7.14.
     */
    public static Float perimeterOf(GeometryObject object, List objects) {
        Float length = 0.0f;
        if (object instanceof PolygonGeo || object instanceof RegularPolygon) {
            CompoundGeo polygon = (CompoundGeo)object;
            length = sumEdgeLengths(polygon.children, objects);
        } else if (object instanceof Sector) {
            Sector sector = (Sector)object;
            length = sector.radius * sector.sweepAngle + sector.radius * 2.0f;
        } else if (object instanceof ArcFigure) {
            ArcFigure arc = (ArcFigure)object;
            length = arc.radius * arc.sweepAngle;

        } else if (object instanceof CircleFigure) {
            CircleFigure circle = (CircleFigure)object;
            length = (float)(circle.radius * 2.0F * Math.PI );
        }
        return length;
    }

    // Triangle fan from the first vertex (shoelace formula).
    public static Float polygonArea(List pointNames, List objects) {
        // Each term is twice the signed area of triangle (o, v, w). Signed terms are summed before
        // the absolute value is taken, so triangles of opposite orientation cancel. Fewer than
        // three names give 0. Example: square (0,0), (1,0), (1,1), (0,1) adds 1 and 1, so the
        // result is 2 / 2 = 1.
        Float area = (float)0.0;
        if (pointNames.size() < 3) {
            return area;
        }
        PointGeo o = (PointGeo) findByName((String)pointNames.get(0), objects);
        for (int i=2; i<pointNames.size(); i++) {
            PointGeo v = (PointGeo) findByName((String)pointNames.get(i-1), objects );
            PointGeo w = (PointGeo)findByName((String)pointNames.get(i), objects);
            area += (o.position.x * v.position.y + v.position.x * w.position.y + w.position.x * o.position.y - o.position.x * w.position.y - v.position.x * o.position.y - w.position.x * v.position.y);
        }
        return Math.abs(area)/2.0f;
    }

    /**
     * A coordinate that prints as 0.0 or -0.0 gives a bare x; otherwise the sign is flipped so the
     * term reads as a shift. Example: 2.0 gives "(x - 2.0)", -1.5 gives "(x + 1.5)" and 0.04 gives
     * "x".
     */
    public static String xTermString(PointF p) {
        String xTerm = "";
        if (String.format("%.1f", p.x).equals("0.0") || String.format("%.1f", p.x).equals("-0.0")) {
            xTerm = xTerm + "x";
        } else if (p.x > 0) {
            xTerm = xTerm + String.format("(x - %.1f)", p.x);
        } else {
            xTerm = xTerm + String.format("(x + %.1f)", Math.abs(p.x));
        }
        return xTerm;
    }

    /**
     * Applies the same rules as xTermString to the y coordinate.
     */
    public static String yTermString(PointF p) {
        String yTerm = "";
        if (String.format("%.1f", p.y).equals("0.0") || String.format("%.1f", p.y).equals("-0.0")) {
            yTerm += "y";
        } else if (p.y > 0) {
            yTerm += String.format("(y - %.1f)", p.y);
        } else {
            yTerm += String.format("(y + %.1f)", Math.abs(p.y));
        }
        return yTerm;
    }

    public static Float getWidth() {
        return width;
    }

    /**
     * Set this together with the height before initBounds, toScreen or toModel, which read both
     * fields.
     */
    public static void setWidth(Float w) {
        width = w;
    }

    public static Float getHeight() {
        return height;
    }

    public static void setHeight(Float h) {
        height = h;
    }

    public static int getCursorX() {
        return cursorX;
    }

    public static void setCursorX(int value) {
        cursorX = value;
    }

    public static int getCursorY() {
        return cursorY;
    }

    public static int getPixelScale() {
        return pixelScale;
    }

    /**
     * Converts the corner pixels (0,0) and (width, height) to model units and stores their
     * coordinates as the bounds. Rerun it after origin, size or zoom change, because the setters
     * do not update the bounds.
     */
    public static void initBounds() {
      PointF topLeft = toModel( new PointF((float)0.0, (float)0.0) );
      PointF bottomRight = toModel( new PointF(GeometryUtil.getWidth(), GeometryUtil.getHeight()) );
      setXMin(topLeft.x);
      setYMax(bottomRight.y);
      setXMax(bottomRight.x);
      setYMin(topLeft.y);
    }

    // Clamps n to the range; when the range wraps, n snaps to the nearer bound.
    public static Float clampValue(Float min, Float max, Boolean reversed, Float n) {
        // Non-reversed with min <= max, and reversed with max <= min, clamp plainly. In the other
        // case the gap between the bounds is out of range: n inside the gap snaps to the nearer
        // bound, judged by their midpoint, and n outside the gap is kept. Example: non-reversed
        // min 5, max 1: half = 3, so 4 becomes 5, 2 becomes 1, and 6 stays 6.
        Float value = n;
        if (!reversed) {
            if (min <= max) {
                if (n > Math.max(min, max)) {
                    value = Math.max(min, max);
                } else if (n < Math.min(min, max)) {
                    value = Math.min(min, max);
                }
            } else {
                Float half = (min - max) / (float)2.0 + max;
                if (n > half && n <= min) {
                    value = min;
                } else if (n >= max && n <= half) {
                    value = max;
                }
            }
        } else {
            if (max <= min) {
                if (n > Math.max(min, max)) {
                    value = Math.max(min, max);
                } else if (n < Math.min(min, max)) {
                    value = Math.min(min, max);
                }
            } else {
                Float half = (max - min) / (float)2.0 + min;
                if (n > half && n <= max) {
                    value = max;
                } else if (n >= min && n <= half) {
                    value = min;
                }
            }
        }
        return value;
    }

    // Keeps point on the ray that starts at first and passes through last.
    public static PointF constrainToLine(PointF first, PointF last, PointF point) {
        // Changes the caller's point in place before projecting; an angle of 0 pins y to first.y.
        float angle = GeometryUtil.lineAngle(first, last);
        if (angle == 0) {
            point.y = first.y;
        } else if (angle == Math.PI / 2.0) {
            point.x = first.x;
        }
        // Each axis is pulled back to first when point lies behind first relative to last, so the
        // projection stays on the ray. Example: first (0,0), last (2,2), point (-1,3): x becomes
        // 0, giving (0,3), which projects to (1.5,1.5).
        if (point.x < first.x && last.x >= first.x) {
            point.x = first.x;
        } else if (point.x > first.x && last.x <= first.x) {
            point.x = first.x;
        }
        if (point.y < first.y && last.y >= first.y) {
            point.y = first.y;
        } else if (point.y > first.y && last.y <= first.y) {
            point.y = first.y;
        }
        PointF projected = GeometryUtil.projectOntoLine(first, last, point);
        return projected;
    }

    // Keeps point within the bounding box of the segment first-last.
    public static PointF constrainToSegment(PointF first, PointF last, PointF point) {
        // Also changes the caller's point in place.
        float angle = GeometryUtil.lineAngle(first, last);
        if (angle == 0) {
            point.y = first.y;
        } else if (angle == Math.PI / 2.0) {
            point.x = first.x;
        }
        // Clamps to the bounding box of first and last, then projects. Example: first (0,0), last
        // (2,2), point (3,1) is clamped to (2,1) and projected to (1.5,1.5).
        float maxX = Math.max(first.x, last.x);
        if (point.x > maxX) {
            point.x = maxX;
        }
        float minX = Math.min(first.x, last.x);
        if (point.x < minX) {
            point.x = minX;
        }
        float maxY = Math.max(first.y, last.y);
        if (point.y > maxY) {
            point.y = maxY;
        }
        float minY = Math.min(first.y, last.y);
        if (point.y < minY) {
            point.y = minY;
        }
        return GeometryUtil.projectOntoLine(first, last, point);
    }

    public static Float getXMax() {
        return xMax;
    }

    public static void setXMax(Float w) {
        xMax = w;
    }

    public static Float getYMin() {
        return yMin;
    }

    public static void setYMin(Float h) {
        yMin = h;
    }

    public static Float getYMax() {
        return yMax;
    }

    public static void setYMax(Float h) {
        yMax = h;
    }

    public static Float getXMin() {
        return xMin;
    }

    public static void setXMin(Float h) {
        xMin = h;
    }

    /**
     * Searches linearly by uuid. name must not be null, and each element must be a GeometryObject.
     */
    public static GeometryObject findByName(String name, List objects) {
        for (Object object : objects) {
            if (name.equals(((GeometryObject)object).uuid)) {
                return (GeometryObject)object;
            }
        }
        return null;
    }

    public static List tangentPoints(PointF a1, Float radius, PointF a2) {
        // Tangent points on the circle around a1 as seen from the outside point a2.
        Float distanceA1A2 = (float)distance(a2, a1);
        // PI/2 - asin(r/d) equals acos(r/d), the angle at the centre between a2 and each tangent
        // point. Example: radius 1 and distance 2 give PI/2 - PI/6 = PI/3. A point inside the
        // circle makes r/d exceed 1, and the NaN from asin spreads into both points.
        Float theta = (float)(Math.PI / 2.0 - Math.asin(radius / distanceA1A2));
        Float beta = pointAngle(a1, a2);
        List result = new ArrayList();
        // The points come in the order beta + theta, then beta - theta, each wrapped in a new
        // PointGeo.
        result.add(new PointGeo(GeometryUtil.polarPoint(a1, radius, beta + theta)));
        result.add( new PointGeo(GeometryUtil.polarPoint(a1, radius, beta - theta)));
        return result;
    }

    public static void refreshAll(List objects) {
        // Calls reset on each object in list order.
        for (int i=0; i<objects.size(); i++) {
            ((GeometryObject)objects.get(i)).reset();
        }
    }

    public static String formatDelta(PointF p1, PointF p2) {
        // Gives the second point minus the first, with two spaces after the comma.
        return String.format("(%.1f,  %.1f)", p2.x - p1.x, p2.y - p1.y);
    }

    // Returns 1 when a and b lie on the same side of p, otherwise -1.
    public static Float projectionSign(PointF p, PointF a, PointF b) {
        // Same side here means the vectors from p to a and from p to b have a non-negative dot
        // product; a right angle, or a or b equal to p, also gives 1.
        float dot = (a.x - p.x) * (b.x - p.x) + (a.y - p.y) * (b.y - p.y);
        if (dot >= 0) {
            return 1.0F;
        }
        return -1.0F;
    }

    // Moves from start by length along the given angle, or along the x axis when the angle is not positive.
    public static PointF pointAtAngle(PointF start, Float angle, Float length) {
        PointF p = new PointF();
        p.x = start.x;
        p.y = start.y;
        // Example: start (1,1), angle PI/2, length 2 gives about (1,3). Negative angles also move
        // along +x.
        if (angle > 0) {
            p.x = (float) (p.x + length * Math.cos(angle));
            p.y = (float) (p.y + length * Math.sin(angle));
        } else {
            p.x += length;
        }
        return p;
    }

    // Moves from the midpoint of a-b by offset, perpendicular to a-b.
    public static PointF perpendicularFromMidpoint(PointF a, PointF b, Float offset) {
        PointF p = new PointF();
        p.x = (a.x + b.x) / 2.0F;
        p.y = (a.y + b.y) / 2.0F;
        // atan keeps the direction within (-PI/2, PI/2), so a positive offset never lowers x. For
        // a horizontal a-b the slope is a signed zero: a.x < b.x gives -0.0 and a move up, while
        // a.x > b.x gives +0.0 and a move down. A vertical a-b moves along +x. Example: a (0,0), b
        // (2,2), offset sqrt(2) moves from (1,1) to about (2,0).
        if (isNotVertical(a, b)) {
            Float slope = slope(a, b);
            p.x = (float) (p.x + offset * Math.cos(Math.atan(-1.0F / slope)));
            p.y = (float) (p.y + offset * Math.sin(Math.atan(-1.0F / slope)));
        } else {
            p.x += offset;
        }
        return p;
    }

    // Moves from point by offset, perpendicular to a-b.
    public static PointF perpendicularOffset(PointF a, PointF b, PointF point, Float offset) {
        PointF p = new PointF();
        p.x = point.x;
        p.y = point.y;
        // Follows the same direction rules as perpendicularFromMidpoint, starting from point
        // instead of the midpoint.
        if (isNotVertical(a, b)) {
            Float slope = slope(a, b);
            p.x = (float) (p.x + offset * Math.cos(Math.atan(-1.0F / slope)));
            p.y = (float) (p.y + offset * Math.sin(Math.atan(-1.0F / slope)));
        } else {
            p.x += offset;
        }
        return p;
    }

    public static PointF circleCenter(CircleFigure circle, List objects) {
        // For every type other than 1, the first child is the centre; type 1 uses the circumcenter
        // of three child points. The result for other types is the center point's own PointF, not
        // a copy, so changing it moves that point.
        PointGeo center = (PointGeo)findByName((String)circle.children.get(0), objects);
        PointF p = center.position;
        if (circle.type == 1) {
            PointGeo b = (PointGeo)findByName((String)circle.children.get(1), objects);
            PointGeo c = (PointGeo)findByName((String)circle.children.get(2), objects);
            p = circumcenter(center.position, b.position, c.position);
        }
        return p;
    }

}
