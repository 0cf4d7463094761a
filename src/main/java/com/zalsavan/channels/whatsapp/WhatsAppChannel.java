/*
 * Connects the shared channel API to the WhatsApp Cloud API. start() resolves a config and starts
 * a JDK HTTP server whose single context routes requests to handleWebhook. A GET answers the
 * subscription check, while a POST body is checked against an HMAC-SHA256 signature before being
 * acknowledged and parsed by handlePayload. handlePayload walks entries and changes and passes
 * each text message to deliver for the context. send() builds a JSON text message and posts it
 * synchronously with the java.net.http client, but only while the running flag set after a
 * successful start is true; stop() clears the flag and stops the server.
 */
package com.zalsavan.channels.whatsapp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsavan.channels.annotation.Channel;
import com.zalsavan.channels.api.ChannelAdapter;
import com.zalsavan.channels.api.ChannelCapabilities;
import com.zalsavan.channels.api.ChannelContext;
import com.zalsavan.channels.api.UnifiedMessage;
import com.zalsavan.channels.api.UnifiedResponse;
import com.zalsavan.channels.model.ChannelError;
import com.zalsavan.channels.model.MessageMeta;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WhatsApp Cloud API adapter — signed webhook for inbound + Graph API for outbound.
 *
 * <p>Inbound: a JDK {@link HttpServer} at {@code webhookPath}. GET answers the subscription
 * check ({@code hub.mode=subscribe}, {@code hub.verify_token}) with {@code hub.challenge}. POST
 * must carry {@code X-Hub-Signature-256: sha256=<hex HMAC-SHA256 of the body>} keyed with the
 * app secret; text messages of a verified POST are delivered.
 *
 * <p>Outbound: {@code POST {graphBaseUrl}/{phoneNumberId}/messages} with the access token,
 * replying via {@code context.message_id}.
 *
 * <p>Environment variables: {@code WHATSAPP_ACCESS_TOKEN}, {@code WHATSAPP_PHONE_NUMBER_ID},
 * {@code WHATSAPP_VERIFY_TOKEN}, {@code WHATSAPP_APP_SECRET} (required);
 * {@code WHATSAPP_GRAPH_BASE_URL}, {@code WHATSAPP_WEBHOOK_PORT}, {@code WHATSAPP_WEBHOOK_PATH},
 * {@code WHATSAPP_WEBHOOK_BIND_ADDRESS} (optional).
 */
@Channel(id = WhatsAppChannel.ID, displayName = "WhatsApp")
public class WhatsAppChannel implements ChannelAdapter {

    static final String ID = "whatsapp";
    private static final Logger log = LoggerFactory.getLogger(WhatsAppChannel.class);

    /** WhatsApp's text message body limit. */
    static final long MAX_MESSAGE_LENGTH = 4096L;
    /**
     * Header that carries the webhook signature in the form sha256=<hex>.
     */
    static final String SIGNATURE_HEADER = "X-Hub-Signature-256";

    /**
     * Config given at construction; when null, start() reads the environment.
     */
    private final WhatsAppChannelConfig initialConfig;
    private final HttpClient httpClient;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Set only after the webhook server has started; send() drops responses while it is false.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Written by start() and read on the HTTP server's threads, hence volatile.
     */
    private volatile WhatsAppChannelConfig active;
    private volatile ChannelContext context;
    private volatile HttpServer server;

    public WhatsAppChannel() {
        this(null);
    }

    public WhatsAppChannel(WhatsAppChannelConfig config) {
        this(config, HttpClient.newHttpClient());
    }

    /**
     * Package-private so tests can supply their own HttpClient for outbound calls.
     */
    WhatsAppChannel(WhatsAppChannelConfig config, HttpClient httpClient) {
        this.initialConfig = config;
        this.httpClient = httpClient;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "WhatsApp";
    }

    @Override
    public ChannelCapabilities capabilities() {
        // Declares only the message length limit.
        return ChannelCapabilities.builder()
                .maxMessageLength(MAX_MESSAGE_LENGTH)
                .build();
    }

