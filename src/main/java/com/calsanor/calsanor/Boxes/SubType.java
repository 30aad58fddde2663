/*
 * Three script kinds, Sub, Sup and Subsup; unlike Heights, no Base.
 */
package com.calsanor.calsanor.Boxes;

public enum SubType {
    Sub, Sup, Subsup
}
