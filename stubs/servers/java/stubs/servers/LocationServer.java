// Stand-in IP location server: city, country and country code of the caller's address from a small table.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.Map;

public class LocationServer extends StubServer {

    private static final Map<String, String[]> PLACES = Map.of(
            "127.0.0.1", new String[]{"Madrid", "Spain", "ES"},
            "0:0:0:0:0:0:0:1", new String[]{"Madrid", "Spain", "ES"});

    // "/json" answers with ip-api's field names, "/json/" with freegeoip's.
    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        String[] place = PLACES.get(address);
        boolean freegeoip = exchange.getRequestURI().getPath().endsWith("/");
        JSONObject response = new JSONObject().put(freegeoip ? "ip" : "query", address);
        if (place != null) {
            response.put("city", place[0]);
            response.put(freegeoip ? "country_name" : "country", place[1]);
            response.put(freegeoip ? "country_code" : "countryCode", place[2]);
        }
        sendJson(exchange, 200, response);
    }
}
