/*
 * Stand-in for a provider's ContexWeb server at https://localhost:8445.
 * GET /OHDInterface/rest/view/partyList/{hostPasscode} lists that conference's parties from
 * data/contexweb.json; connectState=noIdle leaves out idle parties and length=concise gives only
 * name, phoneNumber and connectState.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ContexWebServer implements HttpHandler {

    private static final String PREFIX = "/OHDInterface/rest/view/partyList/";

    private final JSONObject m_conferences;

    ContexWebServer() throws IOException, JSONException {
        m_conferences = new JSONObject(StandInServers.read(new File(StandInServers.DATA, "contexweb.json")));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandInServers.sendStatus(exchange, 405);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        JSONArray parties = path.startsWith(PREFIX) ? m_conferences.optJSONArray(path.substring(PREFIX.length())) : null;
        if (parties == null) {
            StandInServers.sendStatus(exchange, 404);
            return;
        }
        Map<String, String> query = StandInServers.query(exchange);
        boolean noIdle = "noIdle".equals(query.get("connectState"));
        boolean concise = "concise".equals(query.get("length"));
        JSONArray answer = new JSONArray();
        try {
            for (int i = 0; i < parties.length(); i++) {
                JSONObject party = parties.getJSONObject(i);
                if (noIdle && "idle".equalsIgnoreCase(party.optString("connectState"))) {
                    continue;
                }
                if (concise) {
                    JSONObject brief = new JSONObject();
                    for (String key : new String[] {"name", "phoneNumber", "connectState"}) {
                        brief.put(key, party.opt(key));
                    }
                    party = brief;
                }
                answer.put(party);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandInServers.sendJSON(exchange, 200, answer);
    }
}
