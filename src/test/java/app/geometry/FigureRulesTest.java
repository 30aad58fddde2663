/*
 * Checks the geometry figures by building them from points and other figures and reading back what
 * they compute: tangent and polar lines of circles and arcs, angle bisectors, regular polygons
 * laid on a first side, and the text and XML that objects save. Every test adds its objects to one
 * list through point and figure. figure records the children's ids in order, adds the figure
 * itself, and only then calls computePoints. Results are compared through getValueText, the
 * vertices string, or the angles held in a figure's points list.
 */
package app.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import geometry.GeometryUtil;

@RunWith(RobolectricTestRunner.class)
public class FigureRulesTest {
    /**
     * The list every lookup by id searches; JUnit builds a new test instance per test, so it
     * starts empty each time.
     */
    private final List<GeometryObject> objects = new ArrayList<>();

    /**
     * Fixes the canvas to 800 by 800 with its origin at (0,0) before each test, so all figures
     * compute against the same frame.
     */
    @Before
    public void setUp() {
        GeometryUtil.setOrigin(new PointF(0, 0));
        GeometryUtil.setWidth(800f);
        GeometryUtil.setHeight(800f);
        GeometryUtil.initBounds();
    }

    private PointGeo point(double x, double y) {
        PointGeo point = new PointGeo(new PointF((float) x, (float) y));
        objects.add(point);
        return point;
    }

    /**
     * Children are recorded by uuid in the order given, which is the order computePoints reads
     * them in.
     */
    private <T extends CompoundGeo> T figure(T figure, GeometryObject... children) {
        for (GeometryObject child : children) figure.children.add(child.uuid);
        objects.add(figure);
        figure.computePoints(objects);
        return figure;
    }

    /**
     * Lists the figure's vertex points in child order as "(x,y)" pairs.
     */
    private String vertices(CompoundGeo figure) {
        StringBuilder s = new StringBuilder();
        for (String key : figure.children) {
            PointF p = ((PointGeo) GeometryUtil.findByName(key, objects)).position;
            // Rounding to tenths before formatting turns a value such as -0.00001 into 0.0 rather
            // than "-0.0". Locale.ROOT keeps the decimal point whatever the default locale.
            s.append(String.format(Locale.ROOT, "(%.1f,%.1f)", Math.round(p.x * 10) / 10f, Math.round(p.y * 10) / 10f));
        }
        return s.toString();
    }

    @Test
    public void tangentsAndPolarLinesOfCirclesAndArcs() {
        CircleFigure circle = figure(new CircleFigure(0), point(0, 0), point(1, 0));
        // a point put on the circle lies there only to float precision
        PointGeo on = circle.createPoint(objects, new PointF(1, 1));
        // The projected point must be in the list before the line looks it up by id. From (1,1) it
        // lands near (0.707,0.707), where the tangent x+y=√2 reads y=-1.0x+1.4.
        objects.add(on);
        assertEquals("y=-1.0x+1.4", figure(new LineElement(-5), on, circle).getValueText(objects));
        PointGeo outside = point(2, 0);
        LineElement both = figure(new LineElement(-5), outside, circle);
        // From (2,0) the two tangents to the unit circle have slopes ±1/√3, so their directions
        // are kept as the angles 5π/6 and π/6 in points 1 and 2.
        assertEquals(5 * Math.PI / 6, (Float) both.points.get(1), 1e-5);
        assertEquals(Math.PI / 6, (Float) both.points.get(2), 1e-5);
        LineElement polar = figure(new LineElement(-7), outside, circle);
        // The polar of (2,0) with respect to the unit circle is x=1/2.
        assertEquals("x=0.5", polar.getValueText(objects));
        // an arc through three points of the unit circle, seen from (0,2)
        ArcFigure arc = figure(new ArcFigure(2), point(1, 0), point(0, 1), point(-1, 0));
        // The lines from (0,2) touching the arc's unit circle have slopes ±√3 and cross the y axis
        // at 2.
        LineElement fromArc = figure(new LineElement(-5), point(0, 2), arc);
        assertEquals("y=1.7x+2.0 y=-1.7x+2.0", fromArc.getValueText(objects));
    }

