/*
 * Runs a geometry sketch pad: a drawing surface plus seven toolbar buttons, each standing for a
 * group of tools. A tap on a button reapplies the tool whose icon id is stored in that button's
 * tag. A long press opens the shared popup menu with that group's icons and labels. Icon ids come
 * back through onShareItemClick, which finds the owning group and passes both to updateToolbar;
 * updateToolbar highlights the button and sets the surface's DrawType. The shareInProgress flag
 * tells a share-window choice apart from a tool choice, since both arrive through that same
 * method.
 */
package com.calsanor.calsanor.Activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calsanor.calsanor.R;
import com.calsanor.calsanor.SketchPad.Model.DrawType;
import com.calsanor.calsanor.SketchPad.View.SketchPadSurfaceView;

import geometry.ToolMenu;

/**
 * 画板
 */
public class SketchPadActivity extends BaseActivity {

    //图形绘制
    public SketchPadSurfaceView sketchPadView;
    /**
     * One popup is reused by every group; each long press reloads it with that group's items
     * before showing it.
     */
    public ToolMenu popupMenu;

    /**
     * Each button's tag holds the icon id it currently shows, which is also the tool a plain tap
     * reapplies.
     */
    public ImageView selectView, pointView, lineView, vlineView, polygonView, circleView, mseView ;
    /**
     * Each label array is index-matched to the icon array of the same group and must keep the same
     * order and length, for example toolIcons[2] is icon_delete and toolLabels[2] is Delete, and
     * both arrays have four entries.
     */
    public String[] toolLabels, pointLabels, lineLabels, vlineLabels, polygonLabels, circleLabels, mseLabels;

