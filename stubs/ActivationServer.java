// Stand-in for the courseware activation server, which can't be had here. Run: java stubs/ActivationServer.java PORT
// Takes POST /api/v1/math/ware_active (a form: channelCode, coursewareName, coursewareId, deviceCode), records each
// activation, prints it with how many times that device has activated that courseware, and answers that as JSON.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ActivationServer {
    public static void main(String[] args) throws Exception {
        Map<String, Integer> counts = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/math/ware_active", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            StringBuilder json = new StringBuilder("{");
            for (String field : new String[] {"channelCode", "coursewareName", "coursewareId", "deviceCode"}) {
                String value = form.getOrDefault(field, "");
                json.append('"').append(field).append("\":\"").append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",");
            }
            int count;
            synchronized (counts) {
                count = counts.merge(form.get("deviceCode") + "\n" + form.get("coursewareId"), 1, Integer::sum);
            }
            System.out.println("activation: " + form + " count=" + count);
            byte[] reply = json.append("\"count\":").append(count).append('}').toString().getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("activation server on 127.0.0.1:" + args[0]);
    }
}
