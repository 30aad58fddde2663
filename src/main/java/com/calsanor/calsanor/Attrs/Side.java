/*
 * Four side values: LEFT, RIGHT, and an overlapping form of each.
 */
package com.calsanor.calsanor.Attrs;

public enum Side {
    LEFT, RIGHT, LEFTOVERLAP, RIGHTOVERLAP
}
