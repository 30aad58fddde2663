package com.calsanor.calsanor.Util;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The app's encrypted transport (CryptoUtil, HttpUtil, NativeBridge) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * An undecryptable reply becomes an empty string, and the JSONObject constructor then throws,
     * so a key mismatch fails the test here rather than in an assertion.
     */
    private static JSONObject calc(String... latex) throws Exception {
        StandInServer.start();
        JSONObject request = new JSONObject().put("latex", new JSONArray(latex));
        String reply = HttpUtil.post(NativeBridge.getCalcUrl(), CryptoUtil.encrypt(request.toString(), NativeBridge.getCryptoKey()));
        return new JSONObject(CryptoUtil.decrypt(reply, NativeBridge.getCryptoKey()));
    }

    @Test
    public void decryptingWithAnotherKeyOrGarbageGivesEmpty() {
        String sealed = CryptoUtil.encrypt("{\"a\":1}", "k1");
        assertEquals("{\"a\":1}", CryptoUtil.decrypt(sealed, "k1"));
        assertEquals("", CryptoUtil.decrypt(sealed, "k2"));
        assertEquals("", CryptoUtil.decrypt("not base64!", "k1"));
    }

    @Test
    public void theServerCalculatesEachLine() throws Exception {
        // Worked values: 1/2 + 3*2^3 = 0.5 + 24 = 24.5, and sqrt(16) / (1+1) = 2. Each result
        // entry holds [line, "=value"], hence index 1.
        JSONObject reply = calc("\\frac{1}{2}+3\\times 2^{3}", "\\sqrt{16}\\div\\left(1+1\\right)");
        assertEquals(0, reply.getInt("fail"));
        JSONArray result = reply.getJSONObject("data").getJSONArray("result");
        assertEquals("=24.5", result.getJSONObject(0).getJSONArray("data").getString(1));
        assertEquals("=2", result.getJSONObject(1).getJSONArray("data").getString(1));
    }

    @Test
    public void inputItCannotEvaluateAnswersWithAFailure() throws Exception {
        // \int is not a command the endpoint knows, so the whole reply fails and brkTex echoes the
        // offending line. Division by zero fails as well.
        JSONObject reply = calc("\\int x dx");
        assertEquals(1, reply.getInt("fail"));
        assertEquals("\\int x dx", reply.getString("brkTex"));
        assertEquals(1, calc("1\\div 0").getInt("fail"));
    }
}
