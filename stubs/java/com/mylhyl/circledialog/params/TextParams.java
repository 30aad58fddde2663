package com.mylhyl.circledialog.params;

import android.view.Gravity;

/**
 * Stand-in for TextParams of mylhyl's CircleDialog library (com.mylhyl:circleDialog, which Maven
 * Central does not serve): the part this app sets, the gravity of a dialog's text.
 */
public class TextParams {
    public int gravity = Gravity.CENTER;
}
