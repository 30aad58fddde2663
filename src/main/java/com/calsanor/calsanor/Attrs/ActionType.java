/*
 * Five action kinds, the last one being an Unknown fallback value.
 */
package com.calsanor.calsanor.Attrs;

public enum ActionType {
    StatusLine, ToolTip, Toggle, Highlight,Unknown
}
