/*
 * Inflates activity_main_calc and looks up each named view by id once in the constructor, keeping
 * the views in final fields so callers reach them without repeated findViewById calls. The binding
 * does not attach the root to a parent: the caller passes getRoot() to setContentView or adds it
 * to a container. A field is null when the layout has no view with that id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsanor.calsanor.R;

/**
 * View binding for layout activity_main_calc: each field is the view whose id has its name.
 */
public class ActivityMainCalcBinding {
    /**
     * The inflated tree; each field below is a descendant of it, found once during construction.
     */
    private final View root;
    public final LinearLayout contentLyt;
    public final LinearLayout editorLyt;
    public final LinearLayout manualLyt;
    public final LinearLayout editorBarLyt;
    public final LinearLayout bottomKeyboardLyt;
    public final LinearLayout topRow;
    public final LinearLayout sciRow;
    public final LinearLayout proRow;
    public final LinearLayout keyboardContainer;
    public final LinearLayout proKeyboardLyt;
    public final LinearLayout letterTab;
    public final LinearLayout defaultTab;
    public final LinearLayout constTab;
    public final LinearLayout statsTab;
    public final LinearLayout intTab;
    public final LinearLayout matrixTab;
    public final LinearLayout moreTab;
    public final LinearLayout formulaTab0;
    public final LinearLayout formulaTab1;
    public final LinearLayout formulaTab2;
    public final LinearLayout formulaTab3;
    public final LinearLayout formulaTab4;
    public final LinearLayout formulaTab5;
    public final LinearLayout modularBarLyt;
    public final LinearLayout modularContainer;
    /**
     * These last fields are typed as concrete widgets, so the view with that id in the layout must
     * be that class or a subclass, or the assignment throws ClassCastException when inflate runs.
     */
    public final TextView titleText;
    public final ImageButton logBtn;
    public final ImageButton extraBtn;
    public final ImageButton expandArrow;
    public final WebView webView;
    public final EditText inputEdit;

    /**
     * Private, so a binding is only made from a freshly inflated tree through inflate. Each lookup
     * searches the whole tree from root, in field order.
     */
    private ActivityMainCalcBinding(View root) {
        this.root = root;
        contentLyt = root.findViewById(R.id.contentLyt);
        editorLyt = root.findViewById(R.id.editorLyt);
        manualLyt = root.findViewById(R.id.manualLyt);
        editorBarLyt = root.findViewById(R.id.editorBarLyt);
        bottomKeyboardLyt = root.findViewById(R.id.bottomKeyboardLyt);
        topRow = root.findViewById(R.id.topRow);
        sciRow = root.findViewById(R.id.sciRow);
        proRow = root.findViewById(R.id.proRow);
        keyboardContainer = root.findViewById(R.id.keyboardContainer);
        proKeyboardLyt = root.findViewById(R.id.proKeyboardLyt);
        letterTab = root.findViewById(R.id.letterTab);
        defaultTab = root.findViewById(R.id.defaultTab);
        constTab = root.findViewById(R.id.constTab);
        statsTab = root.findViewById(R.id.statsTab);
        intTab = root.findViewById(R.id.intTab);
        matrixTab = root.findViewById(R.id.matrixTab);
        moreTab = root.findViewById(R.id.moreTab);
        formulaTab0 = root.findViewById(R.id.formulaTab0);
        formulaTab1 = root.findViewById(R.id.formulaTab1);
        formulaTab2 = root.findViewById(R.id.formulaTab2);
        formulaTab3 = root.findViewById(R.id.formulaTab3);
        formulaTab4 = root.findViewById(R.id.formulaTab4);
        formulaTab5 = root.findViewById(R.id.formulaTab5);
        modularBarLyt = root.findViewById(R.id.modularBarLyt);
        modularContainer = root.findViewById(R.id.modularContainer);
        titleText = root.findViewById(R.id.titleText);
        logBtn = root.findViewById(R.id.logBtn);
        extraBtn = root.findViewById(R.id.extraBtn);
        expandArrow = root.findViewById(R.id.expandArrow);
        webView = root.findViewById(R.id.webView);
        inputEdit = root.findViewById(R.id.inputEdit);
    }

    public static ActivityMainCalcBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's layout_ attributes produce no LayoutParams, so whatever
        // attaches the root decides its size.
        return new ActivityMainCalcBinding(inflater.inflate(R.layout.activity_main_calc, null, false));
    }

    /**
     * Returns the same view on every call; this is the view to hand to setContentView.
     */
    public View getRoot() {
        return root;
    }
}
