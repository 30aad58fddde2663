package com.calsanor.calsanor;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.calsanor.calsanor.Util.NativeBridge;
import com.calsanor.calsanor.wxapi.WXEntryActivity;
import com.calsanor.calsanor.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import event.MessageEvent;

import standin.StandInServer;

/**
 * The start command: runs the app in Robolectric, the host here.
 * mvn test -Dtest=Launch [-Dactivity=NAME] [-Duser=ID] [-Dextras=key=value,...] [-Ddata=URI] [-Dclick=viewId,...]
 * Starts the stand-in server, creates the Activity (Activity/NAME, default MainCalcActivity, with the
 * data URI if given) through its lifecycle as Android does, clicks the named views in order, saves a
 * screenshot of its window to target/NAME.png and prints the texts that show, then those of the
 * dialog or popup on top, the toasts, the screens it started and the last request each stand-in
 * server path got.
 * An extra value "@getX" is NativeBridge.getX(), "@string/x" the string resource x. With -Duser the
 * app starts signed in as a new stand-in account ID, as the account sync leaves it.
 * A WebView here runs no script, so the launcher plays a page whose functions return nothing: a page
 * loaded from data finishes loading, and each script run with a callback gets "null".
 * A click names a view by id, else by tag, else by its shown text, looked up in the dialog or popup
 * on top first, then the screen, then the placed widget; "\," is a comma within one click or step.
 * Steps the launcher plays may stand among the clicks:
 * "@open" opens the screen the current one started last (a screen that finishes returns to the one
 * below, with its result); "@grant" allows the permissions the screen asked for last; "@pick"
 * answers the gallery with a picture of "1+2"; "@wechat" is WXEntryActivity's success (a stand-in
 * WeChat user in App.openId, unionId, nickname and avatar, Msg_Wx_SignIn_Start and _Success);
 * "@wxauth" hands WXEntryActivity a WeChat sign-in answer (its web exchange runs, and fails here);
 * "@wxpay=ERRCODE" hands WXPayEntryActivity WeChat's payment answer (0 paid, -1 failed, -2 cancelled);
 * "@latex=TEX" has the page answer its next script with the editor's input TEX, as the LaTeX array
 * the calculation asks it for; "@tap=VIEW:x:y" touches the view (id name) at x, y px, and more
 * points make it a drag through them; "@restart" leaves the screen and starts it anew;
 * "@type=VIEW:TEXT" types TEXT into a field a character at a time; "@key=KEYCODE_X" presses a key,
 * "@back" the Back key, on the dialog or popup on top, else the screen; "@page=METHOD:ARG:..." is the
 * page calling its bridge (the object the WebView holds under its registered name) with string
 * arguments, the last of which keeps its colons; "@widget" places the home-screen widget, whose
 * texts and screenshot (target/CalcAppWidget.png) close the report.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Each WebView's load is finished once and each script callback answered once. Identity means
     * objects are told apart even if they compare equal.
     */
    private static final Set<Object> played = Collections.newSetFromMap(new IdentityHashMap<>());
    /** What the page answers its next script with, in place of null (step "@latex=TEX"). */
    private static String pageAnswer = null;
    /** The placed widget's id, 0 before "@widget". */
    private int widget = 0;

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
        if (!System.getProperty("data", "").isEmpty()) {
            intent.setData(Uri.parse(System.getProperty("data")));
        }
        String extras = System.getProperty("extras", "");
        // A bare Activity resolves "@string/" names before the target screen exists.
        Activity host = Robolectric.setupActivity(Activity.class);
        // Pairs without "=" are skipped. A value runs from the first "=", so it may hold more "=".
        // A comma cannot be escaped here.
        for (String pair : extras.split(",")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                if (value.startsWith("@string/")) {
                    // substring(8) drops "@string/". The named resource must exist.
                    value = host.getString(host.getResources().getIdentifier(value.substring(8), "string", host.getPackageName()));
                } else if (value.startsWith("@")) {
                    // "@getX" calls the static, no-argument NativeBridge.getX, which must return a
                    // String.
                    value = (String) NativeBridge.class.getMethod(value.substring(1)).invoke(null);
                }
                intent.putExtra(key, value);
            }
        }
        Class<? extends Activity> cls = Class.forName("com.calsanor.calsanor.Activity." + name).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the window visible, as a launch does.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        // Every action is followed by settle, then playPage, so replies land and the page answers
        // before the next click.
        settle();
        playPage(activity.getWindow().getDecorView());
        // Splits at commas not preceded by a backslash, then unescapes: "a\,b,c" gives "a,b" and
        // "c".
        for (String id : System.getProperty("click", "").split("(?<!\\\\),")) {
            id = id.replace("\\,", ",");
            if (id.startsWith("@")) {
                System.out.println("step " + id);
                controller = step(controller, id);
                activity = controller.get();
                settle();
                playPage(activity.getWindow().getDecorView());
            } else if (!id.isEmpty()) {
                View view = find(activity, id);
                System.out.println("click " + id + (view == null ? ": no such view" : ""));
                if (view != null) {
                    view.performClick();
                    settle();
                    playPage(activity.getWindow().getDecorView());
                }
            }
            // Finished screens are popped back to the screen below. A result is passed only when
            // the request had a code of 0 or more; a plain start carries a negative code.
            while (activity.isFinishing() && !below.isEmpty()) {
                Activity done = activity;
                controller = below.pop();
                activity = controller.get();
                // below and requests are pushed and popped together, one request for each paused
                // screen.
                ShadowActivity.IntentForResult request = requests.pop();
                if (request.requestCode >= 0) {
                    Shadows.shadowOf(activity).receiveResult(request.intent, Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
                }
                // "@open" paused this screen, so it is resumed before the next step.
                controller.resume();
                settle();
                playPage(activity.getWindow().getDecorView());
                System.out.println("back to " + activity.getClass().getSimpleName());
            }
        }
        // Replies the page asked for last come in.
        settle();
        View root = activity.getWindow().getDecorView();
        screenshot(root, activity.getClass().getSimpleName());
        printTexts(root);
        View top = topWindow(activity);
        if (top != null) {
            System.out.println("== on top");
            printTexts(top);
        }
        if (activity.isFinishing()) {
            System.out.println("finished, result code " + Shadows.shadowOf(activity).getResultCode());
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        printPage(root);
        for (String path : server.lastRequest.keySet()) {
            System.out.println("server got " + path + " " + server.lastRequest.get(path));
        }
        Intent next;
        // Drains every start still queued, so each prints once.
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + next.getComponent() + " " + next.getExtras());
        }
        if (widget != 0) {
            View view = Shadows.shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widget);
            // The widget has no host to lay it out. It gets the screen's width and the height its
            // content needs.
            view.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            screenshot(view, "CalcAppWidget");
            printTexts(view);
        }
    }

    /** Saves the view's picture to target/NAME.png and prints its heading. */
    private static void screenshot(View view, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero size, so an unlaid view still gives a 1×1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (screenshot " + png.getAbsolutePath() + ")");
    }

    /** The last dialog or popup window that the screen shows, or null. */
    private static View topWindow(Activity activity) {
        // Windows count when they belong to this screen by the decor's window token or the
        // window's own token. The last one added is taken as the one on top.
        View decor = activity.getWindow().getDecorView(), top = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            Object token = ((WindowManager.LayoutParams) window.getLayoutParams()).token;
            if (window != decor && window.getVisibility() == View.VISIBLE
                    && (token == decor.getWindowToken() || token == activity.getWindow().getAttributes().token)) {
                top = window;
            }
        }
        return top;
    }

    /** A view by id name, else by tag, else by its shown text: on top first, then the screen, then the widget. */
    private View find(Activity activity, String name) {
        // getIdentifier gives 0 for an unknown name, and then only tag and text are tried.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View widgetView = widget == 0 ? null : Shadows.shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widget);
        // Null roots are skipped: no dialog on top, or no widget placed yet.
        for (View root : new View[]{topWindow(activity), activity.getWindow().getDecorView(), widgetView}) {
            View view = root == null || id == 0 ? null : root.findViewById(id);
            view = view != null || root == null ? view : root.findViewWithTag(name);
            view = view != null || root == null ? view : withText(root, name);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The shown view with this text, or the clickable view holding it (a menu's row). */
    private static View withText(View view, String text) {
        // Only a shown TextView with exactly this text matches. It climbs to the nearest clickable
        // ancestor, so a menu row's label clicks the row.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();

    private ActivityController<? extends Activity> step(ActivityController<? extends Activity> controller, String step) throws Exception {
        Activity activity = controller.get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        if (step.equals("@open")) {
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            // Starts without a component, such as implicit intents, cannot be built as a screen
            // class and are passed over.
            while (next != null && next.intent.getComponent() == null) {
                next = shadow.getNextStartedActivityForResult();
            }
            if (next != null) {
                // pause() returns the same controller, kept so the screen can be resumed when the
                // new one finishes.
                below.push(controller.pause());
                requests.push(next);
                return Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup();
            }
        } else if (step.equals("@grant") && shadow.getLastRequestedPermission() != null) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int[] is all zeros, which is PackageManager.PERMISSION_GRANTED for every
            // permission. The result goes through the platform's own permission-result path.
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length]);
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        } else if (step.equals("@pick")) {
            ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
            // Starts other than ACTION_PICK are passed over. The picture is written even when no
            // pick is waiting.
            while (pick != null && !Intent.ACTION_PICK.equals(pick.intent.getAction())) {
                pick = shadow.getNextStartedActivityForResult();
            }
            Bitmap picture = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setTextSize(120);
            new Canvas(picture).drawText("1+2", 180, 200, paint);
            File file = new File(activity.getCacheDir(), "picked.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (pick != null) {
                shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            }
        } else if (step.startsWith("@latex=")) {
            // Quoted twice: once as the array's element, then as the string the page returns.
            // "1+2" gives "[\"1+2\"]".
            pageAnswer = jsString("[" + jsString(step.substring(7)) + "]");
        } else if (step.startsWith("@type=")) {
            // Splits only at the first colon, so TEXT may hold colons.
            String[] p = step.substring(6).split(":", 2);
            TextView field = (TextView) find(activity, p[0]);
            field.requestFocus();
            // The looper is idled after every character, so work each keystroke posts runs before
            // the next one.
            for (char c : p[1].toCharArray()) {
                field.append(String.valueOf(c));
                ShadowLooper.idleMainLooper();
            }
        } else if (step.startsWith("@key=") || step.equals("@back")) {
            // The name must be a full KeyEvent name, such as "KEYCODE_ENTER".
            int code = step.equals("@back") ? KeyEvent.KEYCODE_BACK : KeyEvent.keyCodeFromString(step.substring(5));
            View window = topWindow(activity) != null ? topWindow(activity) : activity.getWindow().getDecorView();
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (step.startsWith("@page=")) {
            // Arguments are split into exactly as many parts as the method takes, so the last
            // keeps its colons. A method with parameters needs a ":" after its name.
            String[] p = step.substring(6).split(":", 2);
            // The bridges are read from the shadow's private field, by reflection.
            Map<String, Object> bridges = ReflectionHelpers.getField(Shadows.shadowOf(webView(activity.getWindow().getDecorView())), "javascriptInterfaces");
            for (Object bridge : bridges.values()) {
                for (Method method : bridge.getClass().getMethods()) {
                    // Every public method of that name is called on every bridge, overloads
                    // included.
                    if (method.getName().equals(p[0])) {
                        method.invoke(bridge, (Object[]) (method.getParameterCount() == 0 ? new String[0] : p[1].split(":", method.getParameterCount())));
                    }
                }
            }
        } else if (step.equals("@widget")) {
            // The widget id is kept for find and for the closing report.
            widget = Shadows.shadowOf(AppWidgetManager.getInstance(activity)).createWidget(CalcAppWidget.class, R.layout.calc_app_widget);
        } else if (step.equals("@wechat")) {
            App.openId = "stand-in-openid";
            App.unionId = "stand-in-unionid";
            App.nickname = "WeChat user";
            App.avatar = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            // Start is posted before Success.
            EventBus.getDefault().post(new MessageEvent("Msg_Wx_SignIn_Start"));
            EventBus.getDefault().post(new MessageEvent("Msg_Wx_SignIn_Success"));
        } else if (step.startsWith("@tap=")) {
            // The first x, y pair is the press and later pairs are moves. The release is at the
            // last pair, so a single pair is a tap. Coordinates are in the view's own frame.
            String[] p = step.substring(5).split(":");
            // Only the screen is searched, not a dialog on top.
            View view = activity.findViewById(activity.getResources().getIdentifier(p[0], "id", activity.getPackageName()));
            long t = android.os.SystemClock.uptimeMillis();
            for (int i = 1; i + 1 < p.length; i += 2) {
                int action = i == 1 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
                view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, Float.parseFloat(p[i]), Float.parseFloat(p[i + 1]), 0));
            }
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP,
                    Float.parseFloat(p[p.length - 2]), Float.parseFloat(p[p.length - 1]), 0));
        } else if (step.equals("@restart")) {
            // The old screen is torn down fully. The new one gets the same intent but no saved
            // state.
            controller.pause().stop().destroy();
            return Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup();
        } else if (step.equals("@wxauth")) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = "stand-in-code";
            Robolectric.setupActivity(WXEntryActivity.class).onResp(resp);
            // Two settles, about 4 s, give the web exchange and what it posts time to finish.
            settle();
            settle();
        } else if (step.startsWith("@wxpay=")) {
            PayResp resp = new PayResp();
            resp.errCode = Integer.parseInt(step.substring(7));
            Robolectric.setupActivity(WXPayEntryActivity.class).onResp(resp);
            settle();
            settle();
        }
        // Steps that stay on the same screen return the controller unchanged.
        return controller;
    }

    /**
     * A fixed 20 × 100 ms ≈ 2 s. Background threads such as server replies get time to post, and
     * each round runs what they posted.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void playPage(View view) throws InterruptedException {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            ShadowWebView shadow = Shadows.shadowOf(webView);
            // Only a page loaded from data gets its finish played, with that load's base URL.
            if (shadow.getLastLoadDataWithBaseURL() != null && shadow.getWebViewClient() != null && played.add(webView)) {
                shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadDataWithBaseURL().baseUrl);
            }
            ValueCallback<String> callback;
            // Only the last script's callback can be reached. A script run earlier in the same
            // round gets no answer. Answering can run more scripts, so the loop continues until
            // the last callback was already played.
            while ((callback = shadow.getLastEvaluatedJavascriptCallback()) != null && played.add(callback)) {
                callback.onReceiveValue(pageAnswer != null ? pageAnswer : "null");
                // The "@latex" answer is used for one script only.
                pageAnswer = null;
                settle();
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                playPage(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A JavaScript string as the page hands it back: quoted, with quotes and backslashes escaped. */
    private static String jsString(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void printPage(View view) {
        if (view instanceof WebView) {
            System.out.println("page ran last: " + Shadows.shadowOf((WebView) view).getLastEvaluatedJavascript());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printPage(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void printTexts(View view) {
        // A view that is GONE or INVISIBLE is skipped with all its children.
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
