package com.calsanor.lib.circledialog.params;

import android.view.Gravity;

/**
 * Stand-in for the circle-dialog library's text parameters: the part this app sets, the gravity of
 * a dialog's text.
 */
public class TextParams {
    public int gravity = Gravity.CENTER;
}
