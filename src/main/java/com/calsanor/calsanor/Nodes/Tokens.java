/*
 * Four token kinds: ID, GLYPH, TEXT and NUMBER, with no fallback.
 */
package com.calsanor.calsanor.Nodes;

public enum Tokens {
    ID, GLYPH, TEXT, NUMBER
}
