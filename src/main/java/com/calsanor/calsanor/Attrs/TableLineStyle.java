/*
 * Three table line styles: NONE, SOLID or DASHED, with no fallback.
 */
package com.calsanor.calsanor.Attrs;

public enum TableLineStyle {
    NONE, SOLID, DASHED
}
