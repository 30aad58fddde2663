package com.calsanor.calsanor.Attrs;

/**
 * AUTOMATIC leaves display mode undecided, unlike the explicit True and False values.
 */
public enum DisplayStyle {
    AUTOMATIC, True, False
    /// automatic invocation of display mode if the attribute is not inherited
    /// from the enclosing math element.
}
