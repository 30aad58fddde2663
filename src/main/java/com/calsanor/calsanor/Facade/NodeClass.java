package com.calsanor.calsanor.Facade;

/**
 * Lowercase constants are used as written, so renaming them changes their name() strings.
 */
public enum NodeClass {
    unknown,
    mcell,
    no_class
}
//type of a MathNode for rendering by a StringBox
