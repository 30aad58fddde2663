package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Calculus call markers. ").series(" is a method call on an expression, unlike the others.
 */
class MathClassify$5 extends HashMap<String, Integer> {
    public MathClassify$5(){
        Integer on=1;
        this.put(").series(" ,on);
        this.put("mfs.gamma(" ,on);
        this.put("mfs.zeta(" ,on);
        this.put("mfs.limit(" , on);
        this.put("mfs.integrate(" , on);
        this.put("mfs.diff(", on);
    }
}
