package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Hyperbolic and inverse hyperbolic call prefixes. The keys include "(" so a plain match does not
 * hit longer names.
 */
class MathClassify$10 extends HashMap<String, Integer> {
    public MathClassify$10(){
        Integer on=1;
        this.put("mfs.sinh(" ,on);
        this.put("mfs.cosh(" ,on);
        this.put("mfs.tanh(" ,on);
        this.put("mfs.coth(" ,on);
        this.put("mfs.sech(" ,on);
        this.put("mfs.csch(" ,on);
        this.put("mfs.asinh(" ,on);
        this.put("mfs.acosh(" ,on);
        this.put("mfs.atanh(" ,on);
        this.put("mfs.acoth(" ,on);
        this.put("mfs.asech(" ,on);
        this.put("mfs.acsch(" ,on);
    }
}
