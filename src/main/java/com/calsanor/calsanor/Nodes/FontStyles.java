/*
 * Four font style values: NONE, BOLD, ITALIC and UNDERLINE.
 */
package com.calsanor.calsanor.Nodes;

public enum FontStyles {
    NONE, BOLD, ITALIC, UNDERLINE
}
