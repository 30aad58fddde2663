/*
 * Five table cell selection kinds, from SelAll through BottomSelected.
 */
package com.calsanor.calsanor.MathTable;

public enum TableCellKind {
    SelAll, RowSelected, ColSelected, RowColSelected, BottomSelected
}
