package com.calsanor.calsanor.Attrs;

/**
 * Horizontal alignment, with UNKNOWN as the value for unrecognised input.
 */
public enum HAlign {
    LEFT, CENTER, RIGHT,UNKNOWN
}

/// values of groupalign and columnalign attribute of an mtable
