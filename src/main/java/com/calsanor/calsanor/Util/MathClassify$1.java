package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Set of names, all mapped to 1, so only the presence of a key counts.
 */
class MathClassify$1 extends HashMap<String, Integer> {
    public MathClassify$1(){
        Integer on=1;
        this.put("plot3d" ,on);
        this.put("parametric_plot3d" ,on);
        this.put("implicit_plot3d" ,on);
        this.put("spherical_plot3d" ,on);
        this.put("cylindrical_plot3d" ,on);
        this.put("list_plot3d", on);
        this.put("plot_vector_field3d", on);
    }
}
