package standin;

import org.json.JSONObject;

/**
 * The stand-in server's sign-in (/login), on the encrypted transport. WeChat cannot be had, so it
 * trusts the WeChat identity it is sent (openid, unionid, nickname, from, dev_tag) and answers with
 * the account: a new id for an openid it has not seen, the same id again after. The account goes
 * into the server's users, so the account sync knows it; the reply is what the sync answers for it.
 * A request without an openid answers 1003.
 */
public class LoginEndpoint {
    private final StandInServer server;

    public LoginEndpoint(StandInServer server) {
        this.server = server;
    }

    public synchronized JSONObject login(JSONObject request) throws Exception {
        String openid = request.optString("openid");
        if (openid.isEmpty()) {
            return StandInServer.error(1003, "No WeChat identity");
        }
        JSONObject user = null;
        for (JSONObject known : server.users.values()) {
            if (openid.equals(known.optString("openid"))) {
                user = known;
            }
        }
        if (user == null) {
            int n = server.users.size() + 1;
            while (server.users.containsKey(String.valueOf(100000 + n))) {
                n++;
            }
            user = new JSONObject().put("id", String.valueOf(100000 + n)).put("openid", openid);
            server.users.put(user.getString("id"), user);
        }
        user.put("unionid", request.optString("unionid")).put("from", request.optString("from"))
                .put("dev_tag", request.optString("dev_tag")).put("displayName", request.optString("nickname"));
        return server.sync(new JSONObject().put("id", user.getString("id")));
    }
}
