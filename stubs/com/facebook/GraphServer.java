// Part of the Facebook Android SDK 3.x stand-in (com.facebook): the HTTP calls to the graph
// server. Facebook cannot be reached from here; the replacement server answers the graph calls
// under <endpoint>graph/, where <endpoint> is the system property jalmevio.api.endpoint (the app's
// server address setting, default https://api.example/).
package com.facebook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

final class GraphServer {

    static final String ENDPOINT_PROPERTY = "jalmevio.api.endpoint";
    static final String DEFAULT_ENDPOINT = "https://api.example/";
    private static final int TIMEOUT_MS = 15000;

    static final class Result {
        final int status;
        final String body;

        Result(int status, String body) {
            this.status = status;
            this.body = body;
        }

        boolean isSuccess() {
            return status >= 200 && status < 300;
        }
    }

    private GraphServer() {
    }

    static String graphBase() {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT);
        if (!endpoint.endsWith("/")) {
            endpoint += "/";
        }
        return endpoint + "graph/";
    }

    static Result get(String path, Map<String, String> query) throws IOException {
        HttpURLConnection connection = open(path, query, "GET");
        return read(connection);
    }

    /**
     * Sends its parameters form-encoded, while the Facebook SDK's own POST requests send theirs as
     * multipart/form-data.
     */
    static Result postForm(String path, Map<String, String> query, Map<String, String> form) throws IOException {
        HttpURLConnection connection = open(path, query, "POST");
        byte[] body = encode(form).getBytes("UTF-8");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        return read(connection);
    }

    static Result postMultipart(String path, Map<String, String> query, Map<String, String> fields,
                                String partName, String fileName, String contentType, byte[] data) throws IOException {
        HttpURLConnection connection = open(path, query, "POST");
        // A new random boundary is made for each request, where the Facebook SDK uses one fixed
        // boundary string for all of them.
        String boundary = "----graph" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
            body.write(field.getValue().getBytes("UTF-8"));
            body.write("\r\n".getBytes("UTF-8"));
        }
        body.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + partName + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        byte[] bytes = body.toByteArray();

        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return read(connection);
    }

    static String guessContentType(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type != null ? type : "application/octet-stream";
    }

    private static HttpURLConnection open(String path, Map<String, String> query, String method) throws IOException {
        String url = graphBase() + path;
        String queryString = encode(query);
        if (!queryString.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + queryString;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private static Result read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = "";
            if (in != null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    body = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            }
            return new Result(status, body);
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
