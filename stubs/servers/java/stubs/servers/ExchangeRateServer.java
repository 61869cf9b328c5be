// Stand-in exchange rate server: the rate between two currencies from a small table of rates per US dollar.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

public class ExchangeRateServer extends StubServer {

    private static final Map<String, Double> PER_DOLLAR = Map.of(
            "USD", 1.0, "EUR", 0.92, "GBP", 0.79, "JPY", 150.0, "MXN", 17.0,
            "BRL", 5.0, "ARS", 850.0, "COP", 3900.0, "CLP", 930.0, "PEN", 3.7);

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        Map<String, String> params = query(exchange);
        // The rates are fixed and only these two parameters are read; any other parameter in the
        // query is ignored.
        Double from = PER_DOLLAR.get(params.getOrDefault("from_currency", ""));
        Double to = PER_DOLLAR.get(params.getOrDefault("to_currency", ""));
        JSONObject response = new JSONObject();
        if (from == null || to == null) {
            response.put("Error Message", "Invalid API call.");
        } else {
            response.put("Realtime Currency Exchange Rate", new JSONObject()
                    .put("1. From_Currency Code", params.get("from_currency"))
                    .put("3. To_Currency Code", params.get("to_currency"))
                    .put("5. Exchange Rate", String.format(Locale.ROOT, "%.8f", to / from)));
        }
        sendJson(exchange, 200, response);
    }
}
