package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Names of graphics primitives; only the presence of a key counts.
 */
class MathClassify$3 extends HashMap<String, Integer> {
    public MathClassify$3(){
        Integer on=1;
        this.put("arrow" ,on);
        this.put("text" ,on);
        this.put("point" , on);
        this.put("line" , on);
        this.put("polygon", on);
        this.put("circle", on);
        this.put("ellipse", on);
        this.put("arc", on);
    }
}