    /**
     * Set when the share window opens, and cleared either by a choice in it or by its dismissal.
     * While set, the next onShareItemClick is handled as a share action and not as a tool choice.
     */
    public boolean shareInProgress = false;
    /**
     * The icon arrays double as the tool ids that updateToolbar and onShareItemClick match
     * against, so adding a tool means adding its icon here, its label in onCreate, a DrawType
     * branch in updateToolbar, and a group test in onShareItemClick.
     */
    public final int[] toolIcons = {R.mipmap.icon_select, R.mipmap.icon_pan,  R.mipmap.icon_delete, R.mipmap.icon_clear};
    public final int[] pointIcons = {R.mipmap.icon_point, R.mipmap.icon_midpoint, R.mipmap.icon_split};
    public final int[] lineIcons = {R.mipmap.icon_segline, R.mipmap.icon_assignline, R.mipmap.icon_line, R.mipmap.icon_ray, R.mipmap.icon_vectorline, R.mipmap.icon_openpolygon };
    public final int[] vlineIcons = {R.mipmap.icon_vline, R.mipmap.icon_mvline, R.mipmap.icon_pline, R.mipmap.icon_evector, R.mipmap.icon_angleb, R.mipmap.icon_tangentl, R.mipmap.icon_polarl};
    public final int[] polygonIcons = {R.mipmap.icon_polygon, R.mipmap.icon_regularp};
    public final int[] circleIcons = {R.mipmap.icon_circle2p, R.mipmap.icon_circle3p, R.mipmap.icon_compasses, R.mipmap.icon_arc2p, R.mipmap.icon_arc3p1c, R.mipmap.icon_arc3p, R.mipmap.icon_sector3p1c, R.mipmap.icon_sector3p};
    public final int[] mseIcons = {R.mipmap.icon_msecoord, R.mipmap.icon_mseequ, R.mipmap.icon_msel, R.mipmap.icon_msedist, R.mipmap.icon_mseangle, R.mipmap.icon_mseslope, R.mipmap.icon_mseperimeter, R.mipmap.icon_msearea, R.mipmap.icon_mseradius, R.mipmap.icon_msearcl};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sketchpad);

        // Views are looked up once here, so every other method assumes onCreate has already run
        // and that these fields are non-null.
        sketchPadView = findViewById(R.id.sketchpad_view);
        selectView = findViewById(R.id.iv_sketch_select);
        pointView = findViewById(R.id.iv_sketch_point);
        lineView = findViewById(R.id.iv_sketch_line);
        vlineView = findViewById(R.id.iv_sketch_vline);
        polygonView = findViewById(R.id.iv_sketch_polygon);
        circleView = findViewById(R.id.iv_sketch_circle);
        mseView = findViewById(R.id.iv_sketch_msecoord);

        // Labels are built here, not in field initialisers, because getString needs the activity's
        // resources, which are not ready at construction.
        popupMenu = new ToolMenu(this);
        toolLabels  = new String[] { getString(R.string.Select), getString(R.string.Pan), getString(R.string.Delete), getString(R.string.Clear)};
        pointLabels  = new String[] { getString(R.string.Point), getString(R.string.MidPoint), getString(R.string.Split)};
        lineLabels  = new String[] { getString(R.string.Segment), getString(R.string.Fixed_length_line), getString(R.string.Line), getString(R.string.Ray), getString(R.string.Vector), getString(R.string.Polyline)};
        vlineLabels = new String[] { getString(R.string.Perpendicular_line), getString(R.string.Perpendicular_bisector), getString(R.string.Parallel_line), getString(R.string.Equal_vector), getString(R.string.Angle_bisector), getString(R.string.Tangent_line), getString(R.string.Polar_line)};
        polygonLabels  = new String[] { getString(R.string.Polygon), getString(R.string.Regular_polygon)};
        circleLabels  = new String[] { getString(R.string.Circle_with_2_points), getString(R.string.Circle_with_3_points), getString(R.string.Compasses), getString(R.string.Semicircle_arc), getString(R.string.Circular_arc), getString(R.string.Circum_circular_arc), getString(R.string.Circular_sector), getString(R.string.Circum_circular_sector)};
        mseLabels  = new String[] { getString(R.string.Coordinate), getString(R.string.Equation), getString(R.string.Length), getString(R.string.Distance), getString(R.string.Angle), getString(R.string.Slope), getString(R.string.Perimeter), getString(R.string.Area), getString(R.string.Radius), getString(R.string.Arc_Length)};

        // Each button starts on the first icon of its group, so a tap before any popup choice
        // selects the group's first tool.
        selectView.setTag(R.mipmap.icon_select);
        pointView.setTag(R.mipmap.icon_point);
        lineView.setTag(R.mipmap.icon_segline);
        vlineView.setTag(R.mipmap.icon_vline);
        polygonView.setTag(R.mipmap.icon_polygon);
        circleView.setTag(R.mipmap.icon_circle2p);
        mseView.setTag(R.mipmap.icon_msecoord);
        // Highlights the select button and puts the surface into Select mode, so the pad always
        // opens with a tool active.
        updateToolbar(0, R.mipmap.icon_select);

        // Gives the surface a reference back to this activity; this comes after updateToolbar, so
        // the surface already has a draw type when it receives it.
        sketchPadView.setActivity(this);

        //选择组
        selectView.setOnLongClickListener(v -> onToolGroupLongClick(v));

        //点组
        pointView.setOnLongClickListener(v -> onPointGroupLongClick(v));

        //直线组
        lineView.setOnLongClickListener(v -> onLineGroupLongClick(v));

        //垂线组
        vlineView.setOnLongClickListener(v -> onVLineGroupLongClick(v));

        //多边形组
        polygonView.setOnLongClickListener(v -> onPolygonGroupLongClick(v));

        //圆组
        circleView.setOnLongClickListener(v -> onCircleGroupLongClick(v));

        //测量组
        mseView.setOnLongClickListener(v -> onMseGroupLongClick(v));
    }

    /**
     * Only forwards to the superclass; no layout or tool state is rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The geometry is saved on every pause. Any exception from the save is dropped, so leaving
        // the screen never fails because of it.
        try {
            sketchPadView.saveGeometry();
        } catch ( Exception e) { }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves again when the system stores instance state. As in onPause, an error is dropped so
        // state saving completes.
        try {
            sketchPadView.saveGeometry();
        } catch ( Exception e) { }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restarts drawing after the system restores state; the Bundle itself is not read for
        // geometry here.
        sketchPadView.startRendering();
    }

    /**
     * 图形绘制点击事件
     */
    public void onSkectchClick( View view){
        // Dispatches by view id. The back button closes the activity; each group button reapplies
        // the icon id in its tag, with group indices 0 to 6 in toolbar order; the share button
        // opens the share window.
        if ( view.getId() == R.id.iv_sketch_back) {
            finish();//返回
        }
        else if ( view.getId() == R.id.iv_sketch_select){
            updateToolbar(0, (int) (view.getTag()));
        }
        else if ( view.getId() == R.id.iv_sketch_point){
            updateToolbar(1, (int) (view.getTag()));
        }
        else if ( view.getId() == R.id.iv_sketch_line){
            updateToolbar(2, (int) (view.getTag()));
        }
        else if ( view.getId() == R.id.iv_sketch_vline){
            updateToolbar(3, (int) (view.getTag()));
        }
        else if ( view.getId() == R.id.iv_sketch_polygon){
            updateToolbar(4, (int) (view.getTag()));
        }
        else if ( view.getId() == R.id.iv_sketch_circle){
            updateToolbar(5, (int) (view.getTag()));
        }
        else if ( view.getId() == R.id.iv_sketch_msecoord){
            updateToolbar(6, (int) (view.getTag()));
        }
        else if ( view.getId() == R.id.iv_sketchpad_share) {
            // The flag is raised before the window opens, so that a choice made in it is routed to
            // the superclass's share handling in onShareItemClick.
            shareInProgress = true;
            shareIndex = 1;
            showShareWindow(view);
            // A window closed with no choice clears the flag too.
            shareMenu.popup.setOnDismissListener(() -> shareInProgress = false);
        }
    }

    /**
     * Each long-press handler loads its group's icons and labels into the shared popup and anchors
     * it to the pressed button. It returns false, so Android treats the long click as not
     * consumed.
     */
    public final boolean onToolGroupLongClick(View selectView) {
        popupMenu.setItems(toolIcons, toolLabels, 0);
        popupMenu.showAt(selectView);
        return false;
    }

    public final boolean onPointGroupLongClick(View pointView) {
        popupMenu.setItems(pointIcons, pointLabels, 0);
        popupMenu.showAt(pointView);
        return false;
    }

    private boolean onLineGroupLongClick(View lineView) {
        popupMenu.setItems(lineIcons, lineLabels, 0);
        popupMenu.showAt(lineView);
        return false;
    }

    private boolean onVLineGroupLongClick(View view) {
        popupMenu.setItems(vlineIcons, vlineLabels, 0);
        popupMenu.showAt(view);
        return false;
    }

    public final boolean onPolygonGroupLongClick(View polygonView) {
        popupMenu.setItems(polygonIcons, polygonLabels, 0);
        popupMenu.showAt(polygonView);
        return false;
    }

    public final boolean onCircleGroupLongClick(View circleView) {
        popupMenu.setItems(circleIcons, circleLabels, 0);
        popupMenu.showAt(circleView);
        return false;
    }

    public final boolean onMseGroupLongClick(View mseView) {
        popupMenu.setItems(mseIcons, mseLabels, 0);
        popupMenu.showAt(mseView);
        return false;
    }

    /**
     * Draws a black background on all seven buttons first, then a blue one on the selected button
     * only, so exactly one group looks active for groupIndex 0 to 6. Any other index leaves every
     * button black and stores no icon. The draw type then depends on iconId alone: for example
     * updateToolbar(2, icon_ray) makes the line button show the ray icon, stores icon_ray in its
     * tag, turns it blue, and sets DrawType.RayLine.
     */
    public void updateToolbar( int groupIndex, int iconId){
        selectView.setBackgroundResource(R.drawable.shape_black_square_bg);
        pointView.setBackgroundResource(R.drawable.shape_black_square_bg);
        lineView.setBackgroundResource(R.drawable.shape_black_square_bg);
        vlineView.setBackgroundResource(R.drawable.shape_black_square_bg);
        polygonView.setBackgroundResource(R.drawable.shape_black_square_bg);
        circleView.setBackgroundResource(R.drawable.shape_black_square_bg);
        mseView.setBackgroundResource(R.drawable.shape_black_square_bg);

        if ( groupIndex == 0 ){
            selectView.setImageResource( iconId);
            selectView.setTag(iconId);
            selectView.setBackgroundResource(R.drawable.shape_blue_square_bg);
        }
        else if ( groupIndex == 1 ){
            pointView.setImageResource( iconId);
            pointView.setTag(iconId);
            pointView.setBackgroundResource(R.drawable.shape_blue_square_bg);
        }
        else if ( groupIndex == 2 ){
            lineView.setImageResource( iconId);
            lineView.setTag(iconId);
            lineView.setBackgroundResource(R.drawable.shape_blue_square_bg);
        }
        else if ( groupIndex == 3 ){
            vlineView.setImageResource( iconId);
            vlineView.setTag(iconId);
            vlineView.setBackgroundResource(R.drawable.shape_blue_square_bg);
        }
        else if ( groupIndex == 4 ){
            polygonView.setImageResource( iconId);
            polygonView.setTag(iconId);
            polygonView.setBackgroundResource(R.drawable.shape_blue_square_bg);
        }
        else if ( groupIndex == 5 ){
            circleView.setImageResource( iconId);
            circleView.setTag(iconId);
            circleView.setBackgroundResource(R.drawable.shape_blue_square_bg);
        }
        else if ( groupIndex == 6 ){
            mseView.setImageResource( iconId);
            mseView.setTag(iconId);
            mseView.setBackgroundResource(R.drawable.shape_blue_square_bg);
        }

        // Maps the icon id to a DrawType one to one. An id that matches no branch leaves the
        // surface's current draw type unchanged.
        if ( iconId ==  R.mipmap.icon_select ) {
                sketchPadView.setDrawType(DrawType.Select);
        }
        else if ( iconId ==  R.mipmap.icon_pan ) {
                sketchPadView.setDrawType(DrawType.Pan);
        }
        else if ( iconId ==  R.mipmap.icon_delete ) {
                sketchPadView.setDrawType(DrawType.Delete);
        }
        else if ( iconId ==  R.mipmap.icon_clear ) {
                sketchPadView.setDrawType(DrawType.Clear);
        }
        else if ( iconId ==  R.mipmap.icon_point ) {
                sketchPadView.setDrawType(DrawType.Point);
        }
        else if ( iconId ==  R.mipmap.icon_midpoint ) {
                sketchPadView.setDrawType(DrawType.MidPoint);
        }
        else if ( iconId ==  R.mipmap.icon_split ) {
                sketchPadView.setDrawType(DrawType.SplitPoint);
        }
        else if ( iconId ==  R.mipmap.icon_segline ) {
                sketchPadView.setDrawType(DrawType.SegLine);
        }
        else if ( iconId ==  R.mipmap.icon_assignline ) {
             sketchPadView.setDrawType(DrawType.AssignLengthLine);
        }
        else if ( iconId ==  R.mipmap.icon_line ) {
                sketchPadView.setDrawType(DrawType.Line);
        }
        else if ( iconId ==  R.mipmap.icon_ray ) {
                sketchPadView.setDrawType(DrawType.RayLine);
        }
        else if ( iconId ==  R.mipmap.icon_vectorline ) {
                sketchPadView.setDrawType(DrawType.VectorLine);
        }
        else if ( iconId ==  R.mipmap.icon_openpolygon ) {
                sketchPadView.setDrawType(DrawType.OpenPolygon);
        }
        else if ( iconId ==  R.mipmap.icon_vline ) {
                sketchPadView.setDrawType(DrawType.VLine);
        }
        else if ( iconId ==  R.mipmap.icon_mvline ) {
                sketchPadView.setDrawType(DrawType.MVLine);
        }
        else if ( iconId ==  R.mipmap.icon_pline ) {
                sketchPadView.setDrawType(DrawType.PLine);
        }
        else if ( iconId ==  R.mipmap.icon_evector ) {
                sketchPadView.setDrawType(DrawType.EVectorLine);
        }
        else if ( iconId ==  R.mipmap.icon_angleb ) {
                sketchPadView.setDrawType(DrawType.AngleBisectorLine);
        }
        else if ( iconId ==  R.mipmap.icon_tangentl ) {
                sketchPadView.setDrawType(DrawType.TangentLine);
        }
        else if ( iconId ==  R.mipmap.icon_polarl ) {
                sketchPadView.setDrawType(DrawType.PolarLine);
        }
        else if ( iconId ==  R.mipmap.icon_polygon ) {
                sketchPadView.setDrawType(DrawType.Polygon);
        }
        else if ( iconId ==  R.mipmap.icon_regularp ) {
                sketchPadView.setDrawType(DrawType.RegularPolygon);
        }
        else if ( iconId ==  R.mipmap.icon_circle2p ) {
                sketchPadView.setDrawType(DrawType.Circle2P);
        }
        else if ( iconId ==  R.mipmap.icon_circle3p ) {
                sketchPadView.setDrawType(DrawType.Circle3P);
        }
        else if ( iconId ==  R.mipmap.icon_compasses ) {
                sketchPadView.setDrawType(DrawType.Compasses);
        }
        else if ( iconId ==  R.mipmap.icon_arc2p ) {
                sketchPadView.setDrawType(DrawType.Arc2P);
        }
        else if ( iconId ==  R.mipmap.icon_arc3p1c ) {
                sketchPadView.setDrawType(DrawType.Arc3P1C);
        }
        else if ( iconId ==  R.mipmap.icon_arc3p ) {
                sketchPadView.setDrawType(DrawType.Arc3P);
        }
        else if ( iconId ==  R.mipmap.icon_sector3p1c ) {
                sketchPadView.setDrawType(DrawType.Sector3P1C);
        }
        else if ( iconId ==  R.mipmap.icon_sector3p ) {
                sketchPadView.setDrawType(DrawType.Sector3P);
        }
        else if ( iconId ==  R.mipmap.icon_msecoord ) {
                sketchPadView.setDrawType(DrawType.MseCoordinate);
        }
        else if ( iconId ==  R.mipmap.icon_mseequ ) {
                sketchPadView.setDrawType(DrawType.MseEquation);
        }
        else if ( iconId ==  R.mipmap.icon_msel ) {
                sketchPadView.setDrawType(DrawType.MseLength);
        }
        else if ( iconId ==  R.mipmap.icon_msedist ) {
                sketchPadView.setDrawType(DrawType.MseDistance);
        }
        else if ( iconId ==  R.mipmap.icon_mseangle ) {
                sketchPadView.setDrawType(DrawType.MseAngle);
        }
        else if ( iconId ==  R.mipmap.icon_mseslope ) {
                sketchPadView.setDrawType(DrawType.MseSlope);
        }
        else if ( iconId ==  R.mipmap.icon_mseperimeter ) {
                sketchPadView.setDrawType(DrawType.MsePerimeter);
        }
        else if ( iconId ==  R.mipmap.icon_msearea ) {
                sketchPadView.setDrawType(DrawType.MseArea);
        }
        else if ( iconId ==  R.mipmap.icon_mseradius ) {
                sketchPadView.setDrawType(DrawType.MseRadius);
        }
        else if ( iconId ==  R.mipmap.icon_msearcl ) {
            sketchPadView.setDrawType(DrawType.MseArcLength);
        }
    }

    @Override
    public void onShareItemClick( int iconId){
        // A choice made in the share window goes to the superclass and clears the flag; returning
        // early keeps it from being read as a tool id.
        if ( shareInProgress ){
            super.onShareItemClick(iconId);
            shareInProgress = false;
            return;
        }
        // Finds the group that owns the icon by testing the same ids as the icon arrays. For
        // example, icon_msearea falls in the measure list, so its group is 6. An id in no list
        // stays at group 0.
        int groupIndex = 0;
        if ( iconId ==  R.mipmap.icon_select || iconId ==  R.mipmap.icon_pan|| iconId ==  R.mipmap.icon_delete || iconId ==  R.mipmap.icon_clear )
            groupIndex = 0;
        else if ( iconId ==  R.mipmap.icon_point || iconId ==  R.mipmap.icon_midpoint ||iconId ==  R.mipmap.icon_split)
            groupIndex = 1;
        else if ( iconId ==  R.mipmap.icon_segline || iconId ==  R.mipmap.icon_assignline ||iconId ==  R.mipmap.icon_line || iconId ==  R.mipmap.icon_ray||
                 iconId ==  R.mipmap.icon_vectorline || iconId ==  R.mipmap.icon_openpolygon )
            groupIndex = 2;
        else if ( iconId ==  R.mipmap.icon_vline || iconId ==  R.mipmap.icon_mvline ||iconId ==  R.mipmap.icon_pline || iconId ==  R.mipmap.icon_evector ||
                iconId ==  R.mipmap.icon_angleb || iconId ==  R.mipmap.icon_tangentl || iconId ==  R.mipmap.icon_polarl )
            groupIndex = 3;
        else if ( iconId ==  R.mipmap.icon_polygon || iconId ==  R.mipmap.icon_regularp )
            groupIndex = 4;
        else if ( iconId ==  R.mipmap.icon_circle2p || iconId ==  R.mipmap.icon_circle3p || iconId ==  R.mipmap.icon_compasses || iconId ==  R.mipmap.icon_arc2p || iconId ==  R.mipmap.icon_arc3p1c
                || iconId ==  R.mipmap.icon_arc3p || iconId ==  R.mipmap.icon_sector3p1c || iconId ==  R.mipmap.icon_sector3p )
            groupIndex = 5;
        else if ( iconId ==  R.mipmap.icon_msecoord || iconId ==  R.mipmap.icon_mseequ || iconId ==  R.mipmap.icon_msel || iconId ==  R.mipmap.icon_msedist ||
                iconId ==  R.mipmap.icon_mseangle ||iconId ==  R.mipmap.icon_mseslope || iconId ==  R.mipmap.icon_mseperimeter || iconId ==  R.mipmap.icon_msearea ||
                iconId ==  R.mipmap.icon_mseradius|| iconId ==  R.mipmap.icon_msearcl )
            groupIndex = 6;
        updateToolbar( groupIndex, iconId);
        // Refreshes the popup after the toolbar and draw type have changed.
        popupMenu.refresh();
    }

    @Override
    public Bitmap getShareBitmap(){
        // Renders the scene into a fresh ARGB_8888 bitmap the size of the view, instead of copying
        // the screen. The view must already be laid out, because Bitmap.createBitmap throws
        // IllegalArgumentException when the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(sketchPadView.getWidth(), sketchPadView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(bitmap);
        sketchPadView.drawScene(can);
        return bitmap;
    }
}
