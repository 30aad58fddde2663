package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Transform call prefixes. Some use the "mp." prefix and others use "mfs.", so they must match
 * exactly as written.
 */
class MathClassify$6 extends HashMap<String, Integer> {
    public MathClassify$6(){
        Integer on=1;
        this.put("mp.laplace_transform(" ,on);
        this.put("mfs.inverse_laplace_transform(" ,on);
        this.put("mp.mellin_transform(" ,on);
        this.put("mp.inverse_mellin_transform(" ,on);
        this.put("mfs.fourier_transform(" ,on);
        this.put("mfs.inverse_fourier_transform(" ,on);
    }
}
