/*
 * Stand-in for Slack's Web API and Socket Mode, for tests and runs on this machine (Slack's
 * servers cannot be reached here). It serves POST {base}/apps.connections.open (app token) and
 * POST {base}/chat.postMessage (bot token), sends "hello" to each Socket Mode connection, turns
 * every stdin line into an events_api envelope with a user's message, notes the acks, and posts
 * the bot's own messages back as bot message events, as Slack does.
 */
package com.zalsavan.channels.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class SlackStub implements AutoCloseable {

    public static final String CHANNEL = "C0STUB";
    public static final String USER = "U0USER";
    public static final String BOT_ID = "B0BOT";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String botToken;
    private final String appToken;
    private final MockWebServer server = new MockWebServer();
    private final AtomicLong clock = new AtomicLong(1_700_000_000L);
    private volatile WebSocket socket;

    /** Envelope ids the channel acknowledged. */
    public final BlockingQueue<String> acks = new LinkedBlockingQueue<>();
    /** Bodies of accepted chat.postMessage calls. */
    public final BlockingQueue<JsonNode> posts = new LinkedBlockingQueue<>();

    public SlackStub(String botToken, String appToken, int port) throws IOException {
        this.botToken = botToken;
        this.appToken = appToken;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The value for SLACK_WEB_API_BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/api";
    }

    public boolean connected() {
        return socket != null;
    }

    private MockResponse handle(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath();
        String auth = request.getHeader("Authorization");
        if (path.equals("/api/apps.connections.open")) {
            if (!("Bearer " + appToken).equals(auth) || !appToken.startsWith("xapp-")) {
                return json("{\"ok\":false,\"error\":\"invalid_auth\"}");
            }
            return json("{\"ok\":true,\"url\":\"" + "ws://127.0.0.1:" + server.getPort() + "/link" + "\"}");
        }
        if (path.startsWith("/link")) {
            return new MockResponse().withWebSocketUpgrade(new Link());
        }
        if (path.equals("/api/chat.postMessage")) {
            // Only the xoxb- prefix and an exact match are checked. Slack also accepts user tokens
            // (xoxp-) for chat.postMessage, and this stub refuses them.
            if (!("Bearer " + botToken).equals(auth) || !botToken.startsWith("xoxb-")) {
                return json("{\"ok\":false,\"error\":\"invalid_auth\"}");
            }
            try {
                JsonNode body = JSON.readTree(request.getBody().readUtf8());
                // Only the channel id CHANNEL is known here. Slack also accepts a channel name for
                // this field.
                if (!CHANNEL.equals(body.path("channel").asText())) {
                    return json("{\"ok\":false,\"error\":\"channel_not_found\"}");
                }
                String ts = nextTs();
                posts.add(body);
                System.out.println("bot posted in " + CHANNEL + " thread " + body.path("thread_ts").asText("-")
                        + ": " + body.path("text").asText());
                ObjectNode event = message(body.path("text").asText(), ts);
                event.put("bot_id", BOT_ID);
                if (body.hasNonNull("thread_ts")) event.put("thread_ts", body.get("thread_ts").asText());
                push(event);
                return json("{\"ok\":true,\"channel\":\"" + CHANNEL + "\",\"ts\":\"" + ts + "\"}");
            } catch (IOException e) {
                return json("{\"ok\":false,\"error\":\"invalid_json\"}");
            }
        }
        return new MockResponse().setResponseCode(404).setBody("{\"ok\":false,\"error\":\"unknown_method\"}");
    }

    /** A person types {@code text} in the channel; returns the message's ts. */
    public String userSays(String text) {
        String ts = nextTs();
        ObjectNode event = message(text, ts);
        event.put("user", USER);
        push(event);
        return ts;
    }

    /** Asks the client to reconnect, as Slack does before it recycles a connection. */
    public void disconnect() {
        WebSocket ws = socket;
        socket = null;
        // Only the disconnect notice is sent, and the socket stays open. Later pushes are dropped
        // until a new connection opens, whereas Slack closes the old connection itself.
        if (ws != null) ws.send("{\"type\":\"disconnect\",\"reason\":\"refresh_requested\"}");
    }

    private ObjectNode message(String text, String ts) {
        ObjectNode event = JSON.createObjectNode();
        event.put("type", "message");
        event.put("channel", CHANNEL);
        event.put("text", text);
        event.put("ts", ts);
        return event;
    }

    private void push(ObjectNode event) {
        ObjectNode envelope = JSON.createObjectNode();
        envelope.put("envelope_id", UUID.randomUUID().toString());
        envelope.put("type", "events_api");
        envelope.putObject("payload").put("type", "event_callback").set("event", event);
        WebSocket ws = socket;
        if (ws == null) {
            System.out.println("(no Socket Mode connection; message dropped)");
        } else {
            // Each envelope is sent once. Slack redelivers an envelope that is not acknowledged,
            // but here an ack is only recorded in acks.
            ws.send(envelope.toString());
        }
    }

    private String nextTs() {
        return clock.incrementAndGet() + ".000100";
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private final class Link extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            socket = ws;
            ws.send("{\"type\":\"hello\",\"num_connections\":1}");
            System.out.println("Socket Mode client connected");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                String id = JSON.readTree(text).path("envelope_id").asText(null);
                if (id != null) {
                    acks.add(id);
                    System.out.println("acknowledged envelope " + id);
                }
            } catch (IOException e) {
                System.out.println("unreadable frame from client: " + text);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            if (socket == ws) socket = null;
            ws.close(1000, null);
        }
    }

    /** Args: [port]. Tokens from SLACK_BOT_TOKEN / SLACK_APP_TOKEN, else xoxb-local / xapp-local. */
    public static void main(String[] args) throws IOException {
        String bot = System.getenv().getOrDefault("SLACK_BOT_TOKEN", "xoxb-local");
        String app = System.getenv().getOrDefault("SLACK_APP_TOKEN", "xapp-local");
        try (SlackStub stub = new SlackStub(bot, app, args.length > 0 ? Integer.parseInt(args[0]) : 0)) {
            System.out.println("Slack stand-in: SLACK_WEB_API_BASE_URL=" + stub.baseUrl()
                    + " SLACK_BOT_TOKEN=" + bot + " SLACK_APP_TOKEN=" + app);
            System.out.println("Type a line to post it as user " + USER + " in " + CHANNEL + ".");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank()) stub.userSays(line);
            }
        }
    }
}
