/*
 * Stand-in for a provider's CAS server (device registration for notifications) at
 * https://localhost:8444. POST /register and /unregister take {hostPasscode, currentDeviceToken};
 * registrations are kept in memory. Every answer is 200 JSON; a failure holds "error", and a
 * success never contains that text.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class CasServer implements HttpHandler {

    // Device token to the host passcode it registered with ("" when none was given).
    private final Map<String, String> m_registrations = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The app appends a slash to the URL it is given, so "/register/" is "/register".
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        boolean register = path.equals("/register");
        if (!register && !path.equals("/unregister")) {
            StandInServers.sendStatus(exchange, 404);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServers.sendStatus(exchange, 405);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            JSONObject request = new JSONObject(body);
            String token = request.isNull("currentDeviceToken") ? "" : request.optString("currentDeviceToken");
            String hostPasscode = request.isNull("hostPasscode") ? "" : request.optString("hostPasscode");
            if (token.isEmpty()) {
                answer = "{\"error\":\"currentDeviceToken is missing\"}";
            } else if (register) {
                m_registrations.put(token, hostPasscode);
                answer = "{\"registered\":true}";
            } else if (m_registrations.remove(token) != null) {
                answer = "{\"registered\":false}";
            } else {
                answer = "{\"error\":\"device is not registered\"}";
            }
        } catch (JSONException e) {
            answer = "{\"error\":\"body is not JSON\"}";
        }
        StandInServers.sendJSON(exchange, 200, answer);
    }
}
