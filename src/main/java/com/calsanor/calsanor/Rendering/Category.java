/*
 * Ten rendering categories, mostly letter styles plus OPERATOR, NUMBER and UNKNOWN.
 */
package com.calsanor.calsanor.Rendering;

public enum Category {
    SYMBOL, BOLD, UNKNOWN, SANSSERIF, FRACTUR, DOUBLESTRUCK, SCRIPT, MONOSPACE, OPERATOR, NUMBER
}
