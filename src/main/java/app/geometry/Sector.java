/*
 * Draws, hit-tests and drags a circular sector built from three named points, and keeps points
 * that track the sector on its arc. Type 0 treats the children as center, radius point and
 * direction point, and type 1 treats them as three points on the arc, with the sector closed at
 * their circumcenter. computePoints caches the center, radius, angles and label, which draw reads
 * for its arc span. solvePoint projects any position onto the arc, and createPoint, updatePoint
 * and updateDependents all go through it. Every method looks its points up by name in
 * globalChildren, so the child order a, b, c matters.
 */
package app.geometry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

import geometry.GeometryUtil;

/**
 * The type value from the constructor picks the construction for every method, and types other
 * than 0 and 1 fall through every branch with no effect.
 */
public class Sector extends ArcFigure {

    public Sector(int type){
        super(type);
        this.priority = 70;
        this.tag = "Sector";
    }

    @Override
    public void draw(List<GeometryObject> globalChildren, Canvas canvas) {
        // An invalid sector has fewer than three children, so children.get(2) below would fail; it
        // is skipped instead.
        if (!this.isValid())
            return;
        // radius not computed yet
        if (this.radius == 0.f)
            computePoints(globalChildren);
        // A fresh Paint is built on each draw, and hovered picks the highlight color and stroke
        // width.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        if (this.hovered) {
            paint.setColor(this.selectedColor);
            paint.setStrokeWidth(this.selectedStrokeWidth);
        }
        else {
            paint.setColor(this.color);
            paint.setStrokeWidth(this.strokeWidth);
        }
        if (this.type == 0)
        {
            PointGeo a = (PointGeo) GeometryUtil.findByName(children.get(0), globalChildren);
            PointGeo b = (PointGeo) GeometryUtil.findByName(children.get(1), globalChildren);
            PointGeo c = (PointGeo) GeometryUtil.findByName(children.get(2), globalChildren);
            PointF screenA = GeometryUtil.toScreen(a.position);
            PointF screenB = GeometryUtil.toScreen(b.position);
            PointF screenC = GeometryUtil.toScreen(c.position);
            // The radius is measured in screen space from A to B, so the arc passes through B,
            // while C only gives a direction and need not lie on the arc.
            float screenRadius = (float)GeometryUtil.distance(screenA, screenB);
            // The second radius ends at screenRadius along C's direction, not at C, so both radii
            // have the same length.
            float angleScreenC = GeometryUtil.pointAngle(screenA, screenC);

            // arc sector use clockwise
            canvas.drawArc(new RectF(screenA.x - screenRadius, screenA.y - screenRadius,
                            screenA.x + screenRadius, screenA.y + screenRadius),
                    GeometryUtil.angleDegrees(startAngle, endAngle, true), GeometryUtil.arcAngleDegrees(startAngle, endAngle, true),
                    false, paint);

            // moveTo before each lineTo keeps the two radii as separate segments that both start
            // at the center.
            Path radiiPath = new Path();
            radiiPath.moveTo(screenA.x, screenA.y);
            radiiPath.lineTo(screenB.x, screenB.y);
            // line 2
            radiiPath.moveTo(screenA.x, screenA.y);
            radiiPath.lineTo((float)(screenA.x + screenRadius * Math.cos(angleScreenC)),
                    (float)(screenA.y + screenRadius * Math.sin(angleScreenC)));
            radiiPath.close();
            canvas.drawPath(radiiPath,  paint);
        }
        else if (this.type == 1)
        {
            PointGeo a = (PointGeo) GeometryUtil.findByName(children.get(0), globalChildren);
            PointGeo b = (PointGeo) GeometryUtil.findByName(children.get(1), globalChildren);
            PointGeo c = (PointGeo) GeometryUtil.findByName(children.get(2), globalChildren);
            PointF screenA = GeometryUtil.toScreen(a.position);
            PointF screenB = GeometryUtil.toScreen(b.position);
            PointF screenC = GeometryUtil.toScreen(c.position);

            // Center and radius are rebuilt from the screen points rather than converted from the
            // cached world center, so the arc goes through the three points as drawn.
            float screenRadius = (float)GeometryUtil.distanceToCircumcenter(screenA, screenB, screenC);
            PointF screenCenter = GeometryUtil.circumcenter(screenA, screenB, screenC);
            RectF r = new RectF(screenCenter.x - screenRadius, screenCenter.y - screenRadius,
                    screenCenter.x +  screenRadius, screenCenter.y + screenRadius);
            // The orientation is taken from world positions, and it sets the direction in which
            // the start and sweep angles are laid out.
            Boolean left =  GeometryUtil.isLeftOf(a.position, b.position, c.position);

            canvas.drawArc(r, GeometryUtil.angleDegrees(startAngle, endAngle, left),
                    GeometryUtil.arcAngleDegrees(startAngle,endAngle, left), false, paint);

            // move to center
            Path radiiPath = new Path();
            // The radii run from the circumcenter to A and C, the arc's ends, with B somewhere
            // along the arc between them.
            radiiPath.moveTo(screenCenter.x, screenCenter.y);
            radiiPath.lineTo(screenA.x, screenA.y);
            // line 2
            radiiPath.moveTo(screenCenter.x, screenCenter.y);
            radiiPath.lineTo(screenC.x, screenC.y);
            radiiPath.close();
            canvas.drawPath(radiiPath,  paint);
        }
    }

    @Override
    public void computePoints(List<GeometryObject> globalChildren)
    {
        // Same guard as draw, so the cached fields keep their old values for an invalid sector.
        if (!this.isValid())
            return;
        if (this.type == 0) // point sector
        {
            PointGeo a = (PointGeo) GeometryUtil.findByName(children.get(0), globalChildren);
            PointGeo b = (PointGeo) GeometryUtil.findByName(children.get(1), globalChildren);
            PointGeo c = (PointGeo) GeometryUtil.findByName(children.get(2), globalChildren);
            center = a.position;
            radius = (float)GeometryUtil.distance(center, b.position);
            startAngle = GeometryUtil.pointAngle(center, b.position);
            endAngle = GeometryUtil.pointAngle(center, c.position);
            // Radians become degrees with one decimal, so a start angle of PI/2 gives "90.0°" in
            // the label.
            angleLabel = String.format("  (%.1f°, %.1f°)", startAngle * 180/Math.PI,endAngle * 180/Math.PI);
            computeSweep(startAngle, endAngle);
        }
        else if (this.type == 1)
        {
            PointGeo a = (PointGeo) GeometryUtil.findByName(children.get(0), globalChildren);
            PointGeo b = (PointGeo) GeometryUtil.findByName(children.get(1), globalChildren);
            PointGeo c = (PointGeo) GeometryUtil.findByName(children.get(2), globalChildren);
            center = GeometryUtil.circumcenter(a.position, b.position, c.position);
            radius = (float) GeometryUtil.distanceToCircumcenter(a.position, b.position, c.position);
            startAngle = GeometryUtil.pointAngle(center, a.position) ;
            endAngle = GeometryUtil.pointAngle(center, c.position) ;
            // When isLeftOf is false, the label and computeSweep get the angles in swapped order,
            // so the sweep runs from C's angle to A's.
            Boolean left =  GeometryUtil.isLeftOf(a.position, b.position, c.position);
            if (!left) {
                angleLabel = String.format("  (%.1f°, %.1f°)", endAngle * 180/Math.PI, startAngle * 180/Math.PI);
                computeSweep(endAngle, startAngle);
            } else {
                angleLabel = String.format("  (%.1f°, %.1f°)", startAngle * 180/Math.PI,endAngle * 180/Math.PI);
                computeSweep(startAngle, endAngle);
            }
        }
    }

    @Override
    public void movePoint(PointF pos, PointF delta, List<GeometryObject> globalChildren)
    {
        // A hovered sector moves all of its defining points and then its tracking points by the
        // same delta, and returns before computePoints.
        if (hovered)
        {
            super.moveChildren(pos, delta, globalChildren, children.size());
            super.moveSubChildren(pos, delta, globalChildren);
            return;
        }
        // Otherwise only the defining point under the pointer moves, and then the cache and the
        // tracking points are brought up to date.
        if (this.type == 0 || this.type == 1)
        {
            PointGeo a = (PointGeo) GeometryUtil.findByName(children.get(0), globalChildren);
            PointGeo b = (PointGeo) GeometryUtil.findByName(children.get(1), globalChildren);
            PointGeo c = (PointGeo) GeometryUtil.findByName(children.get(2), globalChildren);
            if (a.hovered)
                a.movePoint(pos, delta, globalChildren);
            if (b.hovered)
                b.movePoint(pos, delta, globalChildren);
            if (c.hovered)
                c.movePoint(pos, delta, globalChildren);
        }
        this.computePoints(globalChildren);
        updateDependents(globalChildren);
    }

    // return true if hovered on shape
    @Override
    public Boolean hitTest(List<GeometryObject> globalChildren, PointF p)
    {
        // hovered is cleared on every test, so the result is both stored on the sector and
        // returned.
        this.hovered = false;
        if (!this.isValid())
            return this.hovered;
        PointF testScreenP = GeometryUtil.toScreen(p);
        if (this.type == 0)
        {
            PointGeo a = (PointGeo) GeometryUtil.findByName(children.get(0), globalChildren);
            PointGeo b = (PointGeo) GeometryUtil.findByName(children.get(1), globalChildren);
            PointGeo c = (PointGeo) GeometryUtil.findByName(children.get(2), globalChildren);
            // hit testing radius
            PointF screenA = GeometryUtil.toScreen(a.position);
            PointF screenB = GeometryUtil.toScreen(b.position);
            PointF screenC = GeometryUtil.toScreen(c.position);
            float screenRadius = (float) GeometryUtil.distance(screenA, screenB);

            // Negating y on every point, the test point included, mirrors them all the same way
            // before the angles are taken; leaving one out would compare angles from two different
            // frames.
            screenA.y = -screenA.y;
            screenB.y = -screenB.y;
            screenC.y = -screenC.y;
            testScreenP.y = -testScreenP.y;
            Float  angle1 = GeometryUtil.pointAngle(screenA, screenB) ;
            Float  angle2 = GeometryUtil.pointAngle(screenA, screenC) ;
            // A hit needs angle3 inside the range from B's angle to C's and a distance from the
            // center within hitTolerance of the radius; with radius 100 and tolerance 10,
            // distances strictly between 90 and 110 count, so only the arc is hit and not the
            // radii.
            Float  angle3 = GeometryUtil.pointAngle(screenA, testScreenP) ;
            // test shift bound
            if (GeometryUtil.isAngleInRange(angle1, angle2, true, angle3))
                if (Math.abs(GeometryUtil.distance(screenA, testScreenP) - screenRadius) < hitTolerance)
                    this.hovered = true; // point on the arch

        }
        else if (this.type == 1)
        {
            PointGeo a = (PointGeo) GeometryUtil.findByName(children.get(0), globalChildren);
            PointGeo b = (PointGeo) GeometryUtil.findByName(children.get(1), globalChildren);
            PointGeo c = (PointGeo) GeometryUtil.findByName(children.get(2), globalChildren);
            PointF screenA = GeometryUtil.toScreen(a.position);
            PointF screenB = GeometryUtil.toScreen(b.position);
            PointF screenC = GeometryUtil.toScreen(c.position);
            float screenRadius = (float)GeometryUtil.distanceToCircumcenter(screenA, screenB, screenC);
            PointF screenCenter = GeometryUtil.circumcenter(screenA, screenB, screenC);

            screenCenter.y = -screenCenter.y;
            screenA.y = -screenA.y;
            screenB.y = -screenB.y;
            screenC.y = -screenC.y;
            testScreenP.y = -testScreenP.y;
            Float  angle1 = GeometryUtil.pointAngle(screenCenter, screenA) ;
            Float  angle2 = GeometryUtil.pointAngle(screenCenter, screenC) ;
            Float  angle3 = GeometryUtil.pointAngle(screenCenter, testScreenP) ;
            // Orientation comes from the unflipped world positions, as in draw, while the angles
            // above use flipped screen points.
            Boolean left = GeometryUtil.isLeftOf(a.position, b.position, c.position);
            // test shift bound
            if (GeometryUtil.isAngleInRange(angle1, angle2, left, angle3))
                if (Math.abs(GeometryUtil.distance(screenCenter, testScreenP) - screenRadius) < hitTolerance)
                    this.hovered = true; // point on the arch
        }
        return this.hovered;
    }

    @Override
    public PointGeo createPoint(List<GeometryObject> globalChildren, PointF p)
    {
        // A trackIndex of -1 is passed because the new point has none yet, and solvePoint does not
        // read it.
        PointF pop = solvePoint(globalChildren, -1, p);
        PointGeo defaultChild = new PointGeo(pop);
        defaultChild.hidden = true;
        // The point is hidden and tied to this sector's uuid, so the sector can later reposition
        // it.
        defaultChild.trackObject = this.uuid;
        // The priority is one below the PointGeo default, which the trailing comment says ranks it
        // above the shape.
        defaultChild.priority = defaultChild.priority -1; // higher than shape
        return defaultChild;
    }

    @Override
    public void updatePoint(PointF p, PointGeo arcPoint, List<GeometryObject> globalChildren)
    {
        // The requested position is projected back onto the arc, so a dragged tracking point
        // cannot leave the sector.
        arcPoint.position = solvePoint(globalChildren, arcPoint.trackIndex, p);
    }

    @Override
    public PointF solvePoint(List<GeometryObject> globalChildren, int trackIndex, PointF p)
    {
        // A type other than 0 or 1 returns this origin point unchanged.
        PointF pop = new PointF(0.f, 0.f);
        if (this.type == 0)
        {
            PointGeo a = (PointGeo) GeometryUtil.findByName(children.get(0), globalChildren);
            PointGeo b = (PointGeo) GeometryUtil.findByName(children.get(1), globalChildren);
            PointGeo c = (PointGeo) GeometryUtil.findByName(children.get(2), globalChildren);
            // For type 0 the angle of p is clamped between the angles of B and C, and the result
            // is placed at radius |AB| around A, so a p at any distance from A lands on the arc.
            float radius = (float) GeometryUtil.distance(a.position, b.position);
            float  angle1 = GeometryUtil.pointAngle(a.position, b.position) ;
            float  angle2 = GeometryUtil.pointAngle(a.position, c.position) ;
            float  angle3 = GeometryUtil.pointAngle(a.position, p) ;
            angle3 = GeometryUtil.clampValue(angle1, angle2, false, angle3);
            pop = GeometryUtil.polarPoint(a.position, radius, angle3);
        }
        else if (this.type == 1)
        {
            PointGeo a = (PointGeo) GeometryUtil.findByName(children.get(0), globalChildren);
            PointGeo b = (PointGeo) GeometryUtil.findByName(children.get(1), globalChildren);
            PointGeo c = (PointGeo) GeometryUtil.findByName(children.get(2), globalChildren);
            // For type 1 the projection uses the world circumcenter and radius, with A and C as
            // the clamp bounds.
            float radius = (float)GeometryUtil.distanceToCircumcenter(a.position, b.position, c.position);
            PointF center = GeometryUtil.circumcenter(a.position, b.position, c.position);
            float  angle1 = GeometryUtil.pointAngle(center, a.position) ;
            float  angle2 = GeometryUtil.pointAngle(center, c.position) ;
            float  angle3 = GeometryUtil.pointAngle(center, p) ;
            // The orientation flag is negated here before clampValue, while draw and hitTest pass
            // it as is.
            Boolean left = !GeometryUtil.isLeftOf(a.position, b.position, c.position);
            angle3 = GeometryUtil.clampValue(angle1, angle2, left, angle3);
            pop = GeometryUtil.polarPoint(center, radius, angle3);
        }
        return pop;
    }

    @Override
    public void updateDependents(List<GeometryObject> globalChildren) {
        // Each tracking point is found by name and re-projected from where it is now, so it keeps
        // its place as near as the new arc allows.
        for (int i=0;i<subChildren.size();i++)
        {
            PointGeo pi = (PointGeo) GeometryUtil.findByName(subChildren.get(i), globalChildren);
            pi.position = solvePoint(globalChildren, pi.trackIndex, pi.position);
        }
    }

    @Override
    public Boolean isValid()
    {
        // More than three children are accepted, but only the first three are ever read.
        if (children.size() < 3)
            return false;
        return true;
    }
}
