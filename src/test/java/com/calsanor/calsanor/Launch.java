package com.calsanor.calsanor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.calsanor.calsanor.Util.NativeBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import standin.StandInServer;

/**
 * The start command: runs the app in Robolectric, the host here.
 * mvn test -Dtest=Launch [-Dactivity=NAME] [-Duser=ID] [-Dextras=key=value,...] [-Dclick=viewId,...]
 * Starts the stand-in server, creates the Activity (Activity/NAME, default MainCalcActivity) through
 * its lifecycle as Android does, clicks the named views in order, saves a screenshot of its window
 * to target/NAME.png and prints the texts that show, the toasts, the screens it started and the last
 * request each stand-in server path got.
 * An extra value "@getX" is NativeBridge.getX(), "@string/x" the string resource x. With -Duser the
 * app starts signed in as a new stand-in account ID, as the account sync leaves it.
 * A WebView here runs no script, so the launcher plays a page whose functions return nothing: a page
 * loaded from data finishes loading, and each script run with a callback gets "null".
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static final Set<Object> played = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void launch() throws Exception {
        StandInServer server = StandInServer.start();
        String user = System.getProperty("user", "");
        if (!user.isEmpty()) {
            server.addUser(user);
            App.saveUserInfo(RuntimeEnvironment.getApplication(), server.sync(new JSONObject().put("id", user)));
        }
        String name = System.getProperty("activity", "MainCalcActivity");
        Intent intent = new Intent();
        String extras = System.getProperty("extras", "");
        Activity host = Robolectric.setupActivity(Activity.class);
        for (String pair : extras.split(",")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                if (value.startsWith("@string/")) {
                    value = host.getString(host.getResources().getIdentifier(value.substring(8), "string", host.getPackageName()));
                } else if (value.startsWith("@")) {
                    value = (String) NativeBridge.class.getMethod(value.substring(1)).invoke(null);
                }
                intent.putExtra(key, value);
            }
        }
        Class<? extends Activity> cls = Class.forName("com.calsanor.calsanor.Activity." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        playPage(activity.getWindow().getDecorView());
        for (String id : System.getProperty("click", "").split(",")) {
            if (!id.isEmpty()) {
                View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
                System.out.println("click " + id + (view == null ? ": no such view" : ""));
                if (view != null) {
                    view.performClick();
                    settle();
                    playPage(activity.getWindow().getDecorView());
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (screenshot " + png.getAbsolutePath() + ")");
        printTexts(root);
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String path : server.lastRequest.keySet()) {
            System.out.println("server got " + path + " " + server.lastRequest.get(path));
        }
        Intent next;
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + next.getComponent() + " " + next.getExtras());
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void playPage(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            ShadowWebView shadow = Shadows.shadowOf(webView);
            if (shadow.getLastLoadDataWithBaseURL() != null && shadow.getWebViewClient() != null && played.add(webView)) {
                shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadDataWithBaseURL().baseUrl);
            }
            ValueCallback<String> callback;
            while ((callback = shadow.getLastEvaluatedJavascriptCallback()) != null && played.add(callback)) {
                callback.onReceiveValue("null");
                ShadowLooper.idleMainLooper();
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                playPage(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
