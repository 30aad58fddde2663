/*
 * Three caret positions: None, Left or Right, with None listed first.
 */
package com.calsanor.calsanor.Nodes;

public enum CaretPosition {
    None, Left, Right
}
