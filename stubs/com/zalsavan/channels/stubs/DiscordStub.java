/*
 * Stand-in for Discord's REST API and Gateway, for tests and runs on this machine (Discord's
 * servers cannot be reached here). GET {base}/gateway/bot answers its own WebSocket URL; the
 * Gateway sends HELLO, acks heartbeats, answers a valid IDENTIFY with READY (closes 4004 on a wrong
 * token) and turns every stdin line into a MESSAGE_CREATE from a user; the line /close closes the
 * session as the server does to force a reconnect. POST
 * {base}/channels/{id}/messages records and prints the bot's message and, as Discord does,
 * dispatches it back as a MESSAGE_CREATE authored by the bot.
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
import java.time.OffsetDateTime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class DiscordStub implements AutoCloseable {

    public static final String CHANNEL = "900000000000000001";
    public static final String USER = "700000000000000001";
    public static final String BOT_USER = "800000000000000001";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String botToken;
    private final long heartbeatIntervalMs;
    private final MockWebServer server = new MockWebServer();
    private final AtomicInteger seq = new AtomicInteger();
    private final AtomicLong ids = new AtomicLong(1_000_000_000_000_000_000L);
    private volatile WebSocket session;

    /** IDENTIFY payloads ("d") received. */
    public final BlockingQueue<JsonNode> identifies = new LinkedBlockingQueue<>();
    /** The "d" of each heartbeat received (the client's last sequence, or null). */
    public final BlockingQueue<JsonNode> heartbeats = new LinkedBlockingQueue<>();
    /** Bodies of accepted message POSTs. */
    public final BlockingQueue<JsonNode> posts = new LinkedBlockingQueue<>();

    public DiscordStub(String botToken, long heartbeatIntervalMs, int port) throws IOException {
        this.botToken = botToken;
        this.heartbeatIntervalMs = heartbeatIntervalMs;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The value for DISCORD_REST_BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/api/v10";
    }

    public boolean ready() {
        return session != null;
    }

    private MockResponse handle(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath();
        if (path.startsWith("/gateway")) {
            return new MockResponse().withWebSocketUpgrade(new Gateway());
        }
        if (!("Bot " + botToken).equals(request.getHeader("Authorization"))) {
            return json(401, "{\"message\":\"401: Unauthorized\",\"code\":0}");
        }
        if (path.equals("/api/v10/gateway/bot")) {
            return json(200, "{\"url\":\"ws://127.0.0.1:" + server.getPort() + "/gateway\",\"shards\":1}");
        }
        if (path.matches("/api/v10/channels/[^/]+/messages") && "POST".equals(request.getMethod())) {
            if (!path.equals("/api/v10/channels/" + CHANNEL + "/messages")) {
                return json(404, "{\"message\":\"Unknown Channel\",\"code\":10003}");
            }
            JsonNode body;
            try {
                body = JSON.readTree(request.getBody().readUtf8());
            } catch (IOException e) {
                return json(400, "{\"message\":\"400: Bad Request\",\"code\":50109}");
            }
            String content = body.path("content").asText("");
            // Empty content is refused with 50035 here. Real Discord accepts a message without
            // content when it carries embeds or files, but this stub reads no field other than
            // content.
            if (content.isEmpty() || content.length() > 2000) {
                return json(400, "{\"message\":\"Invalid Form Body\",\"code\":50035}");
            }
            posts.add(body);
            System.out.println("bot in " + CHANNEL + " (reply to "
                    + body.path("message_reference").path("message_id").asText("-") + "): " + content);
            ObjectNode message = message(BOT_USER, "stub-bot", true, content);
            dispatch("MESSAGE_CREATE", message);
            return json(200, message.toString());
        }
        return json(404, "{\"message\":\"404: Not Found\",\"code\":0}");
    }

    /** A user posts {@code text} in the channel; returns the new message id. */
    public String userSays(String text) {
        ObjectNode message = message(USER, "stub-user", false, text);
        dispatch("MESSAGE_CREATE", message);
        return message.path("id").asText();
    }

    /** The server closes the current Gateway session with {@code code}. */
    public void closeSession(int code, String reason) {
        WebSocket ws = session;
        session = null;
        if (ws != null) ws.close(code, reason);
    }

    private ObjectNode message(String authorId, String name, boolean bot, String content) {
        ObjectNode message = JSON.createObjectNode();
        message.put("id", String.valueOf(ids.incrementAndGet()));
        message.put("channel_id", CHANNEL);
        message.putObject("author").put("id", authorId).put("username", name).put("bot", bot);
        message.put("content", content);
        message.put("timestamp", OffsetDateTime.now().toString());
        return message;
    }

    private void dispatch(String type, ObjectNode data) {
        WebSocket ws = session;
        if (ws == null) {
            System.out.println("(no Gateway session; event dropped)");
            return;
        }
        ObjectNode frame = JSON.createObjectNode();
        frame.put("op", 0);
        frame.put("t", type);
        frame.put("s", seq.incrementAndGet());
        frame.set("d", data);
        ws.send(frame.toString());
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private final class Gateway extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            ws.send("{\"op\":10,\"d\":{\"heartbeat_interval\":" + heartbeatIntervalMs + "}}");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            JsonNode frame;
            try {
                frame = JSON.readTree(text);
            } catch (IOException e) {
                ws.close(4002, "Decode error");
                return;
            }
            switch (frame.path("op").asInt(-1)) {
                case 1 -> {
                    heartbeats.add(frame.path("d"));
                    System.out.println("heartbeat (s=" + frame.path("d") + ") acked");
                    // Heartbeats are only acknowledged. Discord drops a connection that stops
                    // heartbeating, but this stub never closes a session for a missed one.
                    ws.send("{\"op\":11}");
                }
                case 2 -> {
                    identifies.add(frame.path("d"));
                    if (!botToken.equals(frame.path("d").path("token").asText())) {
                        ws.close(4004, "Authentication failed.");
                        return;
                    }
                    session = ws;
                    ObjectNode ready = JSON.createObjectNode();
                    // READY carries only v, user and session_id. Real Discord also sends guilds
                    // and a resume gateway URL.
                    ready.put("v", 10);
                    ready.putObject("user").put("id", BOT_USER).put("username", "stub-bot").put("bot", true);
                    ready.put("session_id", "stub-session");
                    dispatch("READY", ready);
                    System.out.println("IDENTIFY accepted (intents " + frame.path("d").path("intents") + "), READY sent");
                }
                // Any other opcode closes the session with 4001, including Resume (6) and presence
                // updates (3), which real Discord accepts. After a dropped session, the only way
                // back here is a fresh IDENTIFY.
                default -> ws.close(4001, "Unknown opcode.");
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            if (session == ws) session = null;
            ws.close(1000, null);
        }
    }

    /** Args: [port]. Token from DISCORD_BOT_TOKEN, else local-bot-token; heartbeats every 5 s. */
    public static void main(String[] args) throws IOException {
        String token = System.getenv().getOrDefault("DISCORD_BOT_TOKEN", "local-bot-token");
        try (DiscordStub stub = new DiscordStub(token, 5000, args.length > 0 ? Integer.parseInt(args[0]) : 0)) {
            System.out.println("Discord stand-in: DISCORD_REST_BASE_URL=" + stub.baseUrl() + " DISCORD_BOT_TOKEN=" + token);
            System.out.println("Type a line to post it as user " + USER + " in channel " + CHANNEL + ", /close to drop the session.");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.equals("/close")) stub.closeSession(1001, "Going away.");
                else if (!line.isBlank()) stub.userSays(line);
            }
        }
    }
}
