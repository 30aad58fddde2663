/*
 * Seven spacing widths, declared in order from VeryVeryThin up to VeryVeryThick.
 */
package com.calsanor.calsanor.Rendering;

public enum NodeSpace {
    VeryVeryThin, VeryThin, Thin, Medium, Thick, VeryThick, VeryVeryThick
}
