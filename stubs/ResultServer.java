/*
 * Stand-in for the school's server, which can't be had here. It answers the one call the app makes,
 * POST nos/saveresearchresult with the form fields nos_param1 and nos_param2: it keeps each result
 * in the order it came, prints it, and answers with how many results it holds for that nos_param1.
 *
 * Run: java stubs/ResultServer.java PORT   (the port of main_url in src/main/res/values/strings.xml)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ResultServer {
    public static void main(String[] args) throws IOException {
        List<Map<String, String>> results = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/nos/saveresearchresult", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            long held;
            synchronized (results) {
                results.add(form);
                held = results.stream().filter(r -> Objects.equals(r.get("nos_param1"), form.get("nos_param1"))).count();
            }
            System.out.println("nos_param1=" + form.get("nos_param1") + " nos_param2=" + form.get("nos_param2"));
            byte[] answer = ("saved " + held + " for " + form.get("nos_param1")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("listening on " + args[0]);
    }
}
