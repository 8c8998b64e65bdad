// Stand-in for every server the app names (news API, vendor config server): one local HTTP server
// on this machine, serving the data files under stubs/host/data. start() points the app's HTTP
// client at it through the system property prescreen.server.
package com.mivarex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubServer {

    public static final File DATA = findData();

    private final HttpServer mServer;
    private final String mPreviousServer = System.getProperty("prescreen.server");

    private StubServer(HttpServer server) {
        mServer = server;
    }

    /** Starts the server on a free loopback port and sets prescreen.server to it. */
    public static StubServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StubServer stub = new StubServer(server);
        // Each part of the app registers the routes of the server it talks to.
        UpgradeApi.register(server);
        NewsApi.register(server);
        server.start();
        System.setProperty("prescreen.server", stub.url());
        return stub;
    }

    public HttpServer server() {
        return mServer;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Stops the server and points the app back where it pointed before start(). */
    public void stop() {
        if (mPreviousServer == null) {
            System.clearProperty("prescreen.server");
        } else {
            System.setProperty("prescreen.server", mPreviousServer);
        }
        mServer.stop(0);
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static File findData() {
        File dir = new File("stubs/host/data");
        return dir.isDirectory() ? dir.getAbsoluteFile() : new File(System.getProperty("user.dir"), "stubs/host/data");
    }
}
