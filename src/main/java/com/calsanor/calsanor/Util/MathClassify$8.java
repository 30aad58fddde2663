package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Set construction and set operation markers. Named sets are keyed together with their surrounding
 * parentheses.
 */
class MathClassify$8 extends HashMap<String, Integer> {
    public MathClassify$8(){
        Integer on=1;
        this.put("mfs.FiniteSet(" ,on);
        this.put("mfs.Interval(" ,on);
        this.put("(mfs.S.EmptySet)" ,on);
        this.put("(mfs.S.Naturals)" , on);
        this.put("(mfs.S.Naturals0)" , on);
        this.put("(mfs.S.Integers)", on);
        this.put("(mfs.S.Reals)", on);
        this.put(").contains(", on);
        this.put(").is_subset(", on);
        this.put(").is_proper_superset(", on);
        this.put(").intersect(", on);
        this.put(").union(", on);
         this.put(").complement(", on);
    }
}
