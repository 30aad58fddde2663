package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * 2D plot names. Each is also a prefix of its 3D form in MathClassify$1, so matching by prefix
 * would also hit 3D plots.
 */
class MathClassify$2 extends HashMap<String, Integer> {
    public MathClassify$2(){
        Integer on=1;
        this.put("plot" ,on);
        this.put("parametric_plot" ,on);
        this.put("implicit_plot" , on);
        this.put("polar_plot" , on);
        this.put("list_plot", on);
        this.put("bar_chart", on);
        this.put("scatter_plot", on);
        this.put("contour_plot", on);
        this.put("plot_vector_field", on);
        this.put("plot_slope_field", on);
    }
}
