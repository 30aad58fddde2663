/*
 * Fixed string tables used as sets. Each nested class is a HashMap filled in its constructor, with
 * every key mapped to the same value 1, so only whether a key is present carries meaning. Three
 * tables list plot and graphics function names. The rest list code fragments grouped by topic:
 * mfs., mp., np. and syms. calls, and method calls chained after a closing parenthesis. Every new
 * instance rebuilds its map from scratch.
 */
package com.calsanor.calsanor.Util;

import java.util.HashMap;

/**
 * Sets of plot and graphics names and of markers in generated code, one nested class each.
 */
class MathClassify {
    static class Plot3dNames extends HashMap<String, Integer> {
        /**
         * Lists the 3D plot function names, keyed exactly, each ending in "3d".
         */
        public Plot3dNames(){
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

    /**
     * 2D plot names. Each is also a prefix of its 3D form in Plot3dNames, so matching by prefix
     * would also hit 3D plots.
     */
    static class Plot2dNames extends HashMap<String, Integer> {
        /**
         * Besides the 2D forms of the 3D names, this table lists bar_chart, scatter_plot and
         * plot_slope_field, which have no 3D entry.
         */
        public Plot2dNames(){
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

    static class GraphicsNames extends HashMap<String, Integer> {
        /**
         * Lists the names of single drawing elements, kept apart from the plot names.
         */
        public GraphicsNames(){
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

    static class StatisticsMarkers extends HashMap<String, Integer> {
        /**
         * Keeping the "(" stops "np.max(" from being a substring of "np.maximum(". Each
         * distribution marker also includes the start of its first argument, as in
         * "syms.Normal('Normal'", so it matches only a call whose first argument is that quoted
         * name.
         */
        public StatisticsMarkers(){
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

    static class CalculusMarkers extends HashMap<String, Integer> {
        /**
         * The leading ")" in ").series(" means it matches series called on a parenthesised
         * expression. The other entries are plain mfs. calls.
         */
        public CalculusMarkers(){
            Integer on=1;
            this.put(").series(" ,on);
            this.put("mfs.gamma(" ,on);
            this.put("mfs.zeta(" ,on);
            this.put("mfs.limit(" , on);
            this.put("mfs.integrate(" , on);
            this.put("mfs.diff(", on);
        }
    }

    static class TransformMarkers extends HashMap<String, Integer> {
        /**
         * Each forward marker carries its namespace, so "mfs.fourier_transform(" is not a
         * substring of "mfs.inverse_fourier_transform(" and the two directions stay distinct. The
         * forward Laplace and both Mellin markers use mp., while inverse Laplace uses mfs.
         */
        public TransformMarkers(){
            Integer on=1;
            this.put("mp.laplace_transform(" ,on);
            this.put("mfs.inverse_laplace_transform(" ,on);
            this.put("mp.mellin_transform(" ,on);
            this.put("mp.inverse_mellin_transform(" ,on);
            this.put("mfs.fourier_transform(" ,on);
            this.put("mfs.inverse_fourier_transform(" ,on);
        }
    }

    static class MatrixMarkers extends HashMap<String, Integer> {
        /**
         * Most entries start with ")." for methods chained on a parenthesised matrix. ".det()" has
         * no ")", so it matches det on any expression. ").T" has no "(" because transpose is an
         * attribute rather than a call.
         */
        public MatrixMarkers(){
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

    static class SetMarkers extends HashMap<String, Integer> {
        /**
         * The closing ")" in "(mfs.S.Naturals)" keeps it from being a substring of
         * "(mfs.S.Naturals0)", so the two sets are told apart.
         */
        public SetMarkers(){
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

    /**
     * Circular trig call prefixes. The "(" keeps "mfs.sin(" from matching "mfs.sinh(" in
     * HyperbolicMarkers.
     */
    static class TrigMarkers extends HashMap<String, Integer> {
        /**
         * "mfs.sin(" is not a substring of "mfs.asin(" because an "a" follows the dot in the
         * latter, so the inverse functions are distinct keys as well.
         */
        public TrigMarkers(){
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

    static class HyperbolicMarkers extends HashMap<String, Integer> {
        /**
         * Lists the same twelve names as TrigMarkers with an "h" added before the "(".
         */
        public HyperbolicMarkers(){
            Integer on=1;
            this.put("mfs.sinh(" ,on);
            this.put("mfs.cosh(" ,on);
            this.put("mfs.tanh(" ,on);
            this.put("mfs.coth(" ,on);
            this.put("mfs.sech(" ,on);
            this.put("mfs.csch(" ,on);
            this.put("mfs.asinh(" ,on);
            this.put("mfs.acosh(" ,on);
            this.put("mfs.atanh(" ,on);
            this.put("mfs.acoth(" ,on);
            this.put("mfs.asech(" ,on);
            this.put("mfs.acsch(" ,on);
        }
    }

    static class ComplexMarkers extends HashMap<String, Integer> {
        /**
         * Wrapping the imaginary unit as "(mfs.I)" keeps it from being found inside
         * "mfs.Interval(" from SetMarkers.
         */
        public ComplexMarkers(){
            Integer on=1;
            this.put("(mfs.I)" ,on);
            this.put("mfs.re(" ,on);
            this.put("mfs.im(" ,on);
            this.put("mfs.Abs(" ,on);
            this.put("mfs.conjugate(" ,on);
        }
    }

    static class PolynomialMarkers extends HashMap<String, Integer> {
        /**
         * Lists simplification, factoring and gcd/lcm calls, plus ").subs(" for a substitution
         * chained on a parenthesised expression.
         */
        public PolynomialMarkers(){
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
}
