/*
 * Robolectric tests for MainCalcActivity that play the page themselves, because the shadowed
 * WebView runs no script. start() builds the activity, reports the page as finished and has page()
 * answer each script the activity evaluates with "null". answer() hands one value to the newest
 * evaluateJavascript callback and idles the main looper, and last() returns the newest script, so
 * most assertions check the exact script the activity sent. setUp marks the policy as agreed and
 * the account as synced, so a test starts on the calculator unless it resets those values. Server
 * replies arrive on another thread, so tests that reach the server poll with waitFor.
 */
package com.calsanor.calsanor.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.CryptoUtil;
import com.calsanor.calsanor.Util.NativeBridge;
import com.calsanor.calsanor.Util.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import dialog.MessageDialog;
import event.MessageEvent;
import standin.StandInServer;

/**
 * The start screen as it starts. A WebView here runs no script, so the tests play the page: they
 * finish its load, answer the scripts run with a callback, and call the JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class MainCalcActivityTest {
    /**
     * End time for the vip_end, ocr_end and llm_out_end fields; tests that expect active
     * membership or quota put it in the user they sign in.
     */
    private static final String FUTURE = "2099-01-01 00:00:00";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds callbacks by identity rather than equals. The shadow keeps returning the last callback
     * after it has been answered, so page() checks this set to know when to stop.
     */
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * These three are replaced on every start, so the helpers always act on the newest activity
     * and its WebView shadow.
     */
    private ActivityController<MainCalcActivity> controller;
    private MainCalcActivity activity;
    private ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        // Runs for every test; the network-failure test also calls it again in its finally block.
        StandInServer.start();
        // With the flag set no policy dialog opens; the policy test clears it before starting.
        PreferenceUtil.putBoolean(app, "sp_agree_policy", true);
        // Makes the saved version code match the running build number.
        PreferenceUtil.putLong(app, "SP_version_code", AppUtil.getBuildNumber(app));
        // This process has synced the account already, unless a test starts over.
        App.loginTime = "synced";
        // Cleared so a test that waits on App.syncing sees only the sync its own start begins.
        App.syncing = false;
    }

    /**
     * setup() runs create, start and resume. The page never loads, so the test fires
     * onPageFinished with the base URL, and page() answers the scripts the activity runs next.
     */
    private MainCalcActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainCalcActivity.class, intent).setup();
        activity = controller.get();
        // Taken from the new activity's view; a shadow kept from an earlier start would point at a
        // destroyed WebView.
        web = shadowOf(activity.webView);
        web.getWebViewClient().onPageFinished(activity.webView, NativeBridge.getBaseUrl());
        page();
        return activity;
    }

    private MainCalcActivity start() {
        return start(new Intent());
    }

    /** The page answers each script still waiting for a value with "null". */
    private void page() {
        ValueCallback<String> callback;
        // Each answer may make the activity evaluate another script; on load l1 is followed by l19
        // and then l25. The loop ends once the newest callback has been answered already, or when
        // no script was ever evaluated.
        while ((callback = web.getLastEvaluatedJavascriptCallback()) != null && !answered.contains(callback)) {
            answer("null");
        }
    }

    /** The page answers the last script with value; returns that script. */
    private String answer(String value) {
        // Read before the callback runs, because the callback may evaluate the next script and
        // replace this one.
        String script = web.getLastEvaluatedJavascript();
        ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback();
        // Marked before it runs, so page() will not answer it again when it leads to no new
        // script.
        answered.add(callback);
        callback.onReceiveValue(value);
        // Runs whatever the callback posted to the main thread, such as the next script or a
        // toast.
        shadowOf(getMainLooper()).idle();
        return script;
    }

    /** A JS string as evaluateJavascript hands it back: quoted, with quotes and backslashes escaped. */
    private static String js(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. Example: a"b\c becomes "a\"b\\c" including the outer quotes.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String last() {
        // Idles first so scripts posted to the main thread have been evaluated before the newest
        // one is read.
        shadowOf(getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }

    /** Waits for the server's reply to reach the page in a script holding part. */
    private String waitFor(String part) throws InterruptedException {
        // Polls at most 200 times with 25 ms sleeps, about five seconds. Each last() call idles
        // the looper, so a reply posted from the network thread gets handled between checks.
        for (int i = 0; i < 200 && !last().contains(part); i++) {
            Thread.sleep(25);
        }
        // The newest script is the failure message, so a timeout shows what the page received
        // instead.
        assertTrue(last(), last().contains(part));
        return last();
    }

    private void click(View view) {
        view.performClick();
        // Idles after the click so handlers the click posts run before the test asserts anything.
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private View key(String tag) {
        // Keys are found by their tag anywhere in the window. The tag is also the text a key
        // sends; for example, key "7" produces l21('7').
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private Intent started() {
        // Takes the intent out of the shadow's queue, so each call returns the next started
        // activity, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertStarted(Class<?> cls) {
        Intent intent = started();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    private String toast() {
        shadowOf(getMainLooper()).idle();
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    private MessageDialog dialog() {
        shadowOf(getMainLooper()).idle();
        // Idles first so a dialog shown by a pending fragment transaction is added before the
        // lookup by the "MessageDialog" tag.
        return (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("MessageDialog");
    }

    /**
     * Depth-first and parent before children. Returns the first TextView whose whole text equals
     * the given text, or null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void press(MessageDialog dialog, int button) {
        // Finds the button by its label as the activity's resources give it, so it follows the
        // string resources in use.
        click(find(dialog.getDialog().getWindow().getDecorView(), activity.getString(button)));
    }

    /** Fills the keypad dialog the key opens and confirms it. */
    private void define(String keyTag, int edit1, String text1, int edit2, String text2) {
        click(key(keyTag));
        MessageDialog dialog = dialog();
        ((TextView) dialog.getDialog().findViewById(edit1)).setText(text1);
        // An edit2 of 0 means the dialog has one field, and text2 is ignored.
        if (edit2 != 0) {
            ((TextView) dialog.getDialog().findViewById(edit2)).setText(text2);
        }
        press(dialog, R.string.Confirm);
    }

    /** Signs in as a user the stand-in server knows. */
    private JSONObject signIn(String more) throws Exception {
        // org.json accepts the unquoted keys and single quotes. more is appended inside the
        // braces, so it must begin with a comma, for example ",ocr_consume:'5'".
        JSONObject user = new JSONObject("{id:'u1',unionid:'un1',openid:'op1',from:'wx',dev_tag:'d1'" + more + "}");
        App.saveUserInfo(app, user);
        // The server's users map gets a copy parsed from the text, so later puts on the server
        // entry do not change the saved local user.
        StandInServer.instance.users.put("u1", new JSONObject(user.toString()));
        return user;
    }

    private void mode(int mode) {
        // Tests read 0 back after picking Standard and 2 after editing a history entry.
        PreferenceUtil.putInt(app, "SP_Calc_Mode", mode);
    }

    private void pickMenu(int item) {
        click(R.id.settingsBt);
        // Opens the settings menu, then clicks the parent of the view that shows the label.
        click((View) find(activity.popupMenu.container, activity.getString(item)).getParent());
    }

    @Test
    public void firstStartAsksForThePolicyAgreementAndItsLinksOpenHelp() {
        // Cleared so this start shows the policy dialog.
        PreferenceUtil.putBoolean(app, "sp_agree_policy", false);
        start();
        MessageDialog dialog = dialog();
        assertNull(activity.getSupportActionBar());
        assertTrue(dialog.builder.text.toString().startsWith("Welcome to Calsanor. Before you use the app, please read the \u300a"));
        // The welcome text carries two clickable spans; the first opens HelpActivity with the
        // service agreement URL.
        ClickableSpan[] links = ((Spanned) dialog.builder.text).getSpans(0, dialog.builder.text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(activity.webView);
        Intent help = started();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(NativeBridge.getServiceAgreementUrl(), help.getStringExtra("url"));
        press(dialog, R.string.Agree_Continue);
        assertTrue(PreferenceUtil.getBoolean(app, "sp_agree_policy", false));
        assertFalse(App.needsPolicyAgreement(app));
        assertFalse(activity.isFinishing());

        // A second start with the flag cleared shows the dialog again; this time Disagree finishes
        // the activity.
        PreferenceUtil.putBoolean(app, "sp_agree_policy", false);
        start();
        press(dialog(), R.string.Disagree);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLoadsWithTheBridgeAppInfoAndTheSavedStateOfTheStoredMode() throws Exception {
        mode(1);
        // Built without start() so the load and each script of the start-up can be checked one at
        // a time.
        controller = Robolectric.buildActivity(MainCalcActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        assertEquals(NativeBridge.getHtmlData(), web.getLastLoadDataWithBaseURL().data);
        assertEquals(NativeBridge.getBaseUrl(), web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getJavascriptInterface(NativeBridge.getBridgeName()) instanceof MainCalcActivity.JsBridge);
        web.getWebViewClient().onPageFinished(activity.webView, "");
        // answer() returns the script it answered, so these three lines fix the order of the
        // start-up scripts for stored mode 1.
        assertTrue(answer("null").startsWith("l1(1,0,"));
        assertTrue(answer("null").startsWith("l19()"));
        assertEquals("l25({\"calcMode\":1,\"rad\":true,\"mode\":0})", answer("null"));
        assertEquals(View.VISIBLE, activity.contentLyt.getVisibility());
        assertEquals(View.VISIBLE, activity.bottomKeyboardLyt.getVisibility());
        assertNotNull(activity.keyboardContainer.findViewById(R.id.radLyt));

        // Save stores the editor state; the next start of that mode gives it back to the page.
        click(R.id.saveBt);
        // Save evaluates a script to read the editor. The JSON array given as its answer is what
        // gets stored, and then the SaveTip toast shows.
        answer(js("[\"1+2\"]"));
        assertEquals(activity.getString(R.string.SaveTip), toast());
        // The old activity is destroyed before the next one is built from the same stored mode.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainCalcActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        web.getWebViewClient().onPageFinished(activity.webView, "");
        // The first start-up script gets "null"; the second then hands the saved state back as
        // l18.
        answer("null");
        assertEquals("l18([\"1+2\"])", answer("null"));

        // A corrupt state file starts the page from its default state, and the start-up goes on.
        controller.pause().stop().destroy();
        // Overwrites the file the test treats as this mode's saved state with bytes that are not
        // valid.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "mfsCalcSci.xml"))) {
            out.write("corrupt".getBytes());
        }
        start();
        // start() answers every script with null, and the start-up still ends with the default
        // l25.
        assertEquals("l25({\"calcMode\":1,\"rad\":true,\"mode\":0})", last());
    }

    @Test
    public void aFailedLoadShowsTheRetryScreenWhoseButtonLoadsAgain() {
        // Built without start() so the error is reported before any page finish.
        controller = Robolectric.buildActivity(MainCalcActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        // Reports a failed GET for the base URL, with a null error, before the page finishes.
        web.getWebViewClient().onReceivedError(activity.webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(NativeBridge.getBaseUrl());
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        }, null);
        // A finish after that error shows the retry layout and hides the content.
        web.getWebViewClient().onPageFinished(activity.webView, "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryLyt).getVisibility());
        assertEquals(View.GONE, activity.contentLyt.getVisibility());
        click(R.id.reConnectBt);
        assertEquals(View.GONE, activity.findViewById(R.id.retryLyt).getVisibility());
        // After the reconnect click, a finish with no error shows the content again.
        web.getWebViewClient().onPageFinished(activity.webView, "");
        page();
        assertEquals(View.VISIBLE, activity.contentLyt.getVisibility());
    }

    @Test
    public void keysSendTheirTagsAndTabsInvAndTheAngleUnitSwapKeys() {
        start();
        click(key("7"));
        // Digit keys go through l21, template keys through l20 and commands such as Del through
        // l3, each with its tag quoted as it stands.
        assertEquals("l21('7')", last());
        click(key("\\\\frac{}{}"));
        assertEquals("l20('\\\\frac{}{}')", last());
        click(key("Del"));
        assertEquals("l3('Del')", last());

        // Inv swaps the tags of the function keys: sinLyt becomes sin^{-1}() and powLyt sends the
        // root template. A second Inv restores them.
        click(key("Inv"));
        assertEquals("sin^{-1}()", activity.findViewById(R.id.sinLyt).getTag());
        click(activity.findViewById(R.id.powLyt));
        assertEquals("l20('\\\\sqrt[]{}')", last());
        click(key("Inv"));
        assertEquals("sin()", activity.findViewById(R.id.sinLyt).getTag());

        // The angle key stores false under SP_Rad_Mode, changes its own tag to "Rad" and tells the
        // page only the rad flag.
        click(activity.findViewById(R.id.radProLyt));
        assertFalse(PreferenceUtil.getBoolean(app, "SP_Rad_Mode", true));
        assertEquals("Rad", activity.findViewById(R.id.radProLyt).getTag());
        assertEquals("l25({\"rad\":false})", last());

        click(activity.moreTab);
        // The sent text can differ from the tag: the key tagged \lt sends '<'.
        click(key("\\lt"));
        assertEquals("l21('<')", last());
        click(activity.intTab);
        click(key("^\\\\prime"));
        assertEquals("l20('^\\\\prime')", last());
        click(activity.letterTab);
        click(key("Caps"));
        click(key("Q"));
        assertEquals("l21('Q')", last());

        // A hardware key event for 9 reaches the page just as the on-screen 9 key does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        assertEquals("l21('9')", last());
        // Typing into inputEdit forwards the text as a template, here ^ as ^{}, and then empties
        // the field.
        activity.inputEdit.setText("^");
        assertEquals("l20('^{}')", last());
        assertEquals("", activity.inputEdit.getText().toString());
    }

    @Test
    public void theStructureDialogsInsertTheirTemplatesAndRefuseBadSizesAndVariables() {
        start();
        define("vmatrix", R.id.matrixRowEdt, "2", R.id.matrixColumnEdt, "3");
        // Two rows and three columns give each row two & separators and one row break between
        // rows; in LaTeX: \begin{vmatrix} & & \\ & & \end{vmatrix}.
        assertEquals("l20('\\\\begin{vmatrix} & & \\\\\\\\ & & \\\\end{vmatrix}')", last());
        // Seven rows are refused with an alert titled RowNumber. Confirm closes the alert, and the
        // next lookup finds the keypad dialog, which Cancel closes.
        define("vmatrix", R.id.matrixRowEdt, "7", R.id.matrixColumnEdt, "2");
        MessageDialog alert = dialog();
        assertEquals(activity.getString(R.string.RowNumber), alert.builder.title);
        press(alert, R.string.Confirm);
        press(dialog(), R.string.Cancel);

        define("piecewise", R.id.eqsRowEdt, "2", 0, null);
        assertEquals("l20('\\\\begin{cases} & \\\\\\\\ & \\\\end{cases}')", last());
        define("cases", R.id.eqsRowEdt, "7", 0, null);
        // The refusal text ends with 6, the largest row count the message gives.
        assertEquals(activity.getString(R.string.ExceedMaxValue) + "6", dialog().builder.text);

        define("derivatives", R.id.orderEdt, "2", R.id.varEdt, "x");
        assertEquals("l20('\\\\frac{d ^{2}}{d x^{2}}')", last());
        // With two variable letters the partial template has one \partial factor for each letter
        // in the denominator.
        define("partial", R.id.orderEdt, "2", R.id.varEdt, "xy");
        assertEquals("l20('\\\\frac{\\\\partial ^{2}}{ \\\\partial x \\\\partial y}')", last());
        // Each row holds an order, a variable text and the name of the string resource that the
        // refusal toast must start with. The name is resolved with getIdentifier when the test
        // runs.
        String[][] refused = {{"7", "x", "ExceedMaxValue"}, {"1", "d", "DiffCheck2"}, {"3", "xy", "DiffCheck1"}, {"2", "x1", "DiffCheck"}};
        for (String[] bad : refused) {
            define("derivatives", R.id.orderEdt, bad[0], R.id.varEdt, bad[1]);
            int tip = activity.getResources().getIdentifier(bad[2], "string", activity.getPackageName());
            assertTrue(toast().startsWith(activity.getString(tip)));
            // A refused entry leaves the keypad dialog open, so Cancel closes it before the next
            // try.
            press(dialog(), R.string.Cancel);
        }
    }

    @Test
    public void calcAsksForSignInThenTheLocalModesTakeThePagesAnswer() throws Exception {
        mode(0);
        start();
        // Signed out, Calc opens LoginActivity and nothing is calculated.
        click(R.id.calcBt);
        assertStarted(LoginActivity.class);

        signIn("");
        click(R.id.calcBt);
        assertEquals("l27()", web.getLastEvaluatedJavascript());
        answer(js("[0,\"\",\"1+1\",\"2\"]"));
        // Drops the first three characters and the closing parenthesis to leave the JSON argument
        // of the details script.
        JSONObject details = new JSONObject(last().substring(3, last().length() - 1));
        assertEquals("\\Rightarrow 2", details.getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONArray("data").getString(1));
        assertEquals(0, details.getInt("calcMode"));
        // The local calculation is also saved to history, with the input as its latex.
        assertEquals("1+1", MainCalcActivity.loadHistory(app).getJSONObject(0).getString("latex"));
    }

    @Test
    public void theServerModesSendTheEditorsLatexAndShowTheReply() throws Exception {
        signIn("");
        start();
        click(R.id.calcBt);
        // Calc first evaluates l28(); the editor latex given as its answer is sent to the server
        // with the signed-in id.
        assertEquals("l28()", answer(js("[\"1+2\\\\times3\"]")));
        waitFor("\"=7\"");
        // The server receives the latex with the JS and JSON escaping removed, one backslash
        // before times.
        assertEquals("1+2\\times3", StandInServer.instance.lastRequest.get("/calc").getJSONArray("latex").getString(0));
        assertEquals("u1", StandInServer.instance.lastRequest.get("/calc").getString("id"));

        // The agent mode needs agent quota.
        mode(3);
        click(key("Calc"));
        assertStarted(SubscribeActivity.class);
        assertEquals(activity.getString(R.string.recharge_tip), toast());
        // With llm_out quota and an end time still ahead, the same press calculates in mode 3.
        signIn(",llm_out_consume:'100',llm_out_end:'" + FUTURE + "'");
        click(key("Calc"));
        answer(js("[\"2^{10}\"]"));
        waitFor("\"=1024\"");
        assertEquals(3, StandInServer.instance.lastRequest.get("/calc").getInt("calcMode"));
    }

    @Test
    public void replyCodesOpenSignInOrSubscriptionOrShowTheMessageAndNetworkFailureToasts() throws Exception {
        signIn("");
        start();
        // Replies are fed in directly: 1001 opens sign-in with the NotLogged toast, and 1008 opens
        // subscription and copies user[0] into App.userInfo.
        activity.handleCalcResponse("{code:1001,msg:'x'}", false, false);
        assertStarted(LoginActivity.class);
        assertEquals(activity.getString(R.string.NotLogged), toast());
        activity.handleCalcResponse("{code:1008,msg:'x',user:[{ocr_consume:'0'}]}", false, false);
        assertStarted(SubscribeActivity.class);
        assertEquals("0", App.userInfo.getString("ocr_consume"));
        activity.handleCalcResponse("{code:1003,msg:'Bad request'}", false, false);
        // Any other code shows its msg in a dialog, and none of these replies is saved to history.
        assertEquals("Bad request", dialog().builder.text);
        assertTrue(MainCalcActivity.loadHistory(app).length() == 0);

        // Requests now go to an address where the test expects no answer, so only the NoNetwork
        // toast can follow.
        System.setProperty("calsanor.server", "http://127.0.0.1:9");
        try {
            click(R.id.calcBt);
            answer(js("[\"1\"]"));
            // Waits up to about five seconds for the toast, since the failure is reported from the
            // network thread.
            for (int i = 0; i < 200 && !activity.getString(R.string.NoNetwork).equals(toast()); i++) {
                Thread.sleep(25);
            }
            assertEquals(activity.getString(R.string.NoNetwork), toast());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void examplesFromThePageAndFromHelpAreCalculated() throws Exception {
        start();
        // The test calls the bridge object registered under the bridge name, as the page would.
        MainCalcActivity.JsBridge bridge = (MainCalcActivity.JsBridge) web.getJavascriptInterface(NativeBridge.getBridgeName());
        bridge.exampleCmd();
        assertStarted(LoginActivity.class);

        signIn("");
        bridge.exampleCmd();
        assertEquals("l8()", answer(js("[\"2+3\"]")));
        // The details sent for an example carry example 1 and calcMode 2.
        JSONObject details = new JSONObject(waitFor("\"=5\"").substring(3).replaceAll("\\)$", ""));
        assertEquals(1, details.getInt("example"));
        assertEquals(2, details.getInt("calcMode"));

        ((App) app).calcLatex(js("[\"4+4\"]"));
        waitFor("\"=8\"");
    }

    @Test
    public void historyIsShownDeletedEditedAndCleared() throws Exception {
        signIn("");
        mode(0);
        start();
        click(R.id.calcBt);
        answer(js("[0,\"\",\"1+1\",\"2\"]"));
        click(R.id.logBt);
        // The history list goes to the page through l4 as an array of entries.
        assertTrue(last(), last().startsWith("l4([{\"latex\":\"1+1\""));

        MainCalcActivity.JsBridge bridge = (MainCalcActivity.JsBridge) web.getJavascriptInterface(NativeBridge.getBridgeName());
        // delLog takes the entry index as a string and removes the entry from storage as well as
        // from the page.
        bridge.webCmdPara("delLog", "0");
        assertEquals("l4([])", last());
        assertEquals(0, MainCalcActivity.loadHistory(app).length());

        // Editing an entry takes it to the pro mode with its angle unit.
        bridge.webCmdPara("editLog", "{latex:'3x',result:{rad:false}}");
        // Answers the script that reads the current editor; the entry's latex then reaches the
        // page through l23.
        answer(js("[\"1+1\"]"));
        page();
        assertEquals("l23([\"3x\"])", last());
        assertEquals(2, PreferenceUtil.getInt(app, "SP_Calc_Mode", 2));
        assertFalse(PreferenceUtil.getBoolean(app, "SP_Rad_Mode", true));
        assertEquals(View.VISIBLE, activity.editorLyt.getVisibility());

        // A failed reply is saved first, so clicking logBtn must delete a history file that
        // exists.
        activity.saveHistoryEntry(new JSONObject("{fail:1,msg:'m',brkTex:'',brkMsg:'',data:{input:'x'}}"), false);
        click(activity.logBtn);
        assertFalse(new File(app.getFilesDir(), "mfsHis.xml").exists());
        assertEquals("l4([])", last());
    }

    @Test
    public void historyKeepsTheLastTwentyAndSkipsARepeatOfTheLast() throws Exception {
        start();
        // Saves inputs 0 through 21, so the oldest two must be dropped to stay within 20.
        for (int i = 0; i < 22; i++) {
            activity.saveHistoryEntry(new JSONObject("{fail:0,msg:'',brkTex:'',brkMsg:'',data:{input:'" + i + "',result:[{type:0,data:['" + i + "']}]}}"), false);
        }
        JSONArray history = MainCalcActivity.loadHistory(app);
        assertEquals(20, history.length());
        // Oldest first: after 22 saves the list holds 2 through 21, with 2 at index 0.
        assertEquals("2", history.getJSONObject(0).getString("latex"));
        activity.saveHistoryEntry(new JSONObject("{fail:0,msg:'',brkTex:'',brkMsg:'',data:{input:'21',result:[{type:0,data:['21']}]}}"), false);
        activity.saveHistoryEntry(new JSONObject("{fail:1,msg:'bad',brkTex:'',brkMsg:'',data:{input:'a'}}"), false);
        // This failed reply has the same msg as the last one; it is not appended even though its
        // input differs, so a stays at index 19.
        activity.saveHistoryEntry(new JSONObject("{fail:1,msg:'bad',brkTex:'',brkMsg:'',data:{input:'b'}}"), false);
        history = MainCalcActivity.loadHistory(app);
        assertEquals("a", history.getJSONObject(19).getString("latex"));
        assertEquals("21", history.getJSONObject(18).getString("latex"));
        // A reply without brkTex is not kept.
        activity.saveHistoryEntry(new JSONObject("{fail:0,msg:'',data:{input:'c',result:[]}}"), false);
        assertEquals("a", MainCalcActivity.loadHistory(app).getJSONObject(19).getString("latex"));
    }

    @Test
    public void theSettingsMenuSwitchesModesEachWithItsOwnStateAndOpensExportSettings() {
        start();
        // The pro keyboard's matrix tab holds the vmatrix key before the switch.
        click(activity.matrixTab);
        assertNotNull(activity.keyboardContainer.findViewWithTag("vmatrix"));
        pickMenu(R.string.Standard);
        // Leaving a mode reads its editor through l5; the answer, ["7"], becomes the pro mode's
        // saved state.
        assertEquals("l5()", answer(js("[\"7\"]")));
        page();
        assertEquals(0, PreferenceUtil.getInt(app, "SP_Calc_Mode", 2));
        assertNotNull(activity.keyboardContainer.findViewWithTag("/100"));
        // Standard mode shows a keyboard with the /100 key and hides the top row.
        assertEquals(View.GONE, activity.topRow.getVisibility());

        pickMenu(R.string.Professional);
        // The standard editor's state is saved; after one more null answer the pro mode gets ["7"]
        // back through l18.
        answer(js("[\"8\"]"));
        answer("null");
        assertEquals("l18([\"7\"])", last());
        page();
        click(activity.matrixTab);
        assertNotNull(activity.keyboardContainer.findViewWithTag("vmatrix"));

        pickMenu(R.string.Agent);
        answer(js("[\"9\"]"));
        page();
        // The agent mode hides the keypad and shows an editor bar whose expandable formula tab
        // still inserts templates.
        assertEquals(View.GONE, activity.bottomKeyboardLyt.getVisibility());
        assertEquals(View.VISIBLE, activity.editorBarLyt.getVisibility());
        click(activity.expandArrow);
        click(activity.formulaTab2);
        click(activity.modularContainer.findViewWithTag("\\\\int dx"));
        assertEquals("l20('\\\\int dx')", last());

        pickMenu(R.string.ExportSettings);
        assertStarted(ExportSettingActivity.class);
    }

    @Test
    public void theAccountSyncFollowsTheServerAndAnUnknownAccountIsSignedOut() throws Exception {
        // An empty loginTime makes the start sync the account with the server.
        App.loginTime = "";
        signIn("");
        StandInServer.instance.users.get("u1").put("valid", true).put("vip_end", FUTURE);
        start();
        // A server user with valid set and vip_end ahead is reported to the page as iap 1.
        waitFor("l2({\"iap\":1})");
        assertFalse(App.loginTime.isEmpty());
        assertTrue(App.isIap(app));
        assertFalse(App.hasUpdate);

        App.loginTime = "";
        // An id the server's users map does not hold; once the sync ends the user must be signed
        // out.
        App.saveUserInfo(app, new JSONObject("{id:'gone',unionid:'u',openid:'o',from:'wx',dev_tag:'d'}"));
        start();
        // Polls App.syncing for about five seconds at most, since the sync runs off the main
        // thread.
        for (int i = 0; i < 200 && App.syncing; i++) {
            Thread.sleep(25);
        }
        assertFalse(App.isLoggedIn());
    }

    @Test
    public void manualHistoryBackAndTheToolbarScreens() throws Exception {
        start();
        click(R.id.manualBt);
        assertEquals("l3('Manual')", last());
        MainCalcActivity.JsBridge bridge = (MainCalcActivity.JsBridge) web.getJavascriptInterface(NativeBridge.getBridgeName());
        bridge.webCmd("ShowManual");
        assertEquals(activity.getString(R.string.Manual), activity.titleText.getText().toString());
        // While the manual is shown, back is sent to the page as l3('Back') and the activity stays
        // open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("l3('Back')", last());
        assertFalse(activity.isFinishing());
        // Returns to the editor so the later back press finishes the activity.
        bridge.webCmd("ShowEditor");

        click(R.id.previewBt);
        assertTrue(last().startsWith("l26({\"fontSize\":16"));
        click(R.id.slideBt);
        assertStarted(SettingsActivity.class);
        click(R.id.geometryBt);
        assertStarted(SketchPadActivity.class);
        click(activity.extraBtn);
        assertStarted(LoginActivity.class);
        // With OCR quota and an end time ahead, the extra button opens OCRActivity instead of
        // sign-in.
        signIn(",ocr_consume:'5',ocr_end:'" + FUTURE + "'");
        click(activity.extraBtn);
        assertStarted(OCRActivity.class);
        click(R.id.shareBt);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // The qualifier applies to activities built after it. At sw600dp the history button opens
        // HelpActivity with the manual URL and the History title rather than sending l4.
        RuntimeEnvironment.setQualifiers("sw600dp");
        start();
        click(R.id.logBt);
        Intent help = started();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(NativeBridge.getManualUrl(), help.getStringExtra("url"));
        assertEquals(activity.getString(R.string.History), help.getStringExtra("Title"));
    }

    @Test
    public void intentActionsAndEventBusMessages() throws Exception {
        // The Action extra works both at launch and through newIntent on a running activity.
        start(new Intent().putExtra("Action", "Manual"));
        assertEquals("l3('Manual')", last());

        controller.newIntent(new Intent().putExtra("Action", "Add"));
        assertEquals("l3('Back')", last());
        JSONObject widget = new JSONObject("{pos:0,png:[{details:{fail:0,msg:'w'}}]}");
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "widget.xml"))) {
            // The widget file is written encrypted with the bridge's crypto key. Details then
            // sends the details of the png entry at index pos.
            out.write(CryptoUtil.encrypt(widget.toString(), NativeBridge.getCryptoKey()).getBytes());
        }
        controller.newIntent(new Intent().putExtra("Action", "Details"));
        assertEquals("l6({\"fail\":0,\"msg\":\"w\"})", last());

        // EventBus messages reach the running activity: account deletion clears the page, and
        // clearing history deletes widget.xml.
        EventBus.getDefault().post(new MessageEvent("Msg_DeleteAccount"));
        assertEquals("l3('Clear')", last());
        EventBus.getDefault().post(new MessageEvent("Msg_ClearHisCalc"));
        assertFalse(new File(app.getFilesDir(), "widget.xml").exists());
        signIn(",valid:true,vip_end:'" + FUTURE + "'");
        // After a sign-in message the page gets the account's membership state again through l2.
        EventBus.getDefault().post(new MessageEvent("Msg_SignIn"));
        assertEquals("l2({\"iap\":1})", last());
    }
}
