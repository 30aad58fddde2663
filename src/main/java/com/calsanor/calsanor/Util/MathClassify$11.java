package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Complex number markers. "(mfs.I)" is matched together with its parentheses.
 */
class MathClassify$11 extends HashMap<String, Integer> {
    public MathClassify$11(){
        Integer on=1;
        this.put("(mfs.I)" ,on);
        this.put("mfs.re(" ,on);
        this.put("mfs.im(" ,on);
        this.put("mfs.Abs(" ,on);
        this.put("mfs.conjugate(" ,on);
    }
}
