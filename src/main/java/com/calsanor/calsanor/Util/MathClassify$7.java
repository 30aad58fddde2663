package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Matrix markers. All are method calls after ")" except mfs.Matrix( and ".det()". ").T" has no
 * parentheses, so it also matches longer text that starts with it.
 */
class MathClassify$7 extends HashMap<String, Integer> {
    public MathClassify$7(){
        Integer on=1;
        this.put("mfs.Matrix(" ,on);
        this.put(".det()" ,on);
        this.put(").dot(" ,on);
        this.put(").cross(" , on);
        this.put(").inv()" , on);
        this.put(").LUdecomposition()", on);
        this.put(").QRdecomposition()", on);
        this.put(").T", on);
        this.put(").adjugate(method='berkowitz')", on);
        this.put(").diagonalize()", on);
        this.put(").rank()", on);
        this.put(").eigenvals()", on);
        this.put(").eigenvects()", on);
    }
}
