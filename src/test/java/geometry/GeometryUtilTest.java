/*
 * Checks GeometryUtil on small hand-worked cases: intersections, projections, tangents,
 * circumcircles, angles, line equations, and figure areas and lengths. Figures refer to their
 * points by uuid, so the points go in the list passed to the area and length methods.
 */
package geometry;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.geometry.CircleFigure;
import app.geometry.GeometryObject;
import app.geometry.PointGeo;
import app.geometry.PolygonGeo;

@RunWith(RobolectricTestRunner.class)
public class GeometryUtilTest {
    private static PointF pt(double x, double y) {
        return new PointF((float) x, (float) y);
    }

    private static void near(double x, double y, PointF p) {
        assertEquals(x, p.x, 1e-4);
        assertEquals(y, p.y, 1e-4);
    }

    @Test
    public void linesMeetAndPointsDropOntoThem() {
        // The unit square's diagonals cross at (0.5, 0.5), and the vertical line x = 1 meets y =
        // 2x at (1, 2).
        near(0.5, 0.5, GeometryUtil.lineIntersection(pt(0, 0), pt(1, 1), pt(0, 1), pt(1, 0)));
        near(1, 2, GeometryUtil.lineIntersection(pt(1, -1), pt(1, 1), pt(0, 0), pt(2, 4)));
        near(2, 0, GeometryUtil.projectOntoLine(pt(0, 0), pt(4, 0), pt(2, 3)));
        // (6, 1) projects to (6, 0), past the end of the segment, so it is clamped to the endpoint
        // (4, 0).
        near(4, 0, GeometryUtil.constrainToSegment(pt(0, 0), pt(4, 0), pt(6, 1)));
        assertEquals(Math.sqrt(2), GeometryUtil.pointToLineDistance(pt(0, 0), pt(1, 1), pt(2, 0)), 1e-5);
        // The nearest point of the segment is its end (1, 0), giving sqrt(4 + 1); the distance to
        // the full line would be 1.
        assertEquals(Math.sqrt(5), GeometryUtil.pointToSegmentDistance(pt(0, 0), pt(1, 0), pt(3, 1)), 1e-5);
    }

    @Test
    public void tangentPointsSeenFromAnOutsidePoint() {
        List<?> touching = GeometryUtil.tangentPoints(pt(0, 0), 1f, pt(2, 0));
        // For radius 1 and distance 2, the tangent points lie at x = r*r/d = 0.5 and y = ±sqrt(1 -
        // 0.25). The upper one comes first.
        near(0.5, Math.sqrt(3) / 2, ((PointGeo) touching.get(0)).position);
        near(0.5, -Math.sqrt(3) / 2, ((PointGeo) touching.get(1)).position);
    }

    @Test
    public void circumcircleOfThreePoints() {
        // A right angle at the origin puts the centre at the midpoint of the hypotenuse, sqrt(2)
        // from each vertex.
        near(1, 1, GeometryUtil.circumcenter(pt(0, 0), pt(2, 0), pt(0, 2)));
        assertEquals(Math.sqrt(2), GeometryUtil.distanceToCircumcenter(pt(0, 0), pt(2, 0), pt(0, 2)), 1e-5);
        // collinear points have no circle: the first point stands for the center
        near(0, 0, GeometryUtil.circumcenter(pt(0, 0), pt(1, 1), pt(2, 2)));
    }

    @Test
    public void anglesAndLineEquations() {
        assertEquals(Math.PI / 2, GeometryUtil.angleBetween(pt(0, 0), pt(1, 0), pt(0, 1)), 1e-6);
        // The angle at the first point is unsigned: turning to (0, -1) also gives π/2.
        assertEquals(Math.PI / 2, GeometryUtil.angleBetween(pt(0, 0), pt(1, 0), pt(0, -1)), 1e-6);
        // Angles from a point run over a full turn, so (-1, -1) gives 5π/4 rather than -3π/4.
        assertEquals(5 * Math.PI / 4, GeometryUtil.pointAngle(pt(0, 0), pt(-1, -1)), 1e-6);
        // The direction from (1, 1) to (0, 0) is 5π/4, yet the line's angle comes out as π/4.
        assertEquals(Math.PI / 4, GeometryUtil.lineAngle(pt(1, 1), pt(0, 0)), 1e-6);
        assertEquals("x=1.0", GeometryUtil.lineEquation(pt(1, 0), GeometryUtil.lineAngle(pt(1, 0), pt(1, 3))));
        assertEquals("y=2.0x+1.0", GeometryUtil.lineEquation(pt(0, 1), GeometryUtil.lineAngle(pt(0, 1), pt(1, 3))));
        assertEquals("y=-1.0", GeometryUtil.lineEquation(pt(3, -1), 0f));
    }

    @Test
    public void areasAndPerimeters() {
        List<GeometryObject> objects = new ArrayList<>();
        PolygonGeo square = new PolygonGeo(0);
        for (PointF p : new PointF[] {pt(0, 0), pt(0, 2), pt(2, 2), pt(2, 0)}) {
            PointGeo point = new PointGeo(p);
            objects.add(point);
            square.children.add(point.uuid);
        }
        assertEquals(4, GeometryUtil.polygonArea(square.children, objects), 1e-5);
        assertEquals(4, GeometryUtil.areaOf(square, objects), 1e-5);
        assertEquals(8, GeometryUtil.perimeterOf(square, objects), 1e-5);
        CircleFigure circle = new CircleFigure(0);
        circle.radius = 2f;
        // At radius 2, the area πr² and the circumference 2πr are both 4π.
        assertEquals(4 * Math.PI, GeometryUtil.areaOf(circle, objects), 1e-4);
        assertEquals(4 * Math.PI, GeometryUtil.lengthOf(circle, objects), 1e-4);
    }
}
