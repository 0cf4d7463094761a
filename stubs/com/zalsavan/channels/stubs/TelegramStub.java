/*
 * Stand-in for the Telegram Bot API, for tests and runs on this machine (api.telegram.org cannot be
 * reached here). It serves /bot<token>/getUpdates (long polling, honouring offset, limit and
 * timeout), sendMessage, sendChatAction and sendDocument (multipart), answering each with
 * {"ok":true,"result":...} and printing it; every stdin line becomes a text message update from
 * one user in a private chat.
 */
package com.zalsavan.channels.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class TelegramStub implements AutoCloseable {

    public static final long USER = 5550001L;
    public static final long BOT = 9990001L;

    private static final ObjectMapper JSON = new ObjectMapper();

    /** One accepted Bot API call: its method and parameters (a file part adds name and text). */
    public record Call(String method, Map<String, String> params) {}

    private final String token;
    private final MockWebServer server = new MockWebServer();
    private final List<ObjectNode> pending = new ArrayList<>();
    private int nextUpdateId = 100;
    private int nextMessageId = 1;
    private boolean closed;

    /** Calls other than getUpdates, in arrival order. */
    public final BlockingQueue<Call> calls = new LinkedBlockingQueue<>();

    public TelegramStub(String token, int port) throws IOException {
        this.token = token;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The value for TELEGRAM_API_BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    private MockResponse handle(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath().replaceFirst("\\?.*", "");
        String prefix = "/bot" + token + "/";
        if (!path.startsWith(prefix)) {
            return error(401, "Unauthorized");
        }
        String method = path.substring(prefix.length());
        Map<String, String> params;
        try {
            params = params(request);
        } catch (IOException e) {
            return error(400, "Bad Request: can't parse request body");
        }
        if (method.equals("getUpdates")) {
            return ok(getUpdates(params));
        }
        if (!params.containsKey("chat_id")) {
            return error(400, "Bad Request: chat_id is empty");
        }
        if (!String.valueOf(USER).equals(params.get("chat_id"))) {
            return error(400, "Bad Request: chat not found");
        }
        switch (method) {
            // The action parameter is not checked. Telegram refuses sendChatAction without one.
            case "sendChatAction" -> {
                System.out.println("bot is " + params.get("action"));
                calls.add(new Call(method, params));
                return ok(JSON.getNodeFactory().booleanNode(true));
            }
            case "sendMessage", "sendDocument" -> {
                // parse_mode and entities are ignored, so markup that Telegram would refuse with
                // "can't parse entities" is accepted here; only sendMessage's text length is
                // checked.
                String text = params.get("text");
                if (method.equals("sendMessage") && (text == null || text.isEmpty() || text.length() > 4096)) {
                    return error(400, "Bad Request: message text is empty or too long");
                }
                if (method.equals("sendDocument") && params.get("document") == null) {
                    return error(400, "Bad Request: there is no document in the request");
                }
                Integer replyTo = null;
                try {
                    JsonNode reply = JSON.readTree(params.getOrDefault("reply_parameters", "{}"));
                    if (reply.has("message_id")) replyTo = reply.get("message_id").asInt();
                } catch (IOException e) {
                    return error(400, "Bad Request: can't parse reply parameters");
                }
                calls.add(new Call(method, params));
                ObjectNode message = message(BOT, true);
                if (text != null) message.put("text", text);
                if (params.get("document") != null) {
                    message.putObject("document").put("file_id", "DOC" + message.get("message_id"))
                            .put("file_name", params.get("document"));
                }
                System.out.println("bot sent" + (replyTo != null ? " (reply to " + replyTo + ")" : "") + ": "
                        + (text != null ? text : "document " + params.get("document")));
                return ok(message);
            }
            default -> {
                return error(404, "Not Found");
            }
        }
    }

    private synchronized JsonNode getUpdates(Map<String, String> params) {
        // A negative offset confirms nothing here, so every pending update comes back. Telegram
        // reads a negative offset as counting from the end of the queue and forgets the updates
        // before it.
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        // Any limit is used as given, while Telegram accepts only 1 to 100.
        int limit = Integer.parseInt(params.getOrDefault("limit", "100"));
        long deadline = System.currentTimeMillis() + 1000L * Integer.parseInt(params.getOrDefault("timeout", "0"));
        // An offset confirms every update below it: they are never sent again.
        pending.removeIf(u -> u.get("update_id").asInt() < offset);
        while (pending.isEmpty() && !closed && System.currentTimeMillis() < deadline) {
            try {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Only message updates are ever queued, and an allowed_updates parameter is ignored.
        return JSON.valueToTree(pending.subList(0, Math.min(limit, pending.size())));
    }

    /** A new message from the user in the private chat, without content yet. */
    public synchronized ObjectNode newMessage() {
        return message(USER, false);
    }

    private synchronized ObjectNode message(long from, boolean bot) {
        ObjectNode message = JSON.createObjectNode();
        message.put("message_id", nextMessageId++);
        message.putObject("from").put("id", from).put("is_bot", bot).put("first_name", bot ? "Stub" : "Ada")
                .put("last_name", bot ? "Bot" : "Lovelace");
        message.putObject("chat").put("id", USER).put("type", "private").put("first_name", "Ada");
        message.put("date", System.currentTimeMillis() / 1000);
        return message;
    }

    /** Queues an update carrying {@code message}; returns its message id. */
    public synchronized int push(ObjectNode message) {
        ObjectNode update = JSON.createObjectNode();
        update.put("update_id", nextUpdateId++);
        update.set("message", message);
        pending.add(update);
        notifyAll();
        return message.get("message_id").asInt();
    }

    /** The user types {@code text}; returns the message id. */
    public int userSays(String text) {
        return push(newMessage().put("text", text));
    }

    private static Map<String, String> params(RecordedRequest request) throws IOException {
        Map<String, String> params = new HashMap<>();
        String type = request.getHeader("Content-Type");
        Buffer body = request.getBody();
        if (type != null && type.startsWith("multipart/")) {
            try (MultipartReader reader = new MultipartReader(body, type.replaceFirst(".*boundary=", ""))) {
                for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                    String disposition = part.headers().get("Content-Disposition");
                    String name = disposition.replaceFirst(".*; name=\"([^\"]*)\".*", "$1");
                    String content = part.body().readUtf8();
                    if (disposition.contains("filename=")) {
                        params.put(name, disposition.replaceFirst(".*filename=\"([^\"]*)\".*", "$1"));
                        params.put(name + "_content", content);
                    } else {
                        params.put(name, content);
                    }
                }
            }
        } else {
            String query = request.getRequestUrl() == null ? null : request.getRequestUrl().encodedQuery();
            for (String form : new String[] {query, body.readUtf8()}) {
                if (form == null || form.isEmpty()) continue;
                for (String pair : form.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return params;
    }

    private static MockResponse ok(JsonNode result) {
        ObjectNode root = JSON.createObjectNode();
        root.put("ok", true);
        root.set("result", result);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(root.toString());
    }

    private static MockResponse error(int code, String description) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody("{\"ok\":false,\"error_code\":" + code + ",\"description\":\"" + description + "\"}");
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        server.shutdown();
    }

    /** Args: [port]. Token from TELEGRAM_BOT_TOKEN, else 123456:local-token. */
    public static void main(String[] args) throws IOException {
        String token = System.getenv().getOrDefault("TELEGRAM_BOT_TOKEN", "123456:local-token");
        try (TelegramStub stub = new TelegramStub(token, args.length > 0 ? Integer.parseInt(args[0]) : 0)) {
            System.out.println("Telegram stand-in: TELEGRAM_API_BASE_URL=" + stub.baseUrl() + " TELEGRAM_BOT_TOKEN=" + token);
            System.out.println("Type a line to send it as user " + USER + " in a private chat.");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank()) stub.userSays(line);
            }
        }
    }
}
