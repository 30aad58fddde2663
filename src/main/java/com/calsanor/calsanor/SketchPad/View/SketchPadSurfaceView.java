/*
 * Turns touches into geometry objects and measurements, recomputes them and draws them on a
 * SurfaceView. onTouchEvent converts the screen point to model coordinates through GeometryUtil,
 * then dispatches by drawType. Select and Delete pick a target; building tools go through tap,
 * which collects picks until inputs() is satisfied, and finish then makes a figure or a
 * measurement, or first asks for a number. After a change, computeAll reruns computePoints over
 * objects in list order and startRendering draws the grid, axes, figures and measures.
 * saveGeometry writes both lists as XML, and the constructor reads them back through loadGeometry.
 */
package com.calsanor.calsanor.SketchPad.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calsanor.calsanor.Activity.SketchPadActivity;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.SketchPad.Model.DrawType;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
import config.ProductConfig;
import geometry.DrawUtil;
import geometry.GeometryUtil;

/**
 * The sketch pad's drawing board. Taps build the figures of the current tool from the figures they
 * hit (or from new points), the Select tool drags, Pan moves the view, Delete removes a figure with
 * everything built on it. The objects are kept in the order they were made, which is the order they
 * depend on each other; hit tests go by priority (points first). The drawing is kept in the app file
 * mathGeo.gfs as the XML the figures write.
 */
