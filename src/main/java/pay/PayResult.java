package pay;

import org.json.JSONObject;

import java.util.Map;

/**
 * Alipay's payV2 result map: its resultStatus ("9000" paid, "6001" cancelled, ...) and its result,
 * whose alipay_trade_app_pay_response carries the details (sub_msg on failure).
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        // A null map leaves both fields null, so getResultStatus returns null rather than
        // throwing.
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    /** The response object of the result, or null when there is none. */
    public JSONObject getResultJson() {
        // A null or malformed result, or one without the response key, yields null, so callers
        // must check for null.
        try {
            return new JSONObject(result).getJSONObject("alipay_trade_app_pay_response");
        } catch (Exception e) {
            return null;
        }
    }
}