    @Override
    public void start(ChannelContext context) {
        // Stored before config resolution so the fatal errors below reach the caller's context.
        this.context = context;
        WhatsAppChannelConfig resolved = initialConfig != null
                ? initialConfig
                : WhatsAppChannelConfig.fromEnvironment().orElse(null);
        if (resolved == null) {
            context.onError(ChannelError.fatal(ID,
                    "WhatsApp channel config missing — set WHATSAPP_ACCESS_TOKEN, WHATSAPP_PHONE_NUMBER_ID, "
                            + "WHATSAPP_VERIFY_TOKEN and WHATSAPP_APP_SECRET or pass a config record.",
                    null));
            return;
        }
        // Set before the server starts, because handleWebhook reads active on the server's threads
        // as soon as requests arrive.
        this.active = resolved;
        try {
            // A backlog of 0 leaves the queue length to the system default.
            HttpServer srv = HttpServer.create(new InetSocketAddress(
                    resolved.webhookBindAddress(), resolved.webhookPort()), 0);
            // The context matches the configured path and any path below it, and each such request
            // goes to handleWebhook.
            srv.createContext(resolved.webhookPath(), this::handleWebhook);
            srv.start();
            // server is recorded only once start() succeeded, so stop() has nothing to stop after
            // a failed bind.
            this.server = srv;
        } catch (IOException e) {
            context.onError(ChannelError.fatal(ID,
                    "Failed to open WhatsApp webhook on port " + resolved.webhookPort() + ": "
                            + e.getMessage(), e));
            return;
        }
        // A bind failure returns above, leaving running false and isRunning() reporting the
        // channel as stopped.
        this.running.set(true);
        log.info("WhatsApp channel started — webhook on {}:{}{} (access token ...{}).",
                resolved.webhookBindAddress(), resolved.webhookPort(), resolved.webhookPath(),
                resolved.accessTokenSuffix());
    }

    @Override
    public void stop() {
        // Cleared first so send() stops posting before the server goes away.
        running.set(false);
        HttpServer srv = server;
        if (srv != null) {
            // A delay of 0 stops the server without waiting for exchanges in progress to finish.
            srv.stop(0);
            server = null;
        }
        log.info("WhatsApp channel stopped");
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void send(UnifiedResponse response) {
        if (!running.get()) {
            log.warn("WhatsApp channel not running — dropping response for {}",
                    response.conversationId());
            return;
        }
        WhatsAppChannelConfig cfg = active;
        if (cfg == null) {
            log.warn("send() called before start() completed — dropping");
            return;
        }
        // Null or blank text sends nothing and reports no error.
        if (response.text() == null || response.text().isBlank()) {
            log.debug("WhatsApp send: empty text — skipping");
            return;
        }
        ObjectNode body = mapper.createObjectNode();
        body.put("messaging_product", "whatsapp");
        // conversationId is the sender's number taken from the inbound from field, so the reply
        // goes back to that number.
        body.put("to", response.conversationId());
        body.put("type", "text");
        body.putObject("text").put("body", response.text());
        String replyTo = response.hints() != null ? response.hints().replyToMessageId() : null;
        // A reply hint becomes context.message_id, sending the text as a reply to that message;
        // without it a plain message is sent.
        if (replyTo != null && !replyTo.isBlank()) {
            body.putObject("context").put("message_id", replyTo);
        }
        // The caller's thread blocks until the Graph API answers.
        HttpRequest request = HttpRequest.newBuilder(
                        URI.create(cfg.graphBaseUrl() + "/" + cfg.phoneNumberId() + "/messages"))
                .header("Authorization", "Bearer " + cfg.accessToken())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        try {
            HttpResponse<String> resp = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Integer division maps every 2xx status to 2, e.g. 201/100 = 2 but 404/100 = 4; any
            // other status is reported as a transient error.
            if (resp.statusCode() / 100 != 2) {
                log.warn("WhatsApp POST /messages failed: HTTP {} — {}", resp.statusCode(), resp.body());
                reportTransient("messages POST failed: HTTP " + resp.statusCode(), null);
                return;
            }
            log.debug("Sent WhatsApp message to '{}' (reply_to={})", response.conversationId(), replyTo);
        } catch (IOException e) {
            log.error("WhatsApp messages POST threw", e);
            reportTransient("messages POST IO error: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            reportTransient("messages POST interrupted", e);
        }
    }

    /**
     * Before start() sets a context, transient errors are dropped.
     */
    private void reportTransient(String message, Throwable cause) {
        ChannelContext ctx = context;
        if (ctx != null) ctx.onError(ChannelError.transient_(ID, message, cause));
    }

    // ─── Inbound: webhook ──────────────────────────────────────────────

    private void handleWebhook(HttpExchange exchange) throws IOException {
        // try-with-resources closes the exchange on every path, including the early returns and
        // thrown exceptions.
        try (exchange) {
            // Requests only arrive after start() has set active, so cfg is set here.
            WhatsAppChannelConfig cfg = active;
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                // Each pair is decoded in parseQuery after splitting the raw query, so an encoded
                // & or = inside a value does not split it.
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                String challenge = query.get("hub.challenge");
                // All three conditions must hold; a missing verify token fails the equals check,
                // and the challenge is echoed unchanged as the body.
                if ("subscribe".equals(query.get("hub.mode"))
                        && cfg.verifyToken().equals(query.get("hub.verify_token"))
                        && challenge != null) {
                    respond(exchange, 200, challenge);
                } else {
                    log.warn("WhatsApp: webhook verification refused");
                    respond(exchange, 403, "forbidden");
                }
                return;
            }
            // Any method other than GET or POST gets 405.
            if (!"POST".equals(method)) {
                respond(exchange, 405, "method not allowed");
                return;
            }
            // The raw bytes are kept because the signature covers the exact body as sent, before
            // any JSON parsing.
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if (!signatureValid(cfg.appSecret(), raw,
                    exchange.getRequestHeaders().getFirst(SIGNATURE_HEADER))) {
                log.warn("WhatsApp: webhook POST with missing or wrong signature dropped");
                respond(exchange, 403, "forbidden");
                return;
            }
            // The 200 is written and its stream closed before parsing, so the sender is answered
            // even when delivery takes long or the JSON is malformed.
            respond(exchange, 200, "ok");
            handlePayload(raw);
        }
    }

    /** Checks {@code sha256=<hex HMAC-SHA256(body, appSecret)>} in constant time. */
    static boolean signatureValid(String appSecret, byte[] body, String header) {
        // A missing header, or one without the sha256= prefix, fails at once.
        if (header == null || !header.startsWith("sha256=")) return false;
        // HexFormat.of() emits lowercase hex and the given digest is lowercased too, so letter
        // case in the header does not matter.
        byte[] expected = HexFormat.of().formatHex(hmacSha256(appSecret, body))
                .getBytes(StandardCharsets.US_ASCII);
        byte[] given = header.substring("sha256=".length()).toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.US_ASCII);
        // isEqual also returns false when the lengths differ, so a truncated or padded digest
        // fails.
        return MessageDigest.isEqual(expected, given);
    }

