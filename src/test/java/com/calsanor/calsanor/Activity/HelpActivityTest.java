/*
 * Checks HelpActivity. Its "url" extra makes it show either a bundled HTML asset or the
 * calculator's page, loaded from NativeBridge data with a base URL. The tests reach the page
 * through the shadow WebView: they fire its client callbacks, answer its script callbacks and call
 * the JavaScript bridge the activity registers under NativeBridge.getBridgeName(). They then read
 * back the scripts evaluated, the URLs loaded and the intents started. On the calculator page an
 * "l1(" script comes first and the view script only after it answers, so tests answer that
 * callback before expecting the next script.
 */
package com.calsanor.calsanor.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;
import com.calsanor.calsanor.Util.AppUtil;
import com.calsanor.calsanor.Util.NativeBridge;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import event.MessageEvent;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private HelpActivity start(String url, String title) {
        // The "url" extra chooses the content; "Title", when given, also selects the view shown on
        // the calculator page.
        Intent intent = new Intent(context, HelpActivity.class).putExtra("url", url).putExtra("Title", title);
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(HelpActivity activity) {
        // The shadow records the loads, evaluated scripts, script callbacks and back navigation of
        // the activity's WebView.
        return shadowOf(activity.webView);
    }

    private static HelpActivity.JsBridge bridge(HelpActivity activity) {
        // Fetches the object the activity added as a JavaScript interface, so tests can call its
        // commands as the page would.
        return (HelpActivity.JsBridge) web(activity).getJavascriptInterface(NativeBridge.getBridgeName());
    }

    /** The view in root whose text is text, or null. */
    public static View withText(View root, String text) {
        // Searches depth-first in child order and returns the first match; any TextView subclass,
        // such as a Button, matches by its text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Intent started(HelpActivity activity) {
        // Each call removes the intent it returns from the recorded queue and gives null once none
        // is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theUrlExtraPicksTheAssetPageByLocaleWithItsTitle() throws Exception {
        // Each row holds the url extra, the expected title and the asset loaded under the default
        // qualifiers; of these, only the agreement uses an "_en" file.
        String[][] pages = {
                {NativeBridge.getPrivacyPolicyUrl(), context.getString(R.string.Privacy_policy), "privacy_zh.html"},
                {NativeBridge.getServiceAgreementUrl(), context.getString(R.string.ServiceAgreement), "clause_en.html"},
                {context.getString(R.string.privilege), context.getString(R.string.privilege), "vip_zh.html"},
                {context.getString(R.string.AutomaticRenewalTermsOfServiceLink), context.getString(R.string.AutomaticRenewalTermsOfService), "subscribe_zh.html"}};
        for (String[] page : pages) {
            // With a null title, the title comes from the url extra.
            HelpActivity activity = start(page[0], null);
            assertEquals(page[1], activity.titleView.getText().toString());
            assertEquals("file:///android_asset/" + page[2], web(activity).getLastLoadedUrl());
            // Opening the asset shows that the file the WebView was sent to exists.
            activity.getAssets().open(page[2]).close();
        }
        // With "zh" qualifiers the agreement switches to its "_zh" file.
        RuntimeEnvironment.setQualifiers("zh");
        assertEquals("file:///android_asset/clause_zh.html", web(start(NativeBridge.getServiceAgreementUrl(), null)).getLastLoadedUrl());
        context.getAssets().open("clause_zh.html").close();
    }

    @Test
    public void theCalculatorPageIsTitledFromTheExtraAndShownTheManualFormulasOrHistory() {
        // Each row holds the name of the title string, which also selects the view, and the script
        // expected to show that view.
        String[][] views = {{"Manual", "l3('Manual')"}, {"Mathformula", "l3('Formula')"}, {"History", "l4([])"}};
        for (String[] view : views) {
            // Looks the string up by its resource name, so the title passed is the same localized
            // text the activity compares against.
            String title = context.getString(context.getResources().getIdentifier(view[0], "string", context.getPackageName()));
            HelpActivity activity = start(NativeBridge.getManualUrl(), title);
            assertEquals(title, activity.titleView.getText().toString());
            assertEquals(NativeBridge.getHtmlData(), web(activity).getLastLoadDataWithBaseURL().data);
            // The clear button is visible only on the History view.
            assertEquals(view[0].equals("History"), activity.findViewById(R.id.bar_history_clear_bt).getVisibility() == View.VISIBLE);
            web(activity).getWebViewClient().onPageFinished(activity.webView, NativeBridge.getBaseUrl());
            // The page takes the app info, then is sent its view.
            assertTrue(web(activity).getLastEvaluatedJavascript().startsWith("l1("));
            // Answering the l1 script's callback, here with "null", is what sends the view script;
            // until then l1 is the last script evaluated.
            web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
            assertEquals(view[1], web(activity).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void backLeavesThePagesOwnViewThenTheWebHistoryThenCloses() {
        HelpActivity activity = start(NativeBridge.getManualUrl(), context.getString(R.string.Manual));
        // "ShowCalc" switches the page to its calculation view, which the title shows as Details.
        bridge(activity).webCmd("ShowCalc");
        assertEquals(context.getString(R.string.Details), activity.titleView.getText().toString());
        // While the page shows a view of its own, back is handed to the page as l3('Back') and the
        // screen stays open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("l3('Back')", web(activity).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
        // The page is back at its manual, and the WebView has followed a link.
        bridge(activity).webCmd("ShowManual");
        // Progress 100 marks the load done. After that, back follows the WebView's history: with
        // entries pushed, the back key calls goBack once.
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 100);
        web(activity).pushEntryToHistory("file:///android_asset/privacy_zh.html");
        web(activity).pushEntryToHistory("https://example.org/");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The bar's back button closes the screen even though web history remains.
        activity.findViewById(R.id.bar_back_bt).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLinkOffTheCalculatorPagesSiteOpensOutsideTheBridgesWebView() {
        HelpActivity activity = start(NativeBridge.getManualUrl(), context.getString(R.string.Manual));
        // Both links return true, so the WebView never loads them on its own. Off the site the
        // activity starts an ACTION_VIEW intent and loads nothing; on its own site it loads the
        // link itself.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://example.org/"));
        Intent outside = started(activity);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/", outside.getDataString());
        assertNull(web(activity).getLastLoadedUrl());
        // A link on the page's own site stays in place.
        String own = NativeBridge.getBaseUrl() + "manual.html";
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, own));
        assertEquals(own, web(activity).getLastLoadedUrl());
        assertNull(started(activity));
    }

    public static class Listener {
        public final List<String> messages = new ArrayList<>();

        @Subscribe
        public void onMessageEvent(MessageEvent event) {
            messages.add(event.getMessage());
        }
    }

    @Test
    public void shareSendsTheLinkClearEmptiesTheHistoryAndReconnectReloadsAfterAnError() throws Exception {
        HelpActivity activity = start(NativeBridge.getManualUrl(), context.getString(R.string.History));
        // The share button starts an intent that wraps, in EXTRA_INTENT, a share intent whose text
        // ends with the site address.
        activity.findViewById(R.id.bar_help_share_bt).performClick();
        Intent share = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://app-site.example/"));

        // An empty history file is created so the clear can be seen deleting it.
        File history = new File(context.getFilesDir(), "mfsHis.xml");
        assertTrue(history.createNewFile());
        Listener listener = new Listener();
        // The listener is registered only around the click, so it captures just the clear's
        // message.
        EventBus.getDefault().register(listener);
        activity.findViewById(R.id.bar_history_clear_bt).performClick();
        EventBus.getDefault().unregister(listener);
        assertFalse(history.exists());
        assertEquals("l4([])", web(activity).getLastEvaluatedJavascript());
        assertEquals(List.of("Msg_ClearHisCalc"), listener.messages);

        // A failed request followed by progress 100 hides the WebView and shows the retry layout.
        web(activity).getWebViewClient().onReceivedError(activity.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(NativeBridge.getBaseUrl()); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryLyt).getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        // The last data load is kept so the retry can be seen making a new one.
        Object failedLoad = web(activity).getLastLoadDataWithBaseURL();
        web(activity).performSuccessfulPageLoadClientCallbacks();
        activity.findViewById(R.id.reConnectBt).performClick();
        // Reconnect reloads through the main looper. The new load object differs from the saved
        // one, and the WebView returns in place of the retry layout.
        ShadowLooper.idleMainLooper();
        assertNotSame(failedLoad, web(activity).getLastLoadDataWithBaseURL());
        assertEquals(View.GONE, activity.findViewById(R.id.retryLyt).getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void thePagesCommandsOpenTheStoreTheMailTitlesAndTheUnlockDialog() throws Exception {
        HelpActivity activity = start(NativeBridge.getManualUrl(), context.getString(R.string.Manual));
        bridge(activity).webCmd("Like");
        // "Like" opens the app's store page by its package name.
        assertEquals("market://details?id=com.calsanor.calsanor", started(activity).getDataString());
        bridge(activity).webCmd("Dislike");
        // "Dislike" starts an intent that wraps an ACTION_SENDTO mail intent.
        Intent mail = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        bridge(activity).webCmd("ShowLog");
        assertEquals(context.getString(R.string.History), activity.titleView.getText().toString());
        // Unlock leads a signed-out user to settings (to sign in), a signed-in one to the subscription.
        for (String user : new String[]{"{}", "{id:'7'}"}) {
            // org.json accepts the unquoted key and single quotes of "{id:'7'}". The user saved
            // here decides where the dialog's Unlock button leads.
            App.saveUserInfo(context, new JSONObject(user));
            bridge(activity).webCmd("ulk");
            // Both the dialog and the screen started by Unlock go through the main looper, hence
            // each idle.
            ShadowLooper.idleMainLooper();
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            withText(dialog, context.getString(R.string.Unlock)).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(user.equals("{}") ? SettingsActivity.class.getName() : SubscribeActivity.class.getName(), started(activity).getComponent().getClassName());
        }
    }

    @Test
    public void thePagesCalculationsGoToTheMainScreenOrTheServerAndItsImagesToTheAlbum() throws Exception {
        StandInServer.start();
        HelpActivity activity = start(NativeBridge.getManualUrl(), context.getString(R.string.Manual));
        List<String> handedOn = new ArrayList<>();
        ((App) activity.getApplication()).setCalcListener(new App.CalcListener() {
            public void onWebCmdPara(Context c, WebView view, String action, String calcInfo) {
                handedOn.add(action + " " + calcInfo);
            }

            public void onExampleCalc(String calcInfo) {
                handedOn.add(calcInfo);
            }
        });
        // "delLog" with "3" reaches the app's listener unchanged, as action and info.
        bridge(activity).webCmdPara("delLog", "3");
        assertEquals(List.of("delLog 3"), handedOn);

        // The example: the page gives its LaTeX, the server calculates, the page is shown the result.
        bridge(activity).exampleCmd();
        // exampleCmd first asks the page for its preview script. The answer is a JSON string
        // holding an array, here ["1+2"].
        assertEquals(NativeBridge.getPreviewScript(), web(activity).getLastEvaluatedJavascript());
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"[\\\"1+2\\\"]\"");
        // The server's reply arrives on another thread. This polls up to 100 times at 50 ms,
        // idling the main looper each time, until the l6 result script is evaluated.
        for (int i = 0; i < 100 && !web(activity).getLastEvaluatedJavascript().startsWith("l6("); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The regex strips the "l6(" and ")" wrapper, leaving the JSON argument. Its first
        // result's second data entry is "=3", and "example" is 1.
        JSONObject result = new JSONObject(web(activity).getLastEvaluatedJavascript().replaceAll("^l6\\((.*)\\)$", "$1"));
        assertEquals("=3", result.getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONArray("data").getString(1));
        assertEquals(1, result.getInt("example"));

        // A 2 by 2 bitmap sent as a PNG data URL with op "Save" is saved to the album, which the
        // toast confirms.
        String png = AppUtil.bitmapToBase64(android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888));
        bridge(activity).toImageCmd(new JSONObject().put("img", "data:image/png;base64," + png).put("op", "Save").toString());
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.SaveToAlbumTip), ShadowToast.getTextOfLatestToast());
    }
}
