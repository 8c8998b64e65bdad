// Stand-in for the news API (device token, article stream, dislike; the paths OKHttpManager,
// Download and Utils name under https://open.snssdk.com) and for the vendor config server's news
// channel list (ChannelListManager), registered on StubServer. The articles and channels are read
// from stubs/host/data/news_articles.json and news_channels.json.
// - POST /access_token/register/device/v4/ (form): a new token that stays valid token_expires_in
//   seconds.
// - POST /data/stream/v3/ (form, access_token + category): ret 1 (and no data) for an unknown
//   or expired token;
//   otherwise the next page_size articles of the category ("__all__": every article) this token
//   has not been given yet, starting over when the category is used up, leaving out the articles
//   it disliked. behot_time is now minus the article's age, "{server}" in cover urls is this
//   server, and each article carries the common filter words plus "not interested in" its
//   source and its category.
// - POST /user/action/batch/v1/?access_token=... (JSON actions): records each dislike's group_id
//   for that token, answers ret 0.
// - POST /api/channellist/<app id>: the channel list (Code 0).
// - GET /news/image/<name>.png: a small PNG in a colour taken from the name.
// Tests may expire every token, refuse every token, or make the channel list fail for a number of
// requests; requests(path) tells how many requests each path got, lastDislike() the last
// dislike's body.
package com.mivarex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class NewsApi {

    public static final String TOKEN_PATH = "/access_token/register/device/v4/";
    public static final String STREAM_PATH = "/data/stream/v3/";
    public static final String DISLIKE_PATH = "/user/action/batch/v1/";
    public static final String CHANNEL_PATH = "/api/channellist/";
    public static final String IMAGE_PATH = "/news/image/";

    private static volatile NewsApi sLast;

    private final JsonObject mData;
    private final String mChannels;
    private final Map<String, Long> mTokenDue = new HashMap<>();
    private final Map<String, Integer> mCursor = new HashMap<>();
    private final Map<String, Set<Long>> mDisliked = new HashMap<>();
    private final Map<String, AtomicInteger> mCounts = new ConcurrentHashMap<>();
    private int mTokenSerial;
    private volatile boolean mRefuseTokens;
    private volatile int mChannelFailures;
    private volatile String mServerUrl;
    private volatile String mLastDislike;

    private NewsApi() throws IOException {
        mData = JsonParser.parseString(StubServer.readData("news_articles.json")).getAsJsonObject();
        mChannels = StubServer.readData("news_channels.json");
    }

    /** Adds the routes to server; the instance is also kept as last(). */
    public static NewsApi register(final HttpServer server) throws IOException {
        final NewsApi api = new NewsApi();
        route(server, api, TOKEN_PATH);
        route(server, api, STREAM_PATH);
        route(server, api, DISLIKE_PATH);
        route(server, api, CHANNEL_PATH);
        route(server, api, IMAGE_PATH);
        sLast = api;
        return api;
    }

    /** The API registered last (the running StubServer's). */
    public static NewsApi last() {
        return sLast;
    }

    private static void route(HttpServer server, final NewsApi api, final String path) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                api.count(path);
                api.mServerUrl = "http://" + exchange.getLocalAddress().getHostString() + ":"
                        + exchange.getLocalAddress().getPort();
                try {
                    api.handle(path, exchange);
                } catch (RuntimeException e) {
                    StubServer.send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }

    /** Every token given so far stops being valid. */
    public synchronized void expireTokens() {
        for (Map.Entry<String, Long> entry : mTokenDue.entrySet()) {
            entry.setValue(0L);
        }
    }

    /** While set, the stream refuses every token (ret 1). */
    public void setRefuseTokens(boolean refuse) {
        mRefuseTokens = refuse;
    }

    /** The next count channel list requests answer HTTP 500. */
    public void failChannelList(int count) {
        mChannelFailures = count;
    }

    /** How many requests the path (one of the *_PATH constants) got. */
    public int requests(String path) {
        AtomicInteger count = mCounts.get(path);
        return count == null ? 0 : count.get();
    }

    private void count(String path) {
        mCounts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
    }

    private void handle(String path, HttpExchange exchange) throws IOException {
        String body = StubServer.readBody(exchange);
        switch (path) {
            case TOKEN_PATH:
                StubServer.sendJson(exchange, register());
                break;
            case STREAM_PATH:
                Map<String, String> form = parseForm(body);
                StubServer.sendJson(exchange, stream(form.get("access_token"), form.get("category")));
                break;
            case DISLIKE_PATH:
                Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
                StubServer.sendJson(exchange, dislike(query.get("access_token"), body));
                break;
            case CHANNEL_PATH:
                if (mChannelFailures > 0) {
                    mChannelFailures--;
                    StubServer.send(exchange, 500, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
                } else {
                    StubServer.sendJson(exchange, mChannels);
                }
                break;
            default:
                StubServer.send(exchange, 200, "image/png", image(exchange.getRequestURI().getPath()));
                break;
        }
    }

    private synchronized String register() {
        String token = "token-" + (++mTokenSerial);
        long expiresIn = mData.get("token_expires_in").getAsLong();
        mTokenDue.put(token, System.currentTimeMillis() + expiresIn * 1000);
        JsonObject data = new JsonObject();
        data.addProperty("access_token", token);
        data.addProperty("expires_in", expiresIn);
        return answer(0, "success", data);
    }

    private synchronized boolean isValid(String token) {
        Long due = token == null ? null : mTokenDue.get(token);
        return !mRefuseTokens && due != null && System.currentTimeMillis() < due;
    }

    private synchronized String stream(String token, String category) {
        if (!isValid(token)) {
            return answer(1, "access_token is invalid", null);
        }
        JsonArray all = mData.getAsJsonArray("articles");
        JsonArray ofCategory = new JsonArray();
        for (JsonElement element : all) {
            String articleCategory = element.getAsJsonObject().get("category").getAsString();
            if ("__all__".equals(category) || articleCategory.equals(category)) {
                ofCategory.add(element);
            }
        }
        Set<Long> disliked = mDisliked.containsKey(token) ? mDisliked.get(token) : new HashSet<Long>();
        int pageSize = mData.get("page_size").getAsInt();
        String key = token + "/" + category;
        int cursor = mCursor.containsKey(key) ? mCursor.get(key) : 0;
        JsonArray page = new JsonArray();
        for (int seen = 0; seen < ofCategory.size() && page.size() < pageSize; seen++) {
            if (cursor >= ofCategory.size()) {
                cursor = 0;
            }
            JsonObject article = ofCategory.get(cursor++).getAsJsonObject();
            if (!disliked.contains(article.get("group_id").getAsLong())) {
                page.add(toReply(article));
            }
        }
        mCursor.put(key, cursor);
        return answer(0, "success", page);
    }

    private JsonObject toReply(JsonObject article) {
        JsonObject out = article.deepCopy();
        out.remove("age");
        out.addProperty("behot_time", System.currentTimeMillis() / 1000 - article.get("age").getAsLong());
        for (JsonElement cover : out.getAsJsonArray("cover_image_list")) {
            JsonObject image = cover.getAsJsonObject();
            image.addProperty("url", image.get("url").getAsString().replace("{server}", mServerUrl));
        }
        JsonArray words = mData.getAsJsonArray("filter_words").deepCopy();
        String prefix = mData.get("not_see_prefix").getAsString();
        words.add(filterWord("4:source", prefix + ":" + article.get("source").getAsString()));
        words.add(filterWord("5:category", prefix + ":" + article.get("category").getAsString()));
        out.add("filter_words", words);
        return out;
    }

    private static JsonObject filterWord(String id, String name) {
        JsonObject word = new JsonObject();
        word.addProperty("id", id);
        word.addProperty("name", name);
        word.addProperty("is_selected", false);
        return word;
    }

    /** The body of the last dislike request. */
    public String lastDislike() {
        return mLastDislike;
    }

    private synchronized String dislike(String token, String body) {
        mLastDislike = body;
        if (!isValid(token)) {
            return answer(1, "access_token is invalid", null);
        }
        JsonArray actions = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("actions");
        Set<Long> disliked = mDisliked.computeIfAbsent(token, k -> new HashSet<Long>());
        for (JsonElement action : actions) {
            disliked.add(action.getAsJsonObject().get("group_id").getAsLong());
        }
        return answer(0, "success", null);
    }

    private static String answer(int ret, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ret", ret);
        reply.addProperty("msg", msg);
        reply.addProperty("req_id", Long.toHexString(System.nanoTime()));
        if (data != null) {
            reply.add("data", data);
        }
        return new Gson().toJson(reply);
    }

    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(key, value);
        }
        return form;
    }
}
