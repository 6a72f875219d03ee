/*
 * Stand-in for the provider directory at https://providers.example (served on 127.0.0.1:443).
 * GET /providers?code=C finds a provider by code (ignoring case), GET /providers/{id} gives its
 * settings, GET /{id}/{file} one of its files; providers come from data/providers.json, files
 * from data/{id}/.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProviderDirectoryServer implements HttpHandler {

    private static final Map<String, String> FILE_TYPES = Map.of(
            "certificate.pem", "application/x-pem-file",
            "contexWebServer.cer", "application/pkix-cert",
            "cascertificate.cer", "application/pkix-cert",
            "logo.png", "image/png");

    private final JSONArray m_providers;

    ProviderDirectoryServer() throws IOException, JSONException {
        m_providers = new JSONArray(StandInServers.read(new File(StandInServers.DATA, "providers.json")));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandInServers.sendStatus(exchange, 405);
            return;
        }
        // "/providers/101" splits into "", "providers", "101".
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length == 2 && parts[1].equals("providers")) {
            JSONObject provider = find("code", StandInServers.query(exchange).get("code"));
            if (provider != null) {
                JSONObject summary = new JSONObject();
                try {
                    for (String key : new String[] {"id", "code", "name"}) {
                        summary.put(key, provider.opt(key));
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                StandInServers.sendJSON(exchange, 200, summary);
                return;
            }
        } else if (parts.length == 3 && parts[1].equals("providers")) {
            JSONObject provider = find("id", parts[2]);
            if (provider != null) {
                StandInServers.sendJSON(exchange, 200, provider);
                return;
            }
        } else if (parts.length == 3 && FILE_TYPES.containsKey(parts[2]) && find("id", parts[1]) != null) {
            File file = new File(new File(StandInServers.DATA, parts[1]), parts[2]);
            if (file.isFile()) {
                StandInServers.send(exchange, 200, FILE_TYPES.get(parts[2]), Files.readAllBytes(file.toPath()));
                return;
            }
        }
        StandInServers.sendStatus(exchange, 404);
    }

    private JSONObject find(String key, String value) {
        for (int i = 0; value != null && i < m_providers.length(); i++) {
            JSONObject provider = m_providers.optJSONObject(i);
            if (provider != null && value.equalsIgnoreCase(provider.optString(key))) {
                return provider;
            }
        }
        return null;
    }
}
