/*
 * Talks to the pairing server. The base URL is the system property "nomeronabor.server", by default
 * http://localhost:8080/. call sends a form POST when form is not empty, else a GET, and returns
 * the reply as a JSON object; a failed connection or a reply that is not JSON throws.
 */
package by.obmedex.nomeronabor;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class Api {
    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static JSONObject call(String path, String query, String form, int timeoutMs) throws Exception {
        String base = System.getProperty("nomeronabor.server", "http://localhost:8080/");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path
                + (query.isEmpty() ? "" : "?" + query)).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        try {
            if (!form.isEmpty()) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            c.disconnect();
        }
    }
}
