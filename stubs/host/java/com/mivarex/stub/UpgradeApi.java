// Stand-in for the vendor config server's update check (POST /api/checkcfg/<app id>) and its APK
// download (GET /download/<file>), registered on StubServer. The latest version, its description
// and its APK file are read from stubs/host/data/upgrade.json; the check answers with them only
// when that version is newer than the request's "keywords", and the download serves the file,
// from a byte offset when the request has a Range header.
package com.mivarex.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class UpgradeApi {

    public static void register(HttpServer server) {
        server.createContext("/api/checkcfg/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                check(exchange);
            }
        });
        server.createContext("/download/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                download(exchange);
            }
        });
    }

    private static void check(HttpExchange exchange) throws IOException {
        JsonObject request = new JsonParser().parse(StubServer.readBody(exchange)).getAsJsonObject();
        String current = request.has("keywords") ? request.get("keywords").getAsString() : "0";
        JsonObject latest = new JsonParser().parse(StubServer.readData("upgrade.json")).getAsJsonObject();
        String version = latest.get("KeyWords").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("Code", 0);
        if (compareVersions(version, current) > 0) {
            String file = latest.get("File").getAsString();
            JsonObject data = new JsonObject();
            data.addProperty("KeyWords", version);
            data.addProperty("Description", latest.get("Description").getAsString());
            data.addProperty("FileUrl", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/download/" + file);
            data.addProperty("FileLen", new File(StubServer.DATA, file).length());
            answer.addProperty("Message", "new version");
            answer.add("Data", data);
        } else {
            answer.addProperty("Message", "latest version");
        }
        StubServer.sendJson(exchange, answer.toString());
    }

    /** Compares dotted versions number by number ("2.10.0" is newer than "2.9.1"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        File file = new File(StubServer.DATA, name);
        if (name.contains("/") || !file.isFile()) {
            StubServer.send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the open-ended form bytes=N- sets an offset; any other Range, such as bytes=0-99,
        // gets the whole file with 200, which HTTP allows a server to do.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring("bytes=".length(), range.length() - 1));
        }
        if (from >= length && from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        OutputStream out = exchange.getResponseBody();
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(from);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
