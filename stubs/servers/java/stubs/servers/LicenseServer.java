// Stand-in licence server: always refuses; no licence is found, none is inserted, no refund is made.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

public class LicenseServer extends StubServer {

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String call = query(exchange).getOrDefault("apicall", "");
        JSONObject request = json(exchange);
        JSONObject response = new JSONObject();
        if (call.equals("search_license")) {
            response.put("success", true);
            response.put("found", false);
            response.put("record", new JSONObject().put("order_id", "").put("apk_license", "0"));
            response.put("message", "No license for " + request.optString("email"));
        } else {
            response.put("success", false);
            response.put("message", call + " refused");
        }
        sendJson(exchange, 200, response);
    }
}
