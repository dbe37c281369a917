package apiserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's API server, on 127.0.0.1. It answers GET ...?service=NAME with the JSON
 * that the data file holds under "[NAME]" (the lines up to the next "[...]" line), and 404 for
 * any other service. The file is read again for every request, so edits show at once.
 * Run: java stubs/apiserver/ApiServer.java PORT DATA_FILE
 */
public class ApiServer {

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String service = query != null && query.startsWith("service=") ? query.substring(8) : "";
            String answer = read(data).get(service);
            byte[] body = (answer == null ? "{\"code\":404,\"msg\":\"no such service\",\"info\":[]}" : answer)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> read(Path data) throws IOException {
        Map<String, String> answers = new HashMap<>();
        String service = null;
        StringBuilder answer = new StringBuilder();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.startsWith("[") && line.endsWith("]") && !line.startsWith("[{")) {
                if (service != null) {
                    answers.put(service, answer.toString());
                }
                service = line.substring(1, line.length() - 1);
                answer.setLength(0);
            } else {
                answer.append(line).append('\n');
            }
        }
        if (service != null) {
            answers.put(service, answer.toString());
        }
        return answers;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }
}