    static byte[] hmacSha256(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The app secret's UTF-8 bytes form the HMAC key.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is a standard JDK algorithm, so its absence is raised as an unchecked
            // error rather than handled.
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    private void handlePayload(byte[] raw) {
        JsonNode root;
        try {
            // A body that is signed but not valid JSON is logged and dropped; the sender has
            // already had its 200.
            root = mapper.readTree(raw);
        } catch (IOException e) {
            log.warn("WhatsApp: malformed webhook body: {}", e.getMessage());
            return;
        }
        // path() returns a missing node for absent fields, and iterating it yields nothing, so a
        // payload without entry, changes, contacts or messages delivers nothing.
        for (JsonNode entry : root.path("entry")) {
            for (JsonNode change : entry.path("changes")) {
                JsonNode value = change.path("value");
                // Display names are collected per change from contacts, keyed by wa_id, so deliver
                // can look up the sender by the message's from number.
                Map<String, String> names = new HashMap<>();
                for (JsonNode contact : value.path("contacts")) {
                    names.put(contact.path("wa_id").asText(""),
                            contact.path("profile").path("name").asText(null));
                }
                for (JsonNode msg : value.path("messages")) {
                    // Only text messages are delivered; other types are logged and skipped.
                    if (!"text".equals(msg.path("type").asText(""))) {
                        log.debug("WhatsApp: ignoring message type='{}'", msg.path("type").asText(""));
                        continue;
                    }
                    deliver(msg, names);
                }
            }
        }
    }

    private void deliver(JsonNode msg, Map<String, String> names) {
        String from = msg.path("from").asText(null);
        // The sender doubles as the conversation id, so a message without one cannot be answered
        // and is dropped.
        if (from == null || from.isBlank()) {
            log.debug("WhatsApp: dropping message without sender");
            return;
        }
        // A missing or zero timestamp falls back to the current time; a value of 1700000000
        // becomes that epoch second.
        long epochSeconds = msg.path("timestamp").asLong(0L);
        // The id of the message being replied to becomes replyToMessageId and the message's own id
        // the platform id; senderName is null when no contact matched.
        UnifiedMessage unified = UnifiedMessage.builder()
                .channelId(ID)
                .senderId(from)
                .senderName(names.get(from))
                .conversationId(from)
                .text(msg.path("text").path("body").asText(""))
                .meta(new MessageMeta(msg.path("context").path("id").asText(null), null,
                        msg.path("id").asText(null), Map.of()))
                .timestamp(epochSeconds > 0 ? Instant.ofEpochSecond(epochSeconds) : Instant.now())
                .build();
        ChannelContext ctx = this.context;
        if (ctx != null) ctx.onMessage(unified);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> out = new HashMap<>();
        // A request without a query yields an empty map, so the GET check refuses it.
        if (rawQuery == null) return out;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without = is skipped; a repeated key keeps its last value.
            if (eq < 0) continue;
            // URLDecoder turns + into a space as well as decoding percent escapes.
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The exact byte length is sent as Content-Length before the body is written.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
