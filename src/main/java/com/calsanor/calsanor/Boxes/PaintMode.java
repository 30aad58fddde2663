/*
 * Two paint modes, one for foreground and one for background.
 */
package com.calsanor.calsanor.Boxes;

public enum PaintMode {
    FOREGROUND, BACKGROUND
}
