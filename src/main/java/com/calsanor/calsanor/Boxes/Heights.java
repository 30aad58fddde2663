/*
 * Four height kinds named Base, Sup, Sub and Subsup.
 */
package com.calsanor.calsanor.Boxes;

public enum Heights {
    Base, Sup, Sub, Subsup
}
