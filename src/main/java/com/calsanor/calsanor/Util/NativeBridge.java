/*
 * Gives the rest of the app a fixed set of strings that come from the native library. Each
 * short-named native method is wrapped by exactly one getter whose name says which string callers
 * want, and the getter passes the result back unchanged, so a null or unexpected native value
 * reaches callers as it is. The library loads once, during class initialisation, so the first call
 * to any getter is what triggers it.
 */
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
     * These methods have no Java body; the JVM binds each to code in the loaded library by class
     * and method name. If a method is renamed or the class is moved without matching changes on
     * the native side, calling it throws UnsatisfiedLinkError.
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

    /* Named getters: each returns one native. */
    public static String getManualUrl() {
        // Every getter calls its native method on each invocation and caches nothing, so repeated
        // calls cross JNI every time and return whatever the library gives at that moment.
        return m();
    }
    public static String getCalcUrl() {
        return l();
    }
    public static String getAppInfoScript() {
        return l1();
    }
    public static String getThemeScript() {
        return l2();
    }
    public static String getKeyScript() {
        return l3();
    }
    public static String getHistoryScript() {
        return l4();
    }
    public static String getSaveStateScript() {
        return l5();
    }
    public static String getResultScript() {
        return l6();
    }
    public static String getPreviewScript() {
        return l8();
    }
    public static String getPrivacyPolicyUrl() {
        return i();
    }
    public static String getCryptoKey() {
        return c();
    }
    public static String getCalcInfoScript() {
        return l18();
    }
    public static String getFallbackScript() {
        return l19();
    }
    public static String getInsertScript() {
        return l20();
    }
    public static String getInputScript() {
        return l21();
    }
    public static String getBridgeName() {
        return l22();
    }
    public static String getLatexArrayScript() {
        return l23();
    }
    public static String getPreviewImageScript() {
        return l24();
    }
    public static String getSettingsScript() {
        return l25();
    }
    public static String getExportPreviewScript() {
        return l26();
    }
    public static String getCalcScript() {
        return l27();
    }
    public static String getEvalScript() {
        return l28();
    }
    public static String getApiUrl() {
        return t();
    }
    public static String getSignUrl() {
        return t1();
    }
    public static String getOrderUrl() {
        return u();
    }
    public static String getServiceAgreementUrl() {
        return w();
    }
    public static String getQueryUrl() {
        return r();
    }
    public static String getLoginUrl() {
        return s();
    }
    /**
     * getMimeType maps to p and getEncoding maps to q, which is the reverse of their declaration
     * order, so keep this pairing intact when editing.
     */
    public static String getMimeType() {
        return p();
    }
    public static String getEncoding() {
        return q();
    }
    public static String getBaseUrl() {
        return o();
    }
    public static String getHtmlData() {
        return k();
    }
}