    @Test
    public void angleBisectorsOfCrossingAndParallelLines() {
        LineElement xAxis = figure(new LineElement(0), point(0, 0), point(1, 0));
        LineElement yAxis = figure(new LineElement(0), point(0, 0), point(0, 1));
        // The axes cross at a right angle, so the bisectors are y=±x.
        assertEquals("y=-1.0x y=1.0x", figure(new LineElement(-4), xAxis, yAxis).getValueText(objects));
        LineElement above = figure(new LineElement(0), point(0, 2), point(1, 2));
        // parallel lines: the bisector runs midway
        assertEquals("y=1.0", figure(new LineElement(-4), xAxis, above).getValueText(objects).split(" ")[0]);
        // With three points the middle one is the vertex: the angle at (0,0) between (1,0) and
        // (0,1) is split by y=x.
        assertEquals("y=1.0x", figure(new LineElement(-4), point(1, 0), point(0, 0), point(0, 1)).getValueText(objects));
    }

    @Test
    public void regularPolygonsStandOnTheLeftOfTheirFirstSide() {
        // The square on the side from (0,0) to (1,0) is built on its left, going up; the next two
        // turn that side by ±45° and the square turns with it.
        assertEquals("(0.0,0.0)(1.0,0.0)(1.0,1.0)(0.0,1.0)", vertices(figure(new RegularPolygon(4), point(0, 0), point(1, 0))));
        assertEquals("(0.0,0.0)(1.0,1.0)(0.0,2.0)(-1.0,1.0)", vertices(figure(new RegularPolygon(4), point(0, 0), point(1, 1))));
        assertEquals("(0.0,0.0)(1.0,-1.0)(2.0,0.0)(1.0,1.0)", vertices(figure(new RegularPolygon(4), point(0, 0), point(1, -1))));
        RegularPolygon hexagon = figure(new RegularPolygon(6), point(0, 0), point(0, -1));
        // A side of length 1 gives a hexagon of area 3√3/2 and perimeter 6.
        assertEquals(3 * Math.sqrt(3) / 2, GeometryUtil.areaOf(hexagon, objects), 1e-4);
        assertEquals(6, GeometryUtil.perimeterOf(hexagon, objects), 1e-4);
    }

    @Test
    public void pointsAreSavedWithADecimalPointAndUnlabeledOnesHaveNoSuffix() {
        PointGeo unlabeled = point(1.5, -0.5);
        assertEquals(0, unlabeled.getSuffixNumber());
        Locale locale = Locale.getDefault();
        // German formats numbers with a decimal comma. The saved XML must still use a point, while
        // lineEquation follows the locale and gives "2,0" for the line through (0,0) and (1,2).
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(unlabeled.getText(objects).startsWith("<Point X=\"1.500000\" Y=\"-0.500000\""));
            LineElement fixed = new LineElement(4);
            fixed.assignLength = 1.5f;
            assertTrue(figure(fixed, unlabeled, point(3, -0.5)).getText(objects).contains("AssignLength=\"1.500000\""));
            MeasureElement measure = new MeasureElement(0);
            measure.position = new PointF(0.5f, 1f);
            measure.childKeys.add(unlabeled.uuid);
            assertTrue(measure.toXml(objects).startsWith("<Measure Type=\"0\" X=\"0.5\" Y=\"1.0\">"));
            assertEquals("y=2,0x", GeometryUtil.lineEquation(new PointF(0, 0), GeometryUtil.lineAngle(new PointF(0, 0), new PointF(1, 2))));
        } finally {
            // The default locale is JVM-wide, so it is put back even when an assertion fails.
            Locale.setDefault(locale);
        }
    }
}
