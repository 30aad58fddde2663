package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Polynomial operation prefixes. ").subs(" is a method call on an expression in parentheses, not a
 * function name.
 */
class MathClassify$12 extends HashMap<String, Integer> {
    public MathClassify$12(){
        Integer on=1;
        this.put("mfs.collect(" ,on);
        this.put("mfs.lcm(" ,on);
        this.put("mfs.gcd(" ,on);
        this.put("mfs.factor(" ,on);
        this.put("mfs.expand(" ,on);
        this.put("mfs.ratsimp(" ,on);
        this.put("mfs.simplify(" ,on);
        this.put(").subs(" ,on);
    }
}
