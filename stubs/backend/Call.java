// Stands in for the app's backend (and the Facebook / Twitter services it calls): one HTTP exchange of
// the replacement server, with the request read whole and the answer built before it is sent.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

final class Call {

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** An answer that ends the handling at once: {"errorId","errorMsg"} with a non-2xx status. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object body;

        Failure(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    final String method;
    /** The path segments after the base URL, each one decoded. */
    final String[] segments;
    final Map<String, String> query;
    final Headers headers;
    final byte[] body;

    int status = 200;
    String contentType = "application/json; charset=UTF-8";
    byte[] out = new byte[0];
    final Map<String, String> outHeaders = new LinkedHashMap<String, String>();

    Call(String method, String rawPath, String rawQuery, Headers headers, byte[] body) {
        this.method = method;
        String p = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        String[] parts = p.isEmpty() ? new String[0] : p.split("/", -1);
        for (int i = 0; i < parts.length; i++) parts[i] = decode(parts[i].replace("+", "%2B"));
        this.segments = parts;
        this.query = form(rawQuery);
        this.headers = headers;
        this.body = body;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Parses a=b&c=d (a query or a form body). */
    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    String header(String name) {
        return headers.getFirst(name);
    }

    String text() {
        return new String(body, UTF8);
    }

    /** The body as JSON (JsonNull when empty). */
    JsonElement json() {
        String t = text().trim();
        if (t.isEmpty()) return com.google.gson.JsonNull.INSTANCE;
        try {
            return JsonParser.parseString(t);
        } catch (RuntimeException e) {
            throw new Failure(400, error(1, "body is not JSON"));
        }
    }

    <T> T json(Class<T> type) {
        JsonElement e = json();
        if (e.isJsonNull()) throw new Failure(400, error(1, "body missing"));
        try {
            return GSON.fromJson(e, type);
        } catch (RuntimeException ex) {
            throw new Failure(400, error(1, "body does not fit " + type.getSimpleName()));
        }
    }

    /** A body sent as a JSON string literal (or, leniently, as plain text). */
    String jsonString() {
        JsonElement e = json();
        if (e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        throw new Failure(400, error(1, "body is not a JSON string"));
    }

    void reply(Object value) {
        reply(200, value);
    }

    void reply(int status, Object value) {
        this.status = status;
        this.contentType = "application/json; charset=UTF-8";
        this.out = GSON.toJson(value).getBytes(UTF8);
    }

    void replyBytes(int status, String contentType, byte[] bytes) {
        this.status = status;
        this.contentType = contentType;
        this.out = bytes;
    }

    static Map<String, Object> error(int errorId, String msg) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("errorId", errorId);
        m.put("errorMsg", msg);
        return m;
    }

    static Failure fail(int status, int errorId, String msg) {
        return new Failure(status, error(errorId, msg));
    }
}
