/*
 * Serves one upstream host on a loopback port. The constructor binds the socket and starts accept
 * on the executor, and accept hands every connection to forward. forward parses one HTTP/1.1
 * request, replays it through SkyShieldTool.domainRequestManager.client and writes back the answer
 * with its own Content-Length and Connection: close. stop closes the socket, which ends accept,
 * and interrupts any open forwards.
 */
package cn.alnozo.skyshield.proxy;

import cn.alnozo.skyshield.SkyShieldTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A local HTTP server on 127.0.0.1 in front of one host: each request it gets is sent on to the
 * host (http or https) through the SDK's check client, built by the check that precedes every
 * proxy, which resolves through the DNS list when one is set, and the host's answer is returned.
 * One request a connection.
 */
public class ProxyServer {
    /** The local port. */
    public int port;
    private final String host;
    private final ServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ProxyServer(int port, String host) throws IOException {
        this.host = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        serverSocket = new ServerSocket();
        // Set before bind, so a port just released by stop can be bound again at once.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        this.port = serverSocket.getLocalPort();
        executor.execute(this::accept);
    }

    /** The address the app sends its requests to. */
    public String address() {
        return "http://127.0.0.1:" + port;
    }

    /** Stops the server; its port is free again on return. */
    public void stop() {
        try {
            serverSocket.close();
            executor.shutdownNow();
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(() -> forward(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void forward(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            // A request line such as "POST /api?x=1 HTTP/1.1" splits into the method at [0] and
            // the path with its query at [1]; the version is not used.
            String[] requestLine = readLine(in).split(" ");
            Headers.Builder headers = new Headers.Builder();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                headers.add(line);
            }
            Headers received = headers.build();
            String length = received.get("Content-Length");
            // The body is read only by Content-Length, exactly that many bytes; without the header
            // it is empty.
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    throw new IOException("Request body cut short");
                }
                read += n;
            }
            String type = received.get("Content-Type");
            // OkHttp refuses a body on GET and HEAD, so those methods get null.
            boolean noBody = requestLine[0].equals("GET") || requestLine[0].equals("HEAD");
            RequestBody requestBody = noBody ? null : RequestBody.create(body, type == null ? null : MediaType.parse(type));
            // Host and Connection would describe the local hop, OkHttp recomputes Content-Length
            // from the body, and dropping Accept-Encoding lets OkHttp request gzip itself and
            // decode it.
            Request request = new Request.Builder().url(host + requestLine[1])
                    .headers(received.newBuilder().removeAll("Host").removeAll("Connection")
                            .removeAll("Content-Length").removeAll("Accept-Encoding").build())
                    .method(requestLine[0], requestBody).build();
            StringBuilder head = new StringBuilder();
            byte[] answer;
            try (Response response = SkyShieldTool.domainRequestManager.client.newCall(request).execute()) {
                // The whole body is buffered so that its decoded length can be sent as
                // Content-Length.
                answer = response.body().bytes();
                head.append("HTTP/1.1 ").append(response.code()).append(' ').append(response.message()).append("\r\n");
                // Transfer-Encoding, Content-Encoding and Content-Length no longer match the
                // decoded, buffered body, and Connection is replaced by close below.
                Headers responseHeaders = response.headers().newBuilder().removeAll("Transfer-Encoding")
                        .removeAll("Content-Length").removeAll("Content-Encoding").removeAll("Connection").build();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    head.append(responseHeaders.name(i)).append(": ").append(responseHeaders.value(i)).append("\r\n");
                }
            } catch (IOException e) {
                // An upstream failure becomes a 502 whose body is the exception message, or "null"
                // if the exception has none.
                answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                head.append("HTTP/1.1 502 Bad Gateway\r\n");
            }
            head.append("Content-Length: ").append(answer.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(answer);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // The app's connection broke or sent no HTTP request: nothing to answer.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Stops at LF and drops every CR, so both CRLF and a bare LF end a line; end of stream
        // before an LF throws.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("Connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }
}
