package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Statistics markers from two namespaces, np and syms. The distribution keys include their opening
 * quoted argument. "syms.StudentT('StudentT" has no closing quote, so its text is shorter than the
 * other distribution keys.
 */
class MathClassify$4 extends HashMap<String, Integer> {
    public MathClassify$4(){
        Integer on=1;
        this.put("np.std(" ,on);
        this.put("np.max(" ,on);
        this.put("np.min(" ,on);
        this.put("np.sort(" , on);
        this.put("np.mean(" , on);
        this.put("syms.P(", on);
        this.put("syms.E(", on);
        this.put("syms.Die('Die'", on);
        this.put("mp.density(", on);
        this.put("syms.variance(", on);
        this.put("syms.std(", on);
        this.put("syms.Exponential('Exponential'", on);
        this.put("syms.StudentT('StudentT", on);
        this.put("syms.ChiSquared('ChiSquared'", on);
        this.put("syms.Poisson('Poisson'", on);
        this.put("syms.Binomial('Binomial'", on);
        this.put("syms.Uniform('Uniform'", on);
        this.put("syms.Normal('Normal'", on);
        this.put("syms.FDistribution('FDistribution'", on);
    }
}
