/*
 * Eight script level values: NONE, three fixed levels, four signed steps.
 */
package com.calsanor.calsanor.Attrs;

public enum ScriptLevel {
    NONE, ZERO, ONE, TWO, PLUS_ONE, PLUS_TWO, MINUS_ONE, MINUS_TWO
}
