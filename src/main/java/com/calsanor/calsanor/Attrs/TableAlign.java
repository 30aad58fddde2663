/*
 * Five table alignment values, from TOP and BOTTOM to BASELINE and AXIS.
 */
package com.calsanor.calsanor.Attrs;

public enum TableAlign {
    TOP, BOTTOM, CENTER, BASELINE, AXIS
}
