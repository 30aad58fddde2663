package com.calsanor.calsanor.Attrs;

/**
 * Vertical alignment of a table row, with UNKNOWN for unrecognised input.
 */
public enum RowAlign {
    /// row alignment of mtr and mlabeledtr in an mtable
    TOP, BOTTOM, CENTER, BASELINE, AXIS,UNKNOWN
}
