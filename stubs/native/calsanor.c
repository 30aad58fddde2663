/*
 * Stand-in for the app's native library libcalsanor, which is not part of this project.
 * Each native of Util/NativeBridge returns a plain stand-in value: a URL on the stand-in server
 * (its address is read from the Java system property "calsanor.server"), a stand-in transport key,
 * a minimal page, or, for each script, a neutral call named after the native with as many %s as
 * its callers format in.
 */
#include <jni.h>
#include <stdio.h>

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static jstring url(JNIEnv *env, const char *path) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring base = (*env)->CallStaticObjectMethod(env, sys, get,
            str(env, "calsanor.server"), str(env, "http://127.0.0.1:8080"));
    const char *b = (*env)->GetStringUTFChars(env, base, NULL);
    char buf[512];
    snprintf(buf, sizeof buf, "%s%s", b, path);
    (*env)->ReleaseStringUTFChars(env, base, b);
    return str(env, buf);
}

#define NATIVE(name) JNIEXPORT jstring JNICALL Java_com_calsanor_calsanor_Util_NativeBridge_##name(JNIEnv *env, jclass cls)
#define URL(name, path) NATIVE(name) { return url(env, path); }
#define STR(name, value) NATIVE(name) { return str(env, value); }

/* URLs on the stand-in server */
URL(m, "/manual")
URL(i, "/privacy")
URL(w, "/agreement")
URL(l, "/calc")
URL(o, "/")
URL(t, "/api/sync")
URL(t1, "/pay/sign")
URL(u, "/pay/order")
URL(r, "/pay/query")
URL(s, "/login")
/* transport key and page */
STR(c, "stand-in-transport-key")
STR(k, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><div id=\"editor\"></div></body></html>")
STR(p, "text/html")
STR(q, "utf-8")
STR(l22, "l22")
/* scripts */
STR(l1, "l1(%s,%s,'%s','%s')")
STR(l2, "l2(%s)")
STR(l3, "l3('%s')")
STR(l4, "l4(%s)")
STR(l5, "l5()")
STR(l6, "l6(%s)")
STR(l8, "l8()")
STR(l18, "l18(%s)")
STR(l19, "l19()")
STR(l20, "l20('%s')")
STR(l21, "l21('%s')")
STR(l23, "l23(%s)")
STR(l24, "l24(%s,%s)")
STR(l25, "l25(%s)")
STR(l26, "l26(%s)")
STR(l27, "l27()")
STR(l28, "l28()")
