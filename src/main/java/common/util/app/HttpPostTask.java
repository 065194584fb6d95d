/*
 * Turns the map into an application/x-www-form-urlencoded body, sends it as the body of a POST
 * over HttpURLConnection, and reads the whole reply as one string. Being a Callable, it can be
 * handed to an executor, and the caller then gets the body from the Future or from the builder it
 * passed in.
 */
package common.util.app;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** POSTs the map as a UTF-8 form to the URL; the reply's body is appended to the builder and returned. */
public class HttpPostTask implements Callable<String> {
    private final String url;
    private final Map<String, String> params;
    /**
     * Shared with the caller, who can read the reply here.
     */
    private final StringBuilder result;

    public HttpPostTask(String url, Map<String, String> params, StringBuilder result) {
        this.url = url;
        this.params = params;
        this.result = result;
    }

    @Override
    public String call() throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // "&" goes only between pairs. Both key and value are encoded, so {a: "1 2"} becomes
            // "a=1+2".
            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // The "\A" delimiter makes the whole stream a single token. An empty body has no token, so
        // "" is appended and returned.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            String body = in.hasNext() ? in.next() : "";
            result.append(body);
            return body;
        }
    }
}
