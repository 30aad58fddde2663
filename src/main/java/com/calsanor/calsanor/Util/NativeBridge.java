package com.calsanor.calsanor.Util;

/**
 * Loading the library in the static block makes it happen before any native method here is called.
 * If "calsanor" cannot be found, class initialisation fails.
 */
public abstract class NativeBridge{
    static {
        System.loadLibrary("calsanor");
    }
    /**
     * Each method returns a String from the native library. Renaming a method or its class breaks
     * the native link, which is resolved by name.
     */
    public static native String m();
    public static native String l();
    public static native String l1();
    public static native String l2();
    public static native String l3();
    public static native String l4();
    public static native String l5();
    public static native String l6();
    public static native String l8();
    public static native String i();
    public static native String c();
    public static native String l18();
    public static native String l19();
    public static native String l20();
    public static native String l21();
    public static native String l22();
    public static native String l23();
    public static native String l24();
    public static native String l25();
    public static native String l26();
    public static native String l27();
    public static native String l28();
    public static native String t();
    public static native String t1();
    public static native String u();
    public static native String w();
    public static native String r();
    public static native String s();
    public static native String q();
    public static native String p();
    public static native String o();
    public static native String k();
}
