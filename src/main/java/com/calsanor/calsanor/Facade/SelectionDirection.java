/*
 * Four selection directions: Right, Left, Up and Down, in that order.
 */
package com.calsanor.calsanor.Facade;

public enum SelectionDirection {
    Right, Left, Up, Down
}
