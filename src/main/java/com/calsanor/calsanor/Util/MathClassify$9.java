package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Circular trig call prefixes. The "(" keeps "mfs.sin(" from matching "mfs.sinh(" in
 * MathClassify$10.
 */
class MathClassify$9 extends HashMap<String, Integer> {
    public MathClassify$9(){
        Integer on=1;
        this.put("mfs.sin(" ,on);
        this.put("mfs.cos(" ,on);
        this.put("mfs.tan(" ,on);
        this.put("mfs.cot(" ,on);
        this.put("mfs.sec(" ,on);
        this.put("mfs.csc(" ,on);
        this.put("mfs.asin(" ,on);
        this.put("mfs.acos(" ,on);
        this.put("mfs.atan(" ,on);
        this.put("mfs.acot(" ,on);
        this.put("mfs.asec(" ,on);
        this.put("mfs.acsc(" ,on);
    }
}
