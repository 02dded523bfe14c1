/*
 * Answers the client's time, publish, subscribe and presence calls from an in-memory list of
 * published messages; unlike the real PubNub service, it accepts any publish key, subscribe key
 * and signature, and a presence call only gets an OK reply without changing any presence state.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stands in for the PubNub service that the served client com.pubnub:pubnub 3.7.10 calls over
 * plain http (new Pubnub(pub, sub) has SSL off). Its requests reach this server through the JVM's
 * http.proxyHost/http.proxyPort: GET /time/0, /publish/{pub}/{sub}/{sig}/{channel}/0/{message},
 * /v2/subscribe/{sub}/{channels}/0?tt=...(long poll) and /v2/presence/.../leave. Every published
 * message is relayed to the subscribers of its channel.
 */
class PubNub {
    private static final long WAIT_MILLIS = 20000;

    private final List<Object[]> messages = new ArrayList<>();
    private final Function<String, Map<String, String>> decoder;
    private long last;
    private boolean closed;

    PubNub(Function<String, Map<String, String>> decoder) {
        this.decoder = decoder;
    }

    synchronized long publish(String channel, JsonElement payload) {
        last = Math.max(last + 1, System.currentTimeMillis() * 10000);
        messages.add(new Object[]{channel, payload, last});
        String chloe = payload.isJsonObject() && payload.getAsJsonObject().has("chloe")
                ? " chloe=" + decoder.apply(payload.getAsJsonObject().get("chloe").getAsString()) : "";
        System.out.println("[backend] pubnub " + channel + ": " + payload + chloe);
        notifyAll();
        return last;
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** The reply for a PubNub request path, or null when the path is not one of PubNub's. */
    String handle(String path, Map<String, String> query) throws InterruptedException {
        String[] parts = path.split("/");
        if (parts.length > 2 && parts[1].equals("time")) {
            return "[" + now() + "]";
        }
        if (parts.length > 7 && parts[1].equals("publish")) {
            long tt = publish(decode(parts[5]), JsonParser.parseString(decode(parts[7])));
            return "[1,\"Sent\",\"" + tt + "\"]";
        }
        if (parts.length > 4 && parts[1].equals("v2") && parts[2].equals("subscribe")) {
            return subscribe(Arrays.asList(decode(parts[4]).split(",")), Long.parseLong(query.getOrDefault("tt", "0")), parts[3]);
        }
        if (parts.length > 2 && parts[1].equals("v2") && parts[2].equals("presence")) {
            return "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}";
        }
        return null;
    }

    private synchronized long now() {
        last = Math.max(last, System.currentTimeMillis() * 10000);
        return last;
    }

    private synchronized String subscribe(List<String> channels, long tt, String subscribeKey) throws InterruptedException {
        JsonArray found = new JsonArray();
        long until = System.currentTimeMillis() + WAIT_MILLIS;
        long next = tt == 0 ? now() : tt;
        while (tt != 0 && !closed) {
            for (Object[] m : messages) {
                if ((long) m[2] > tt && channels.contains((String) m[0])) {
                    JsonObject item = new JsonObject();
                    item.addProperty("a", "1");
                    item.addProperty("f", 0);
                    item.add("p", time((long) m[2]));
                    item.addProperty("k", subscribeKey);
                    item.addProperty("c", (String) m[0]);
                    item.add("d", (JsonElement) m[1]);
                    found.add(item);
                    next = (long) m[2];
                }
            }
            long left = until - System.currentTimeMillis();
            if (found.size() > 0 || left <= 0) {
                break;
            }
            wait(left);
        }
        JsonObject reply = new JsonObject();
        reply.add("t", time(next));
        reply.add("m", found);
        return reply.toString();
    }

    private static JsonObject time(long tt) {
        JsonObject t = new JsonObject();
        t.addProperty("t", String.valueOf(tt));
        t.addProperty("r", 1);
        return t;
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
