/*
 * Form: the parameters of one call to StubServer, the small in-memory stand-in for the app's backend
 * (tests and local runs). Reads an application/x-www-form-urlencoded UTF-8 body plus the query string;
 * the literal text "null" counts as "not given", as the app sends it for unset values.
 */
package stubserver;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

final class Form {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    Form(String query, String body) {
        parse(query);
        parse(body);
    }

    private void parse(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            values.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** True when the field was sent with a value other than the text "null" (an empty value counts). */
    boolean has(String key) {
        String v = values.get(key);
        return v != null && !"null".equals(v.trim());
    }

    /** The trimmed value; null when absent, empty or "null". */
    String get(String key) {
        String v = values.get(key);
        if (v == null) {
            return null;
        }
        v = v.trim();
        return v.isEmpty() || "null".equals(v) ? null : v;
    }

    /** The trimmed value, or "" when absent or "null". */
    String text(String key) {
        return has(key) ? values.get(key).trim() : "";
    }

    int integer(String key, int def) {
        try {
            return Integer.parseInt(get(key));
        } catch (Exception e) {
            return def;
        }
    }

    /** A decimal number ("%.8f" may use a comma); NaN when absent or unreadable. */
    double number(String key) {
        String v = get(key);
        if (v == null) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(v.replace(',', '.'));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** A field that carries JSON text, parsed into Maps/Lists; null when absent or not JSON. */
    Object json(String key) {
        String v = get(key);
        if (v == null) {
            return null;
        }
        try {
            return MAPPER.readValue(v, Object.class);
        } catch (Exception e) {
            return null;
        }
    }
}
