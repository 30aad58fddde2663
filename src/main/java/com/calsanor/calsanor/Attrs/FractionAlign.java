/*
 * Three fraction alignments: LEFT, CENTER and RIGHT, with no unknown entry.
 */
package com.calsanor.calsanor.Attrs;

public enum FractionAlign {
    LEFT, CENTER, RIGHT
}
