/*
 * Drives the SketchPadSurfaceView of SketchPadActivity with tool choices and synthetic touches
 * given in model coordinates. The tests then check the objects created, the measure texts, the
 * rendered bitmaps, the saved file and the share output. draw() reads a small script: a tool name,
 * then coordinate pairs to tap, where an "=value" entry answers the tool's input dialog. setUp
 * gives every test a fresh activity. Touches go through GeometryUtil.toScreen, so they follow the
 * current view mapping, which panning changes.
 */
package com.calsanor.calsanor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.calsanor.calsanor.R;
import com.calsanor.calsanor.SketchPad.Model.DrawType;
import com.calsanor.calsanor.SketchPad.View.SketchPadSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.geometry.CircleFigure;
import app.geometry.CompoundGeo;
import app.geometry.GeometryObject;
import app.geometry.LineElement;
import app.geometry.MeasureElement;
import app.geometry.PointGeo;
import geometry.GeometryUtil;

@RunWith(RobolectricTestRunner.class)
public class SketchPadActivityTest {
    private ActivityController<SketchPadActivity> controller;
    private SketchPadActivity activity;
    private SketchPadSurfaceView view;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(SketchPadActivity.class).setup();
        activity = controller.get();
        view = activity.sketchPadView;
    }

    // Picks a tool as its tool menu reports it.
    private void tool(String icon) {
        // Looks up the mipmap id "icon_" + name and passes it to onShareItemClick, the same id the
        // tool menu reports. An unknown name resolves to 0.
        activity.onShareItemClick(activity.getResources().getIdentifier("icon_" + icon, "mipmap", activity.getPackageName()));
    }

    private void touch(int action, float x, float y) {
        // Converts the model point to screen pixels, so a script's numbers keep their meaning
        // after the view is panned.
        PointF p = GeometryUtil.toScreen(new PointF(x, y));
        // The down time, event time and meta state are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
    }

    // "segline -1 -1 1 -1 | ..." picks each tool and taps the model points; "=4" answers its dialog.
    private void draw(String steps) {
        for (String step : steps.split("\\|")) {
            // Splits on runs of spaces. w[0] is the tool and the rest are x y pairs or "=value"
            // answers.
            String[] w = step.trim().split(" +");
            tool(w[0]);
            for (int i = 1; i < w.length; i += 2) {
                if (w[i].startsWith("=")) {
                    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                    ((EditText) dialog.findViewById(R.id.sketchPadRowEdt)).setText(w[i--].substring(1));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    // Lets the dialog's result run before the next tap.
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                    continue;
                }
                float x = Float.parseFloat(w[i]), y = Float.parseFloat(w[i + 1]);
                touch(MotionEvent.ACTION_DOWN, x, y);
                touch(MotionEvent.ACTION_UP, x, y);
            }
        }
    }

    // Presses at the first model point, moves through the others and lets go.
    private void drag(double... path) {
        // The first pair is a DOWN and every later pair a MOVE, then an UP is sent at the last
        // pair. path needs an even length of at least 2.
        for (int i = 0; i < path.length; i += 2) touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, (float) path[i], (float) path[i + 1]);
        touch(MotionEvent.ACTION_UP, (float) path[path.length - 2], (float) path[path.length - 1]);
    }

    private Bitmap shot() {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Renders the scene at the view's size, so two shots can be compared with sameAs.
        view.drawScene(new Canvas(bitmap));
        return bitmap;
    }

    private PointGeo point(String letter) {
        // Returns the first PointGeo with this letter, or null.
        for (GeometryObject o : view.objects) {
            if (o instanceof PointGeo && ((PointGeo) o).getLetter().equals(letter)) return (PointGeo) o;
        }
        return null;
    }

    private static String at(PointF p) {
        // Locale.ROOT keeps the decimal point a dot, so the expected strings match whatever the
        // default locale is.
        return String.format(Locale.ROOT, "(%.1f,%.1f)", p.x, p.y);
    }

    private String describe(GeometryObject o) {
        // " on" marks a point with a non-empty trackObject, as with the split case in the table.
        if (o instanceof PointGeo) return at(((PointGeo) o).position) + (((PointGeo) o).trackObject.isEmpty() ? "" : " on");
        if (o instanceof LineElement) {
            LineElement line = (LineElement) o;
            // Lines of type -6, which the midpoint case produces, are described by their first
            // point. Every other line is described by its getValueText.
            return "L" + line.type + " " + (line.type == -6 ? at((PointF) line.points.get(0)) : line.getValueText(view.objects));
        }
        if (o instanceof CircleFigure) return o.getClass().getSimpleName() + " " + ((CircleFigure) o).getEquation(view.objects);
        // Anything else is cast to CompoundGeo, and each child key must name a PointGeo, otherwise
        // a ClassCastException is thrown.
        StringBuilder s = new StringBuilder(o.getClass().getSimpleName() + ((CompoundGeo) o).type + " ");
        for (String key : ((CompoundGeo) o).children) s.append(at(((PointGeo) GeometryUtil.findByName(key, view.objects)).position));
        return s.toString();
    }

    // Keeps the texts drawn.
    private static class TextCanvas extends Canvas {
        /**
         * Collects every string drawn with the drawText(String, float, float, Paint) overload.
         * Other drawText overloads are not captured.
         */
        final StringBuilder text = new StringBuilder();

        TextCanvas() {
            // The 8 × 8 bitmap only gives the Canvas something to draw on; its size does not
            // matter.
            super(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String s, float x, float y, Paint paint) {
            text.append(s);
        }
    }

    @Test
    public void groupButtonsPickTheirToolAndALongPressPicksAnother() {
        activity.findViewById(R.id.iv_sketch_circle).performClick();
        assertEquals(DrawType.Circle2P, view.drawType);
        View line = activity.findViewById(R.id.iv_sketch_line);
        line.performLongClick();
        assertTrue(activity.popupMenu.popup.isShowing());
        // Child 3 of the line group's popup picks RayLine. After that the line button keeps the
        // ray, and its tag records the ray icon.
        activity.popupMenu.container.getChildAt(3).performClick();
        assertEquals(DrawType.RayLine, view.drawType);
        activity.findViewById(R.id.iv_sketch_point).performClick();
        line.performClick();
        assertEquals(DrawType.RayLine, view.drawType);
        assertEquals(R.mipmap.icon_ray, line.getTag());
    }

    @Test
    public void eachToolBuildsItsFigureFromTapsAndDrawsIt() {
        // Each row pairs a script with the expected description. Everything before the last "|" is
        // setup, and only the objects added by the last step are checked.
        String[][] cases = {
                {"point 0.5 0.5", "(0.5,0.5)"},
                {"point -1 -1 1 -1 | midpoint -1 -1 1 -1", "L-6 (0.0,-1.0)"},
                {"segline -1 -1 1 -1 | split 0.5 -1", "(0.5,-1.0) on"},
                {"point -1 -1 1 -1 | segline -1 -1 1 -1", "L0 y=-1.0   -1.0<=x<=1.0"},
                {"point -1 -1 1 0 | assignline -1 -1 1 0 =1.5", "L4 y=0.5x-0.5   -1.0<=x<=0.3"},
                {"point -1 -1 1 1 | line -1 -1 1 1", "L1 y=1.0x"},
                {"point 0 0 1 1 | ray 0 0 1 1", "L2 y=1.0x   x>=0.0"},
                {"point 0 0 1 1 | vectorline 0 0 1 1", "L3 (1.0,  1.0)"},
                {"point -1 -1 1 -1 1 1 | openpolygon -1 -1 1 -1 1 1 1 1", "PolygonGeo1 (-1.0,-1.0)(1.0,-1.0)(1.0,1.0)"},
                {"point 0.5 1 -1 -1 1 -1 | segline -1 -1 1 -1 | vline 0.5 1 0 -1", "L-1 x=0.5"},
                {"point -0.5 -1 1.5 -1 | segline -0.5 -1 1.5 -1 | mvline 1 -1", "L-2 x=0.5"},
                {"point 0 1 -1 -1 1 -1 | segline -1 -1 1 -1 | pline 0 1 0 -1", "L-3 y=1.0"},
                {"point -1 1 -1 -1 1 -1 | vectorline -1 -1 1 -1 | evector -1 1 0 -1", "L-8 (2.0,  0.0)"},
                {"point 1 0 0 0 0 1 | angleb 1 0 0 0 0 1", "L-4 y=1.0x"},
                {"point 0 0 1 0 0 -1.5 | circle2p 0 0 1 0 | tangentl 0 -1.5 0 1", "L-5 y=1.1x-1.5 y=-1.1x-1.5"},
                {"point 0 0 1 0 0 -1.5 | circle2p 0 0 1 0 | polarl 0 -1.5 0 1", "L-7 y=-0.7"},
                {"point -1 -1 1 -1 0 1 | polygon -1 -1 1 -1 0 1 -1 -1", "PolygonGeo0 (-1.0,-1.0)(1.0,-1.0)(0.0,1.0)"},
                {"point 0 0 1 0 | regularp 0 0 1 0 =4", "RegularPolygon0 (0.0,0.0)(1.0,0.0)(1.0,1.0)(0.0,1.0)"},
                {"point 0 0 1 0 | circle2p 0 0 1 0", "CircleFigure x2 + y2 = 1.02"},
                {"point -1 0 1 0 0 1 | circle3p -1 0 1 0 0 1", "CircleFigure x2 + y2 = 1.02"},
                {"point 0 0 0 -1.5 1.5 -1.5 | segline 0 -1.5 1.5 -1.5 | compasses 0 0 0.8 -1.5", "CircleFigure x2 + y2 = 1.52"},
                {"point -1 0 1 0 | arc2p -1 0 1 0", "ArcFigure x2 + y2 = 1.02  (180.0°, 0.0°)"},
                {"point 0 0 1 0 0 1 | arc3p1c 0 0 1 0 0 1", "ArcFigure x2 + y2 = 1.02  (0.0°, 90.0°)"},
                {"point 1 0 0 1 -1 0 | arc3p 1 0 0 1 -1 0", "ArcFigure x2 + y2 = 1.02  (0.0°, 180.0°)"},
                {"point 0 0 1 0 0 1 | sector3p1c 0 0 1 0 0 1", "Sector x2 + y2 = 1.02  (0.0°, 90.0°)"},
                {"point 1 0 0 1 -1 0 | sector3p 1 0 0 1 -1 0", "Sector x2 + y2 = 1.02  (0.0°, 180.0°)"},
        };
        for (String[] c : cases) {
            // Clearing first keeps each case from seeing the previous one's objects.
            tool("clear");
            int split = c[0].lastIndexOf('|');
            // With no "|", lastIndexOf gives -1. Setup is then skipped, and substring(split + 1)
            // is the whole script.
            if (split > 0) draw(c[0].substring(0, split));
            List<GeometryObject> old = new ArrayList<>(view.objects);
            Bitmap before = shot();
            draw(c[0].substring(split + 1));
            List<GeometryObject> made = new ArrayList<>(view.objects);
            // Leaves only the objects added by the last step.
            made.removeAll(old);
            assertFalse(c[0], made.isEmpty());
            // Prefers a CompoundGeo among the new objects, because the last step may also add
            // points. Otherwise it takes the first new object.
            GeometryObject figure = made.stream().filter(o -> o instanceof CompoundGeo).findFirst().orElse(made.get(0));
            assertEquals(c[0], c[1], describe(figure));
            // The scene must look different after the step.
            assertFalse(c[0], before.sameAs(shot()));
        }
    }

    @Test
    public void theTenMeasurementsShowTheirValues() {
        // Builds the points, a triangle, a ray, a segment and a circle, then uses each of the ten
        // measure tools once.
        draw("point -1 -1 1 -1 -1 1 1 1 1.5 1 | polygon -1 -1 1 -1 -1 1 -1 -1 | ray -1 -1 1 -1 | segline 1 -1 -1 1"
                + " | circle2p 1 1 1.5 1 | msecoord -1 -1 | mseequ 0 -1 | msel -1 -1 1 -1 | msedist -1 1 0 -1"
                + " | mseangle 1 -1 -1 -1 -1 1 | mseslope 0 0 | mseperimeter -1 0 | msearea -1 0 | mseradius 1 1.5 | msearcl 1 1.5");
        List<String> shown = new ArrayList<>();
        for (MeasureElement m : view.measures) {
            TextCanvas canvas = new TextCanvas();
            m.draw(view.objects, canvas);
            shown.add(canvas.text.toString());
        }
        // The texts are listed in the order of view.measures, which is the order the tools were
        // used.
        assertEquals(List.of("A:(-1.0,-1.0)", "／AB: y=-1.0   x>=-1.0", "AB = 2.0", "d(C, AB) = 2.0", "∠BAC = 90.0°",
                "KBC = -1.0", "CΔABC = 6.8", "SΔABC = 2.0", "R⊙DE = 0.5", "L⊙DE = 3.1"), shown);
    }

    @Test
    public void selectDragsWithDependentsPansDeletesAndClears() {
        // A segment A B, a point C split onto it, a length measure on AB, a polyline D E, and then
        // the select tool.
        draw("segline -1 -1 1 -1 | split 0 -1 | msel -1 -1 1 -1 | openpolygon 0 1 1 1 1 1 | select");
        PointGeo a = point("A"), b = point("B"), p = point("C");
        // Dragging B from (1,-1) to (1,1) makes AB run from (-1,-1) to (1,1). C, which sat
        // halfway, moves from (0,-1) to (0,0).
        drag(1, -1, 1, 0, 1, 1);
        assertEquals("(1.0,1.0)(0.0,0.0)", at(b.position) + at(p.position));
        drag(0, 0, 0.5, 0.5, 0.5, 1);
        // C is dragged toward (0.5,1) but stays on the line y = x. It lands near (0.75,0.75),
        // which %.1f prints as 0.8.
        assertEquals("(0.8,0.8)", at(p.position));
        // a polyline of one segment is dragged by the segment
        drag(0.5, 1, 0.5, 1.5);
        assertEquals("(0.0,1.5)(1.0,1.5)", at(point("D").position) + at(point("E").position));

        tool("pan");
        float x = GeometryUtil.toScreen(a.position).x;
        drag(0, 0, 1, 0);
        // Dragging by one model unit moves A by 80 screen pixels, and the visible range then
        // starts at x = -3.
        assertEquals(x + 80, GeometryUtil.toScreen(a.position).x, 0.01);
        assertEquals(-3.0, GeometryUtil.getXMin(), 0.01);

        draw("delete -1 -1");
        // Deleting A removes what depends on it: the segment, C and the length measure. B, D and E
        // stay, plus one other object, for four in all.
        assertEquals(List.of(b, point("D"), point("E")), view.objects.subList(0, 3));
        assertEquals(4, view.objects.size());
        assertTrue(view.measures.isEmpty());
        tool("clear");
        assertTrue(view.objects.isEmpty());
    }

    @Test
    public void leavingSavesTheDrawingAndComingBackLoadsIt() throws Exception {
        draw("point -1 -1 1 -1 0 1 | segline -1 -1 1 -1 | split 0.5 -1 | mvline -0.5 -1 | polygon -1 -1 1 -1 0 1 -1 -1"
                + " | regularp -1 1 -0.5 1 =5 | circle3p -1 -1 1 -1 0 1 | arc2p -1 -1 0 1 | msearea 0.5 0 | mseradius 1 0.3"
                + " | mseangle 1 -1 -1 -1 0 1 | msecoord 0.5 -1");
        Bitmap drawn = shot();
        // Pausing writes the drawing to mathGeo.gfs in the files folder.
        controller.pause();
        File file = new File(activity.getFilesDir(), "mathGeo.gfs");
        String saved = new String(Files.readAllBytes(file.toPath()));
        assertTrue(saved.contains("<RegularPolygon Type=\"0\"") && saved.contains("<Measure Type=\"4\""));

        // A new activity loads that file. Its shot must match the old one exactly, and saving
        // again must give the same bytes.
        view = Robolectric.buildActivity(SketchPadActivity.class).setup().get().sketchPadView;
        assertTrue(drawn.sameAs(shot()));
        view.saveGeometry();
        assertEquals(saved, new String(Files.readAllBytes(file.toPath())));
        assertEquals(4, view.measures.size());
    }

    @Test
    public void shareSendsTheImageOfTheDrawingOrTheLink() throws Exception {
        draw("segline -1 0 1 0");
        activity.findViewById(R.id.iv_sketchpad_share).performClick();
        // Share entry 0 writes share.png and starts a chooser. The PNG must match a fresh shot
        // pixel for pixel.
        activity.shareMenu.container.getChildAt(0).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        byte[] png = Files.readAllBytes(new File(activity.getFilesDir(), "share.png").toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(image.sameAs(shot()));

        activity.findViewById(R.id.iv_sketchpad_share).performClick();
        // Share entry 1 sends a link text that starts with the app name, and sharing leaves the
        // chosen tool as it was.
        activity.shareMenu.container.getChildAt(1).performClick();
        Intent link = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.app_name)));
        assertEquals(DrawType.SegLine, view.drawType);
    }
}