public class SketchPadSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * The file lives in the app's private files directory, and loadGeometry reads it under the
     * same name.
     */
    public static final String FILE_NAME = "mathGeo.gfs";

    /**
     * Figures refer to their inputs by uuid (children, subChildren, trackObject), not by
     * reference, so removing an entry needs delete to follow those keys.
     */
    public List<GeometryObject> objects = new ArrayList<>();
    public List<MeasureElement> measures = new ArrayList<>();
    public DrawType drawType = DrawType.None;
    public SketchPadActivity activity;
    // What the current tool has been given so far.
    public List<GeometryObject> picks = new ArrayList<>();
    // The last letter number given to a point.
    public int sign = 0;
    // What a Select drag moves.
    public GeometryObject target;
    /**
     * The measurement hit by the same touch. A drag moves it only when no figure was hit.
     */
    public MeasureElement targetMeasure;
    /**
     * Both are set at the end of every touch event, so a move measures from the previous event:
     * Pan in screen pixels, Select in model units.
     */
    private PointF last, lastScreen;
    /**
     * lockCanvas is tried only between surfaceCreated and surfaceDestroyed.
     */
    private boolean surfaceReady;
    private final Paint gridPaint = new Paint();
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SketchPadSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // A SurfaceView skips onDraw by default, so without this the software path in onDraw would
        // never run.
        setWillNotDraw(false);
        gridPaint.setColor(context.getColor(R.color.lineColor));
        gridPaint.setStrokeWidth(getResources().getDimension(R.dimen.line_stroke_width) / 2);
        axisPaint.setStrokeWidth(getResources().getDimension(R.dimen.line_stroke_width));
        axisPaint.setTextSize(getResources().getDimension(R.dimen.sketchpad_axis_size));
        // These paints and sizes are static and shared, so every figure draws its labels at the
        // sizes of the last view constructed.
        DrawUtil.labelPaint.setTextSize(getResources().getDimension(R.dimen.sketchpad_text_size));
        DrawUtil.suffixPaint.setTextSize(getResources().getDimension(R.dimen.sketchpad_subtext_size));
        ProductConfig.labelTextSize = getResources().getDimension(R.dimen.sketchpad_text_size);
        ProductConfig.symbolTextSize = getResources().getDimension(R.dimen.sketchpad_subtext_size);
        // The model origin starts at the view's top-left corner. Bounds are worked out later, in
        // onSizeChanged, once the size is known.
        GeometryUtil.setOrigin(new PointF(0, 0));
        try {
            // Loaded objects are not computed here; the first onSizeChanged runs computeAll on
            // them.
            loadGeometry();
        } catch (Exception e) {
            // An unreadable file starts an empty drawing.
            objects.clear();
            // Both lists are cleared because the parser may have added entries before it failed.
            measures.clear();
        }
    }

    public void setActivity(SketchPadActivity activity) {
        this.activity = activity;
    }

    public void setDrawType(DrawType type) {
        drawType = type;
        // Switching tools drops half-collected picks, so one tool never finishes with inputs
        // gathered for another.
        picks.clear();
        // Clear empties the drawing and restarts point numbering at 1. drawType stays Clear
        // afterwards.
        if (type == DrawType.Clear) {
            objects.clear();
            measures.clear();
            sign = 0;
        }
        startRendering();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // GeometryUtil gets the new size and derives the visible model bounds from it, which the
        // axis labels in drawScene use.
        GeometryUtil.setWidth((float) w);
        GeometryUtil.setHeight((float) h);
        GeometryUtil.initBounds();
        // The first call also computes everything read by loadGeometry.
        computeAll();
        startRendering();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startRendering();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startRendering();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    // Draws a frame on the surface, when there is one.
    public void startRendering() {
        // invalidate also triggers onDraw, which draws only on a software canvas.
        invalidate();
        if (!surfaceReady) return;
        Canvas canvas = getHolder().lockCanvas();
        // lockCanvas returns null when the surface cannot be drawn on.
        if (canvas == null) return;
        drawScene(canvas);
        // Every successful lockCanvas must be paired with this call, or the surface stays locked.
        getHolder().unlockCanvasAndPost(canvas);
    }

    // The surface shows the scene on screen; a software canvas (a capture of the window) gets it here.
    @Override
    protected void onDraw(Canvas canvas) {
        if (!canvas.isHardwareAccelerated()) drawScene(canvas);
    }

    public void drawScene(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // One model unit in pixels, so grid lines fall at whole model coordinates.
        float unit = GeometryUtil.toPixels(1f);
        PointF o = GeometryUtil.toScreen(new PointF(0, 0));
        // Starting at o.x % unit puts a line through the origin and one every unit from it. For
        // example, with unit 50 and the origin at x 120, lines fall at 20, 70, 120 and so on; a
        // negative start lies off screen and still keeps the spacing.
        for (float x = o.x % unit; x < getWidth(); x += unit) canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        for (float y = o.y % unit; y < getHeight(); y += unit) canvas.drawLine(0, y, getWidth(), y, gridPaint);
        canvas.drawLine(0, o.y, getWidth(), o.y, axisPaint);
        canvas.drawLine(o.x, 0, o.x, getHeight(), axisPaint);
        // Labels run from the floor of the left bound to the right bound. The 0 label is written
        // here, so the y loop skips it.
        for (int i = (int) Math.floor(GeometryUtil.getXMin()); i <= GeometryUtil.getXMax(); i++) {
            canvas.drawText(String.valueOf(i), o.x + i * unit + 4, o.y + axisPaint.getTextSize(), axisPaint);
        }
        // The loop runs from getYMax up to getYMin, so it draws only when getYMax is not greater
        // than getYMin. A positive i is drawn i units above the origin.
        for (int i = (int) Math.floor(GeometryUtil.getYMax()); i <= GeometryUtil.getYMin(); i++) {
            if (i != 0) canvas.drawText(String.valueOf(i), o.x + 4, o.y - i * unit - 4, axisPaint);
        }
        // Highest priority first, so that points come out on top.
        List<GeometryObject> sorted = sorted();
        // Walking the ascending list from its end paints the smallest priority value last.
        // Measures are painted after all figures.
        for (int i = sorted.size() - 1; i >= 0; i--) sorted.get(i).draw(objects, canvas);
        for (MeasureElement m : measures) m.draw(objects, canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF screen = new PointF(event.getX(), event.getY());
        // Hit tests and drags work in model coordinates; only Pan uses the raw screen point.
        PointF touch = GeometryUtil.toModel(screen);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            GeometryUtil.refreshAll(objects);
            if (drawType == DrawType.Select || drawType == DrawType.Delete) {
                pickTarget(touch);
                // With Delete, a figure that was hit wins. Only when none was hit is a measurement
                // removed, and remove(null) changes nothing when neither was hit.
                if (drawType == DrawType.Delete && target != null) delete(target);
                else if (drawType == DrawType.Delete) measures.remove(targetMeasure);
            } else if (drawType.compareTo(DrawType.Point) >= 0) {
                // Only tools declared at or after Point in DrawType reach tap, so tap depends on
                // that enum order.
                tap(touch);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (drawType == DrawType.Pan) {
                PointF origin = GeometryUtil.getOrigin();
                // The origin moves by the finger's screen movement since the last event, and the
                // bounds are derived again from the new origin.
                GeometryUtil.setOrigin(new PointF(origin.x + screen.x - lastScreen.x, origin.y + screen.y - lastScreen.y));
                GeometryUtil.initBounds();
            } else if (drawType == DrawType.Select) {
                // The delta is in model units, measured from the previous event's model point.
                drag(touch, new PointF(touch.x - last.x, touch.y - last.y));
            }
            // Every move recomputes all figures, so figures built on a moved point follow it.
            computeAll();
        }
        // Kept for the next MOVE event; a gesture's MOVE events follow the DOWN that set these.
        last = touch;
        lastScreen = screen;
        startRendering();
        // Returning true claims the whole gesture, so MOVE events keep arriving.
        return true;
    }

    // Recomputes every figure in the order they were made; some add points to the list as they go.
    public void computeAll() {
        // An index loop rather than a for-each: points appended during the pass are computed in
        // the same pass, and no ConcurrentModificationException is thrown.
        for (int i = 0; i < objects.size(); i++) objects.get(i).computePoints(objects);
    }

    private List<GeometryObject> sorted() {
        List<GeometryObject> list = new ArrayList<>(objects);
        // Sorts by ascending priority. List.sort is stable, so equal priorities keep their
        // creation order.
        list.sort((a, b) -> a.priority - b.priority);
        return list;
    }

    private void pickTarget(PointF touch) {
        List<GeometryObject> sorted = sorted();
        // refreshTargets sets the hovered and hit flags. The first flagged entry of each list
        // becomes the target, so among figures the smallest priority value wins.
        GeometryUtil.refreshTargets(touch, sorted, measures);
        target = null;
        targetMeasure = null;
        for (GeometryObject o : sorted) if (o.hovered && target == null) target = o;
        for (MeasureElement m : measures) if (m.hit && targetMeasure == null) targetMeasure = m;
    }

    // A compasses circle takes its radius from a segment, so it is not moved as a whole.
    private static boolean isCompasses(Object o) {
        // Requires the exact class, so a subclass of CircleFigure never counts as compasses here.
        return o.getClass() == CircleFigure.class && ((CircleFigure) o).type == 2;
    }

    private void drag(PointF touch, PointF delta) {
        // A point with a trackObject lies on another figure, and that figure places it from the
        // touch so it stays on the figure.
        if (target instanceof PointGeo && !((PointGeo) target).trackObject.isEmpty()) {
            PointGeo point = (PointGeo) target;
            ((CompoundGeo) GeometryUtil.findByName(point.trackObject, objects)).updatePoint(touch, point, objects);
        } else if (target instanceof PointGeo) {
            // Figures with points on them move the dragged point themselves and carry those points.
            PointGeo point = (PointGeo) target;
            // Each dependent starts from the point's original position, so moves made by earlier
            // dependents do not add up.
            PointF start = point.position;
            boolean moved = false;
            for (Object o : GeometryUtil.findDependents(point.uuid, objects)) {
                // If only compasses depend on the point, moved stays false and the point moves by
                // itself.
                if (isCompasses(o)) continue;
                point.position = start;
                ((GeometryObject) o).movePoint(touch, delta, objects);
                moved = true;
            }
            if (!moved) point.movePoint(touch, delta, objects);
        } else if (target != null) {
            // A dragged compasses circle does not move.
            if (!isCompasses(target)) target.movePoint(touch, delta, objects);
        } else if (targetMeasure != null) {
            // A measurement moves only when no figure was hit.
            targetMeasure.translate(touch, delta, objects);
        }
    }

    // Removes the figure, what is built on it or lies on it, and the measurements of it.
    private void delete(GeometryObject gone) {
        // The figure is removed first, so the recursive calls below never reach it again.
        objects.remove(gone);
        // Drops every measurement that names the figure by uuid.
        measures.removeIf(m -> m.childKeys.contains(gone.uuid));
        // Iterates over a copy because delete removes from objects during the loop.
        // objects.contains skips entries that a deeper call has already removed.
        for (GeometryObject o : new ArrayList<>(objects)) {
            // The figure is forgotten as a point on every compound, whether or not that compound
            // is deleted.
            if (o instanceof CompoundGeo) ((CompoundGeo) o).subChildren.remove(gone.uuid);
            if (objects.contains(o) && (o instanceof CompoundGeo && ((CompoundGeo) o).children.contains(gone.uuid)
                    || o instanceof PointGeo && gone.uuid.equals(((PointGeo) o).trackObject))) {
                // The recursion removes dependents of dependents. For example, deleting point A
                // removes segment AB, then any point whose trackObject is AB.
                delete(o);
            }
        }
    }

    // The point at the touch: a point already there, a new point on the figure there, or a free one.
    private PointGeo pointAt(PointF touch) {
        // A non-empty name is taken as an existing point at the touch, which is reused rather than
        // duplicated.
        String name = GeometryUtil.dependentName(new PointGeo(touch), objects);
        if (!name.isEmpty()) return (PointGeo) GeometryUtil.findByName(name, objects);
        // Hit test as with the Point tool, in priority order.
        GeometryObject on = GeometryUtil.findObjectAt(DrawType.Point, touch, sorted());
        PointGeo point = new PointGeo(touch);
        if (on instanceof CompoundGeo) {
            // The compound makes the point itself. Its uuid goes into subChildren, so delete can
            // later unlink it.
            point = ((CompoundGeo) on).createPoint(objects, touch);
            ((CompoundGeo) on).subChildren.add(point.uuid);
        }
        objects.add(point);
        // Numbers the new point, along with any point added earlier without a number.
        labelPoints();
        return point;
    }

    private void labelPoints() {
        for (GeometryObject o : objects) {
            // Only points with sign 0 get a number, so a number once given never changes. The
            // increment comes before use, so the first point gets 1.
            if (o instanceof PointGeo && ((PointGeo) o).sign == 0) ((PointGeo) o).sign = ++sign;
        }
    }

    /**
     * The inputs the current tool takes: P a point, L a line, C a circle or arc, O any figure the
     * tool's filter accepts, * any number of points.
     */
    private String inputs(GeometryObject hit) {
        // For tools whose inputs depend on what comes first, the first pick decides; before any
        // pick, the object just tapped does.
        GeometryObject first = picks.isEmpty() ? hit : picks.get(0);
        switch (drawType) {
            case MseCoordinate: return "P";
            case MVLine: case MseSlope: return "L";
            case VLine: case PLine: case EVectorLine: case Compasses: return "PL";
            case TangentLine: case PolarLine: return "PC";
            // Takes either two lines or three points.
            case AngleBisectorLine: return first instanceof LineElement ? "LL" : "PPP";
            // Measures point to line when either input is a line, otherwise point to point.
            case MseDistance: return first instanceof LineElement || hit instanceof LineElement ? "PL" : "PP";
            case Circle3P: case Arc3P1C: case Arc3P: case Sector3P1C: case Sector3P: case MseAngle: return "PPP";
            case Polygon: case OpenPolygon: return "*";
            case MseEquation: case MsePerimeter: case MseArea: case MseRadius: case MseArcLength: return "O";
            default: return "PP";
        }
    }

    private static char kindOf(GeometryObject o, String need) {
        if (o instanceof PointGeo) return 'P';
        // For "O", any object that is not a point counts as O, so a line also satisfies it.
        if (need.equals("O")) return 'O';
        return o instanceof LineElement ? 'L' : o instanceof CircleFigure ? 'C' : 'O';
    }

    private boolean wants(String need, char kind) {
        // Polygon tools want only points, with no limit.
        if (need.equals("*")) return kind == 'P';
        int count = 0;
        // Counts what is still missing of this kind. For example, with need "PL" and one point
        // picked, P gives 1 - 1 = 0 and L gives 1 - 0 = 1, so only a line is wanted.
        for (char c : need.toCharArray()) if (c == kind) count++;
        for (GeometryObject o : picks) if (kindOf(o, need) == kind) count--;
        return count > 0;
    }

    // A tap with a building or measuring tool.
    private void tap(PointF touch) {
        GeometryObject hit = GeometryUtil.findObjectAt(drawType, touch, sorted());
        if (drawType == DrawType.Point || drawType == DrawType.SplitPoint) {
            // SplitPoint adds a point only on a compound figure; a tap elsewhere does nothing.
            if (drawType == DrawType.Point || hit instanceof CompoundGeo) pointAt(touch);
        } else {
            // Measure tools come at or after MseCoordinate in DrawType, and they never create
            // points from a tap.
            boolean measure = drawType.compareTo(DrawType.MseCoordinate) >= 0;
            // Tapping a segment for a length feeds both of its endpoints: the first goes into
            // picks, the second becomes the hit, and the need "PP" is then met.
            if (drawType == DrawType.MseLength && hit instanceof LineElement && picks.isEmpty()) {
                // A segment gives its two ends.
                picks.add(GeometryUtil.findByName(((LineElement) hit).children.get(0), objects));
                hit = GeometryUtil.findByName(((LineElement) hit).children.get(1), objects);
            }
            String need = inputs(hit);
            // For a building tool, when the tap hit nothing usable and a point is still wanted, a
            // new point is made at the touch. For example, Circle2P on empty space creates its
            // first point.
            if (!measure && (hit == null || !wants(need, kindOf(hit, need))) && wants(need, 'P')) hit = pointAt(touch);
            boolean polygon = need.equals("*");
            // Polygon compares the tap with the first pick, OpenPolygon with the last one.
            if (polygon && !picks.isEmpty() && hit == picks.get(drawType == DrawType.Polygon ? 0 : picks.size() - 1)) {
                // Tapping the first point closes a polygon, tapping the last point again ends a polyline.
                if (picks.size() >= (drawType == DrawType.Polygon ? 3 : 2)) build(figure(drawType, 0), new ArrayList<>(picks));
                // With too few points the picks are dropped without building anything, for example
                // when a Polygon with two points is closed.
                picks.clear();
            } else if (hit != null && !picks.contains(hit) && wants(need, kindOf(hit, need))) {
                picks.add(hit);
                // Other tools finish as soon as picks reach the length of need, for example 3 for
                // "PPP".
                if (!polygon && picks.size() == need.length()) finish(touch);
            }
        }
        GeometryUtil.refreshAll(objects);
        // Marks the collected picks so they show as picked until the tool finishes.
        for (GeometryObject o : picks) o.hovered = true;
    }

    private void finish(PointF touch) {
        List<GeometryObject> inputs = new ArrayList<>(picks);
        // Cleared before building, so the next tap starts a new figure.
        picks.clear();
        // Points come first: the point and the line (or circle) of a construction, the center of compasses.
        inputs.sort((a, b) -> (a instanceof PointGeo ? 0 : 1) - (b instanceof PointGeo ? 0 : 1));
        if (drawType.compareTo(DrawType.MseCoordinate) >= 0) {
            // The measurement type is the tool's distance from MseCoordinate in DrawType, so that
            // part of the enum must stay in MeasureElement's type order.
            MeasureElement m = new MeasureElement(drawType.ordinal() - DrawType.MseCoordinate.ordinal());
            // After sorting, a point in second place means both inputs were points, and then type
            // 2 is used.
            if (drawType == DrawType.MseDistance && inputs.get(1) instanceof PointGeo) m.type = 2;
            // The measurement's label is placed at the tap that finished it.
            m.position = touch;
            for (GeometryObject o : inputs) m.childKeys.add(o.uuid);
            m.computeSize(objects);
            measures.add(m);
        } else if (drawType == DrawType.AssignLengthLine || drawType == DrawType.RegularPolygon) {
            askNumber(drawType, inputs);
        } else {
            build(figure(drawType, 0), inputs);
        }
    }

    // The fixed length line asks its length, the regular polygon its number of vertices.
    private void askNumber(DrawType type, List<GeometryObject> inputs) {
        // The dialog needs an activity context; the view's own context is the fallback.
        Context context = activity != null ? activity : getContext();
        View row = LayoutInflater.from(context).inflate(R.layout.sketch_pad_def, null);
        ((TextView) row.findViewById(R.id.sketchPadRowTv)).setText(type == DrawType.AssignLengthLine ? R.string.Length : R.string.Vertex_number);
        EditText edit = row.findViewById(R.id.sketchPadRowEdt);
        new AlertDialog.Builder(context).setView(row).setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Confirm, (dialog, which) -> {
                    float number;
                    try {
                        // Empty or non-numeric input closes the dialog and builds nothing. The
                        // picks were already cleared, so the inputs are lost.
                        number = Float.parseFloat(edit.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // A length must be positive and a vertex count at least 3. figure truncates
                    // the count to an int, so 5.7 gives 5.
                    if (type == DrawType.AssignLengthLine ? number > 0 : number >= 3) {
                        build(figure(type, number), inputs);
                        // The dialog answers after the touch was drawn, so the new figure needs
                        // its own redraw.
                        startRendering();
                    }
                }).show();
    }

    private void build(CompoundGeo figure, List<GeometryObject> inputs) {
        // Inputs are stored by uuid in picking order, and the figure finds them in objects by
        // these keys.
        for (GeometryObject o : inputs) figure.children.add(o.uuid);
        // Added before computePoints, which may append points to objects; labelPoints then numbers
        // them.
        objects.add(figure);
        figure.computePoints(objects);
        labelPoints();
        GeometryUtil.refreshAll(objects);
    }

    private static CompoundGeo figure(DrawType type, float number) {
        switch (type) {
            // loadGeometry rebuilds figures from their Type attribute, so these codes tie saved
            // drawings to figure kinds.
            case MidPoint: return new LineElement(-6);
            case SegLine: return new LineElement(0);
            case Line: return new LineElement(1);
            case RayLine: return new LineElement(2);
            case VectorLine: return new LineElement(3);
            case VLine: return new LineElement(-1);
            case MVLine: return new LineElement(-2);
            case PLine: return new LineElement(-3);
            case AngleBisectorLine: return new LineElement(-4);
            case TangentLine: return new LineElement(-5);
            case PolarLine: return new LineElement(-7);
            case EVectorLine: return new LineElement(-8);
            case AssignLengthLine:
                LineElement line = new LineElement(4);
                line.assignLength = number;
                return line;
            case Polygon: return new PolygonGeo(0);
            case OpenPolygon: return new PolygonGeo(1);
            case RegularPolygon: return new RegularPolygon((int) number);
            case Circle2P: return new CircleFigure(0);
            case Circle3P: return new CircleFigure(1);
            case Compasses: return new CircleFigure(2);
            case Arc2P: return new ArcFigure(0);
            case Arc3P1C: return new ArcFigure(1);
            case Arc3P: return new ArcFigure(2);
            case Sector3P1C: return new Sector(0);
            // Sector3P, and any type not listed, gives Sector(1).
            default: return new Sector(1);
        }
    }

    public void saveGeometry() throws IOException {
        // Objects come before measures, each in list order, so reading back keeps the creation
        // order.
        StringBuilder xml = new StringBuilder("<Geometry>");
        for (GeometryObject o : objects) xml.append(o.getText(objects));
        for (MeasureElement m : measures) xml.append(m.toXml(objects));
        xml.append("</Geometry>");
        // MODE_PRIVATE replaces any earlier file.
        try (FileOutputStream out = getContext().openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // Reads back what saveGeometry wrote; the figures are computed once the view has its size.
    public void loadGeometry() throws Exception {
        File file = new File(getContext().getFilesDir(), FILE_NAME);
        // With no file the drawing starts empty.
        if (!file.exists()) return;
        XmlPullParser parser = Xml.newPullParser();
        try (FileInputStream in = new FileInputStream(file)) {
            parser.setInput(in, "UTF-8");
            // owner is the last compound read, and its Childs and SubChilds tags follow it. A
            // Measure clears owner, so the Childs after it go to the measurement.
            CompoundGeo owner = null;
            MeasureElement measure = null;
            List<String> keys = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // End tags are not tracked, so which list a key belongs to is decided only by the
                // order of start tags.
                if (event != XmlPullParser.START_TAG) continue;
                GeometryObject made = null;
                switch (parser.getName()) {
                    case "Point":
                        PointGeo point = new PointGeo(new PointF(number(parser, "X"), number(parser, "Y")));
                        // TrackObj must be present, even if empty, because isEmpty is called on it
                        // below.
                        point.trackObject = parser.getAttributeValue(null, "TrackObj");
                        point.trackIndex = whole(parser, "TrackIndex");
                        point.movable = "True".equals(parser.getAttributeValue(null, "Move"));
                        point.sign = whole(parser, "Sign");
                        // Points that lie on a figure start hidden.
                        point.hidden = !point.trackObject.isEmpty();
                        // Keeps sign at or above every loaded number, so new points get fresh
                        // numbers.
                        sign = Math.max(sign, point.sign);
                        made = point;
                        break;
                    case "Line":
                        LineElement line = new LineElement(whole(parser, "Type"));
                        line.assignLength = number(parser, "AssignLength");
                        made = line;
                        break;
                    case "Polygon": made = new PolygonGeo(whole(parser, "Type")); break;
                    case "RegularPolygon": made = new RegularPolygon(whole(parser, "EdgeNum")); break;
                    case "Circle": made = new CircleFigure(whole(parser, "Type")); break;
                    case "Arc": made = new ArcFigure(whole(parser, "Type")); break;
                    case "Sector": made = new Sector(whole(parser, "Type")); break;
                    case "Measure":
                        measure = new MeasureElement(whole(parser, "Type"));
                        measure.position = new PointF(number(parser, "X"), number(parser, "Y"));
                        measures.add(measure);
                        owner = null;
                        break;
                    case "Childs": keys = owner != null ? owner.children : measure.childKeys; break;
                    case "SubChilds": keys = owner.subChildren; break;
                    // Each Geo key goes to the list chosen by the latest Childs or SubChilds tag.
                    case "Geo": keys.add(parser.getAttributeValue(null, "Key")); break;
                }
                if (made != null) {
                    made.uuid = parser.getAttributeValue(null, "Key");
                    made.priority = whole(parser, "SelectOrderId");
                    // Hover state always starts cleared after loading.
                    made.hovered = false;
                    objects.add(made);
                    // A compound becomes the owner of the Childs and SubChilds tags that follow
                    // it.
                    if (made instanceof CompoundGeo) owner = (CompoundGeo) made;
                }
            }
        }
    }

    // Numbers were written in the default locale, which may use a decimal comma.
    private static float number(XmlPullParser parser, String name) {
        // For example, "2,75" is read as 2.75. A missing attribute throws and aborts the whole
        // load.
        return Float.parseFloat(parser.getAttributeValue(null, name).replace(',', '.'));
    }

    private static int whole(XmlPullParser parser, String name) {
        // A missing or non-integer attribute throws NumberFormatException, and the constructor
        // then starts an empty drawing.
        return Integer.parseInt(parser.getAttributeValue(null, name));
    }
}
