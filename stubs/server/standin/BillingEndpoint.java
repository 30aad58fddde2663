package standin;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for billing (Alipay and WeChat Pay through the maker's server), which cannot be had.
 * Nothing is ever paid here: an order gets an order string that no payment completes, a query
 * answers 1005 (unpaid) and an agreement-sign request is refused. Only markPaid, a test's own Java
 * call, pays an order: the query then answers 1000 and the account (hence the sync) carries what
 * the order bought.
 */
public class BillingEndpoint {
    /** The orders placed, by trade number: the buyer's id, what the order grants, and paid. */
    public static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private static int count = 0;

    /**
     * An order for a plan product, or for a quantity of ocr or resPoint: the fields the app stores
     * before paying, its trade number and the order string for the payment SDK.
     */
    public static JSONObject order(JSONObject request) throws Exception {
        String id = request.optString("id");
        if (!StandInServer.instance.users.containsKey(id)) {
            return StandInServer.error(1001, "Not signed in");
        }
        String product = request.getString("product");
        int buyType = request.getInt("buyType");
        String tradeNo;
        synchronized (BillingEndpoint.class) {
            tradeNo = "SI" + System.currentTimeMillis() + (++count);
        }
        JSONObject prices = StandInServer.prices();
        JSONObject grant = new JSONObject();
        String price;
        if (product.equals("ocr") || product.equals("resPoint")) {
            boolean ocr = product.equals("ocr");
            String prefix = ocr ? "ocr_" : "llm_out_";
            int quantity = request.getInt("quantity");
            String consume = ocr ? String.valueOf(quantity * prices.getInt("ocrUnit"))
                    : String.valueOf(quantity * prices.getDouble("resPtUnit"));
            grant.put(prefix + "quantity", quantity).put(prefix + "consume", consume).put(prefix + "pay", buyType)
                    .put(prefix + "trade_no", tradeNo).put(prefix + "start", StandInServer.now())
                    .put(prefix + "end", later(quantity == 1 ? Calendar.MONTH : Calendar.YEAR));
            price = String.valueOf(quantity * prices.getInt(ocr ? "ocr" : "resPoint"));
        } else if (prices.has(product)) {
            int period = product.startsWith("Week") ? Calendar.WEEK_OF_YEAR
                    : product.startsWith("Month") ? Calendar.MONTH : Calendar.YEAR;
            grant.put("product", product).put("buyType", buyType).put("out_trade_no", tradeNo).put("renewal", false)
                    .put("vip_start", StandInServer.now()).put("vip_end", later(period)).put("valid", true);
            price = prices.getString(product);
        } else {
            return StandInServer.error(1003, "No such product");
        }
        orders.put(tradeNo, new JSONObject().put("id", id).put("grant", grant).put("paid", false));

        JSONObject reply = new JSONObject(grant.toString()).put("code", 1000).put("buy_product", product)
                .put("product", product).put("loginTime", StandInServer.now());
        if (buyType == 1003) {
            reply.put("order", "app_id=standin&method=alipay.trade.app.pay&charset=utf-8&version=1.0"
                    + "&biz_content={\"out_trade_no\":\"" + tradeNo + "\",\"total_amount\":\"" + price
                    + "\",\"subject\":\"" + product + "\"}&sign_type=RSA2&sign=standin");
        } else {
            reply.put("order", "wx" + tradeNo).put("appid", "YOUR_WECHAT_APP_ID").put("partnerId", "standin")
                    .put("package", "Sign=WXPay").put("noncestr", tradeNo)
                    .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", "standin");
        }
        return reply;
    }

    /** 1000 for a paid order, 1005 for an unpaid one; another user's or an unknown order 1003. */
    public static JSONObject query(JSONObject request) throws Exception {
        JSONObject order = orders.get(request.optString("out_trade_no"));
        if (order == null || !order.getString("id").equals(request.optString("id"))) {
            return StandInServer.error(1003, "No such order");
        }
        return order.getBoolean("paid") ? new JSONObject().put("code", 1000) : StandInServer.error(1005, "Not paid");
    }

    /** Agreement signing (auto-renewal) cannot be had: always refused. */
    public static JSONObject sign(JSONObject request) {
        return StandInServer.error(1004, "Agreement signing is not available");
    }

    /** A test's call: pays the order, so its query answers 1000 and the account gets its grant. */
    public static void markPaid(String tradeNo) throws Exception {
        JSONObject order = orders.get(tradeNo);
        order.put("paid", true);
        JSONObject grant = order.getJSONObject("grant");
        JSONObject user = StandInServer.instance.users.get(order.getString("id"));
        for (Iterator<String> keys = grant.keys(); keys.hasNext(); ) {
            String key = keys.next();
            user.put(key, grant.get(key));
        }
    }

    private static String later(int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, 1);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
    }
}
