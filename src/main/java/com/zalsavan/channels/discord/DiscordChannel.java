/*
 * Connects a bot to Discord's Gateway over a WebSocket to receive messages, and posts replies
 * through the REST API. start() resolves the config, fetches the Gateway URL with a blocking HTTP
 * call, creates the heartbeat executor and opens the socket. GatewayListener then feeds each text
 * frame to handleGatewayFrame, which records the sequence number, answers HELLO with heartbeats
 * plus one IDENTIFY, and turns MESSAGE_CREATE dispatches into UnifiedMessages for the
 * ChannelContext. send() is accepted only while running, and each response becomes one JSON POST.
 * The listener reconnects on most server closes and calls stop() on closes that rule out a new
 * session.
 */
package com.zalsavan.channels.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.channels.annotation.Channel;
import com.zalsavan.channels.api.ChannelAdapter;
import com.zalsavan.channels.api.ChannelCapabilities;
import com.zalsavan.channels.api.ChannelContext;
import com.zalsavan.channels.api.UnifiedMessage;
import com.zalsavan.channels.api.UnifiedResponse;
import com.zalsavan.channels.model.ChannelError;
import com.zalsavan.channels.model.MessageMeta;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discord adapter — Gateway WebSocket for inbound + REST POST for outbound.
 *
 * <p>Inbound: we maintain a v10 Gateway session over OkHttp WebSocket.
 * Opcodes handled:
 * <ul>
 *   <li>OP_HELLO (10) — extract {@code heartbeat_interval}, schedule
 *       heartbeats, send IDENTIFY (OP_IDENTIFY=2).</li>
 *   <li>OP_HEARTBEAT_ACK (11) — informational.</li>
 *   <li>OP_HEARTBEAT (1) — fired by the scheduler with the last seq number.</li>
 *   <li>OP_DISPATCH (0) — handles MESSAGE_CREATE and READY (captures
 *       {@code user.id} as the bot user id); other dispatch types are ignored.</li>
 *   <li>OP_RECONNECT (7) / OP_INVALID_SESSION (9) — logged only.</li>
 * </ul>
 *
 * <p>Outbound: {@code POST /channels/{id}/messages} via the REST API. We
 * truncate long text at Discord's 2000-char limit and thread the
 * reply via {@code message_reference.message_id}.
 *
 * <p><b>Bot auto-reply filter:</b> events whose {@code author.bot} is true
 * are ignored; messages from our own bot user id are distinguished from
 * foreign bots only in the log.
 *
 * <p><b>Seq handling:</b> Discord requires the latest sequence number on
 * every HEARTBEAT. We track it via {@link AtomicInteger lastSeq} so the
 * heartbeat scheduler can echo it without racing the dispatch reader.
 *
 * <p>Environment variables:
 * <ul>
 *   <li>{@code DISCORD_BOT_TOKEN} — required bot token.</li>
 *   <li>{@code DISCORD_APPLICATION_ID} — optional.</li>
 *   <li>{@code DISCORD_REST_BASE_URL} — optional override for tests.</li>
 *   <li>{@code DISCORD_INTENTS} — optional; defaults to
 *       GUILDS|GUILD_MESSAGES|DIRECT_MESSAGES|MESSAGE_CONTENT =
 *       {@link DiscordChannelConfig#DEFAULT_INTENTS}.</li>
 * </ul>
 */
@Channel(id = DiscordChannel.ID, displayName = "Discord")
public class DiscordChannel implements ChannelAdapter {

    static final String ID = "discord";
    private static final Logger log = LoggerFactory.getLogger(DiscordChannel.class);

    /** Discord's hard message-length limit. */
    static final long MAX_MESSAGE_LENGTH = 2000L;

    /** Discord Gateway opcodes we care about. */
    static final int OP_DISPATCH = 0;
    static final int OP_HEARTBEAT = 1;
    static final int OP_IDENTIFY = 2;
    static final int OP_RECONNECT = 7;
    static final int OP_INVALID_SESSION = 9;
    static final int OP_HELLO = 10;
    static final int OP_HEARTBEAT_ACK = 11;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * May be null, in which case start() falls back to DiscordChannelConfig.fromEnvironment() on
     * every call and stores the result in active.
     */
    private final DiscordChannelConfig initialConfig;
    private final OkHttpClient httpClient;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * -1 means no sequence number has been seen in the current session, and buildHeartbeatFrame
     * then sends a null d; start() and each reconnect reset it to -1.
     */
    private final AtomicInteger lastSeq = new AtomicInteger(-1);
    /**
     * Filled from the READY dispatch and null until then, so any bot message arriving earlier is
     * logged as foreign.
     */
    private final AtomicReference<String> botUserId = new AtomicReference<>();

    /**
     * Set true only after the socket is requested in start(); the listener callbacks check it so
     * that closes and failures caused by stop() neither reconnect nor report errors.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Limits IDENTIFY to one per session: the first HELLO flips it, and start() and reconnects
     * reset it.
     */
    private final AtomicBoolean identified = new AtomicBoolean(false);
    private volatile DiscordChannelConfig active;
    private volatile ChannelContext context;
    private volatile WebSocket webSocket;
    /**
     * Holds one daemon thread, so pending heartbeats never keep the JVM alive.
     */
    private volatile ScheduledExecutorService heartbeater;
    /**
     * At most one heartbeat schedule is live; each HELLO replaces it.
     */
    private volatile ScheduledFuture<?> heartbeatTask;

    public DiscordChannel() {
        this(null);
    }

    public DiscordChannel(DiscordChannelConfig config) {
        this(config, new OkHttpClient());
    }

    /**
     * Lets the caller supply the OkHttpClient; the public constructors pass a new default client.
     */
    DiscordChannel(DiscordChannelConfig config, OkHttpClient httpClient) {
        this.initialConfig = config;
        this.httpClient = httpClient;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "Discord";
    }

    @Override
    public ChannelCapabilities capabilities() {
        // The advertised maxMessageLength is the same constant that truncateForDiscord enforces on
        // outbound text.
        return ChannelCapabilities.builder()
                .threads(true)
                .reactions(true)
                .fileUpload(true)
                .voice(false)
                .typing(true)
                .editing(true)
                .streaming(true)
                .maxMessageLength(MAX_MESSAGE_LENGTH)
                .build();
    }

    @Override
    public void start(ChannelContext context) {
        this.context = context;
        DiscordChannelConfig resolved = initialConfig != null
                ? initialConfig
                : DiscordChannelConfig.fromEnvironment().orElse(null);
        // Without a config the adapter reports a fatal error and stays not running, with no socket
        // or executor created.
        if (resolved == null) {
            context.onError(ChannelError.fatal(ID,
                    "Discord channel config missing — set DISCORD_BOT_TOKEN or pass a config record.",
                    null));
            return;
        }
        this.active = resolved;
        // Resets per-session state, so a restart after stop() sends a fresh IDENTIFY and
        // heartbeats with a null sequence until the first event arrives.
        this.identified.set(false);
        this.lastSeq.set(-1);

        String wssUrl;
        try {
            // A blocking call on the caller's thread; if it fails, neither the executor nor the
            // socket is created.
            wssUrl = openGateway(resolved);
        } catch (IOException e) {
            context.onError(ChannelError.fatal(ID,
                    "Failed to open Discord gateway: " + e.getMessage(), e));
            return;
        }

        // Must exist before newWebSocket, because HELLO can arrive on OkHttp's reader thread
        // immediately and scheduleHeartbeats skips silently when heartbeater is null.
        this.heartbeater = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "discord-heartbeat");
            t.setDaemon(true);
            return t;
        });

        Request wsRequest = new Request.Builder().url(wssUrl).build();
        // Returns at once and connects in the background; frames then arrive on OkHttp's thread
        // through GatewayListener.
        this.webSocket = httpClient.newWebSocket(wsRequest, new GatewayListener());
        this.running.set(true);
        log.info("Discord channel started — Gateway connected (bot token ...{}).",
                resolved.botTokenSuffix());
    }

    @Override
    public void stop() {
        // Cleared first, so the onClosing or onFailure triggered by the close below sees the
        // adapter stopped and neither reconnects nor reports an error.
        running.set(false);
        ScheduledFuture<?> task = heartbeatTask;
        if (task != null) {
            // cancel(false) lets a heartbeat already in flight finish; shutdownNow then drops
            // anything still scheduled and ends the thread.
            task.cancel(false);
            heartbeatTask = null;
        }
        ScheduledExecutorService hb = heartbeater;
        if (hb != null) {
            hb.shutdownNow();
            heartbeater = null;
        }
        WebSocket ws = webSocket;
        if (ws != null) {
            // 1000 is the WebSocket normal-closure code.
            ws.close(1000, "stopping");
            webSocket = null;
        }
        log.info("Discord channel stopped");
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void send(UnifiedResponse response) {
        // Responses are dropped, not queued, while stopped or before start() has marked the
        // adapter running.
        if (!running.get()) {
            log.warn("Discord channel not running — dropping response for {}",
                    response.conversationId());
            return;
        }
        DiscordChannelConfig cfg = active;
        // Guards against a running flag that was set without any stored config.
        if (cfg == null) {
            log.warn("send() called before start() completed — dropping");
            return;
        }
        sendChannelMessage(cfg, response);
    }

    // ─── Gateway URL discovery ─────────────────────────────────────────

    /** Calls {@code GET /gateway/bot} to obtain the WebSocket URL. */
    String openGateway(DiscordChannelConfig cfg) throws IOException {
        // Authenticates with the bot token using the "Bot " prefix scheme of the REST API.
        Request request = new Request.Builder()
                .url(cfg.restBaseUrl() + "/gateway/bot")
                .header("Authorization", "Bot " + cfg.botToken())
                .get()
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            // The body is read before the status check so the error text can go into the exception
            // message.
            String bodyStr = body == null ? "" : body.string();
            if (!response.isSuccessful()) {
                throw new IOException("gateway/bot HTTP " + response.code() + ": " + bodyStr);
            }
            // An empty body is parsed as an empty object, so it ends in the missing-url error
            // rather than a parse failure.
            JsonNode root = mapper.readTree(bodyStr.isEmpty() ? "{}" : bodyStr);
            String url = root.path("url").asText(null);
            if (url == null || url.isBlank()) {
                throw new IOException("gateway/bot returned no url");
            }
            // Append v10 + encoding=json query params.
            return url + (url.contains("?") ? "&" : "?") + "v=10&encoding=json";
        }
    }

    // ─── Outbound: REST POST ───────────────────────────────────────────

    void sendChannelMessage(DiscordChannelConfig cfg, UnifiedResponse response) {
        // We send content only.
        if (response.text() == null || response.text().isBlank()) {
            // Attachments-only sends need a multipart POST; deferred. We drop
            // the empty-text path.
            log.debug("Discord send: empty text — skipping (attachment-only " +
                    "sends require multipart, deferred)");
            return;
        }
        ObjectNode body = mapper.createObjectNode();
        // Long text is cut, not split across messages; for example, a 2500-char reply posts only
        // its first 2000 chars.
        body.put("content", truncateForDiscord(response.text()));
        // A replyToMessageId in the hints becomes message_reference.message_id, which makes the
        // post a reply; null hints or a blank id send a plain message.
        String replyTo = response.hints() != null
                ? response.hints().replyToMessageId() : null;
        if (replyTo != null && !replyTo.isBlank()) {
            ObjectNode ref = mapper.createObjectNode();
            ref.put("message_id", replyTo);
            body.set("message_reference", ref);
        }

        RequestBody requestBody = RequestBody.create(body.toString(), JSON);
        // conversationId is used directly as the Discord channel id, matching inbound messages,
        // whose conversationId is taken from channel_id.
        Request request = new Request.Builder()
                .url(cfg.restBaseUrl() + "/channels/" + response.conversationId() + "/messages")
                .header("Authorization", "Bot " + cfg.botToken())
                .post(requestBody)
                .build();
        try (Response resp = httpClient.newCall(request).execute()) {
            // A failed status is logged with the response body and reported as transient; nothing
            // is retried here.
            if (!resp.isSuccessful()) {
                ResponseBody respBody = resp.body();
                String respStr = respBody == null ? "" : respBody.string();
                log.warn("Discord POST /channels/{}/messages failed: HTTP {} — {}",
                        response.conversationId(), resp.code(), respStr);
                // With no context the failure only reaches the log.
                if (context != null) {
                    context.onError(ChannelError.transient_(ID,
                            "channel message POST failed: HTTP " + resp.code(), null));
                }
                return;
            }
            log.debug("Sent Discord message to channel='{}' (reply_to={})",
                    response.conversationId(), replyTo);
        } catch (IOException e) {
            log.error("Discord channel message POST threw", e);
            if (context != null) {
                context.onError(ChannelError.transient_(ID,
                        "channel message POST IO error: " + e.getMessage(), e));
            }
        }
    }

    /** Truncate to Discord's 2000-char limit. */
    private static String truncateForDiscord(String text) {
        // The length counts Java chars (UTF-16 units), so the cut always falls at char 2000.
        if (text.length() <= MAX_MESSAGE_LENGTH) return text;
        return text.substring(0, (int) MAX_MESSAGE_LENGTH);
    }

    // ─── Inbound: gateway frame router ────────────────────────────────

    /**
     * Route a single Gateway frame. Package-private seam — tests call this
     * directly with canned frames.
     */
    void handleGatewayFrame(String json, Consumer<String> sender) {
        JsonNode frame;
        try {
            frame = mapper.readTree(json);
        } catch (IOException e) {
            log.warn("Discord: malformed gateway frame: {}", e.getMessage());
            return;
        }
        // A missing or non-numeric op yields -1, which falls into the default branch and is only
        // logged.
        int op = frame.path("op").asInt(-1);
        // Capture seq on every event-bearing frame.
        if (!frame.path("s").isNull() && frame.path("s").isInt()) {
            lastSeq.set(frame.path("s").asInt());
        }
        switch (op) {
            case OP_HELLO -> handleHello(frame, sender);
            case OP_HEARTBEAT_ACK -> log.trace("Discord: heartbeat ack");
            case OP_DISPATCH -> handleDispatch(frame);
            case OP_RECONNECT -> log.info("Discord: server requested reconnect");
            case OP_INVALID_SESSION -> log.warn("Discord: invalid session");
            default -> log.debug("Discord: unhandled gateway opcode {}", op);
        }
    }

    private void handleHello(JsonNode frame, Consumer<String> sender) {
        // Falls back to 45000 ms if HELLO carries no heartbeat_interval.
        long intervalMs = frame.path("d").path("heartbeat_interval").asLong(45000L);
        scheduleHeartbeats(intervalMs, sender);
        // compareAndSet keeps IDENTIFY to one per session even if HELLO repeats, while heartbeats
        // are rescheduled on every HELLO.
        if (identified.compareAndSet(false, true)) {
            sender.accept(buildIdentifyFrame());
        }
    }

    private String buildIdentifyFrame() {
        // Reads active, which start() sets before opening the socket; the token and the intents
        // bitmask go into d.
        DiscordChannelConfig cfg = active;
        ObjectNode root = mapper.createObjectNode();
        root.put("op", OP_IDENTIFY);
        ObjectNode d = root.putObject("d");
        d.put("token", cfg.botToken());
        d.put("intents", cfg.intents());
        ObjectNode props = d.putObject("properties");
        // os falls back to "unknown" when the system property is absent.
        props.put("os", System.getProperty("os.name", "unknown"));
        props.put("browser", "zalsavan-channels");
        props.put("device", "zalsavan-channels");
        return root.toString();
    }

    private void scheduleHeartbeats(long intervalMs, Consumer<String> sender) {
        ScheduledExecutorService hb = heartbeater;
        // With no executor (before start() or after stop()) no heartbeats run, and no error is
        // raised.
        if (hb == null) return;
        ScheduledFuture<?> prev = heartbeatTask;
        // Cancelling the previous task stops a reconnect's new HELLO from leaving two heartbeat
        // loops running.
        if (prev != null) prev.cancel(false);
        // The first beat waits one full interval. The captured sender is the socket that delivered
        // this HELLO, so heartbeats follow whichever session sent the latest HELLO.
        heartbeatTask = hb.scheduleAtFixedRate(() -> {
            try {
                sender.accept(buildHeartbeatFrame());
            } catch (RuntimeException e) {
                log.warn("Discord heartbeat send failed: {}", e.getMessage());
            }
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        log.debug("Discord: heartbeat scheduled every {}ms", intervalMs);
    }

    String buildHeartbeatFrame() {
        ObjectNode root = mapper.createObjectNode();
        root.put("op", OP_HEARTBEAT);
        // For example, after a dispatch with s=42 this builds {"op":1,"d":42}; before any event it
        // builds {"op":1,"d":null}.
        int seq = lastSeq.get();
        if (seq < 0) {
            root.putNull("d");
        } else {
            root.put("d", seq);
        }
        return root.toString();
    }

    private void handleDispatch(JsonNode frame) {
        // A missing t becomes an empty string and ends in the default branch.
        String type = frame.path("t").asText("");
        JsonNode data = frame.path("d");
        switch (type) {
            case "READY" -> {
                String userId = data.path("user").path("id").asText(null);
                // A READY without user.id leaves any earlier value in place.
                if (userId != null) botUserId.set(userId);
                log.info("Discord READY — bot user_id={}", userId);
            }
            case "MESSAGE_CREATE" -> handleMessageCreate(data);
            default -> log.debug("Discord: ignoring dispatch type='{}'", type);
        }
    }

    private void handleMessageCreate(JsonNode data) {
        // Every bot author is dropped before other checks, so the adapter never forwards bot
        // posts, including its own replies; the self/foreign split only changes the log line.
        if (data.path("author").path("bot").asBoolean(false)) {
            String authorId = data.path("author").path("id").asText("");
            String selfId = botUserId.get();
            // authorId defaults to "" and selfId is null before READY, so equals is then false and
            // the message is logged as foreign.
            if (authorId.equals(selfId)) {
                log.debug("Discord: ignoring own bot message");
            } else {
                log.debug("Discord: ignoring foreign bot message (author={})",
                        authorId);
            }
            return;
        }

        String channelId = data.path("channel_id").asText(null);
        String authorId = data.path("author").path("id").asText(null);
        // Falls back to the author id when username is absent.
        String authorName = data.path("author").path("username").asText(authorId);
        String content = data.path("content").asText("");
        String messageId = data.path("id").asText(null);
        // A message without a channel or an author can be neither routed nor attributed, so it is
        // dropped; missing content or message id are let through.
        if (channelId == null || authorId == null) {
            log.debug("Discord: dropping message with missing channel/author");
            return;
        }
        // Non-null only when the payload includes the referenced message object.
        String repliedToId = data.path("referenced_message").path("id").asText(null);

        // conversationId is the Discord channel id, which send() later uses as the POST target.
        UnifiedMessage unified = UnifiedMessage.builder()
                .channelId(ID)
                .senderId(authorId)
                .senderName(authorName)
                .conversationId(channelId)
                .text(content)
                .meta(new MessageMeta(repliedToId, channelId, messageId, Map.of()))
                .timestamp(parseDiscordTimestamp(data.path("timestamp").asText(null)))
                .build();
        ChannelContext ctx = this.context;
        if (ctx != null) ctx.onMessage(unified);
    }

    /** Parse an ISO-8601 timestamp from Discord; tolerant of missing values. */
    static Instant parseDiscordTimestamp(String ts) {
        // Missing, blank or unparsable timestamps fall back to the current time, so the result is
        // never null.
        if (ts == null || ts.isBlank()) return Instant.now();
        try {
            // OffsetDateTime.parse needs an ISO-8601 value with an offset; any other form throws
            // and falls back to now.
            return OffsetDateTime.parse(ts).toInstant();
        } catch (DateTimeParseException e) {
            return Instant.now();
        }
    }

    void setBotUserIdForTesting(String id) {
        botUserId.set(id);
    }

    int lastSeqForTesting() {
        return lastSeq.get();
    }

    /**
     * Sets running without a socket or heartbeat executor, so send() works but a HELLO schedules
     * no heartbeats.
     */
    void simulateStartedForTesting(DiscordChannelConfig cfg, ChannelContext ctx) {
        this.active = cfg;
        this.context = ctx;
        this.running.set(true);
    }

    private final class GatewayListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket ws, Response response) {
            log.debug("Discord Gateway WebSocket opened");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // ws::send binds replies such as heartbeats and IDENTIFY to the socket the frame
            // arrived on.
            handleGatewayFrame(text, ws::send);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            log.info("Discord Gateway closing: code={} reason='{}'", code, reason);
            // Completes the server's close handshake.
            ws.close(1000, null);
            // After stop() the close is expected, so neither a reconnect nor an error follows.
            if (!running.get()) return;
            ChannelContext ctx = context;
            // 4004 (authentication failed) and 4010+ (shard, version, intents) refuse any new
            // session; every other close is the server asking for a reconnect.
            if (code == 4004 || code >= 4010) {
                // stop() cancels the heartbeats and releases the executor and socket before the
                // fatal error is reported.
                stop();
                if (ctx != null) {
                    ctx.onError(ChannelError.fatal(ID, "Gateway closed: " + code + " " + reason, null));
                }
                return;
            }
            // A fresh session on the same URL, identified anew as after start().
            identified.set(false);
            lastSeq.set(-1);
            // Reuses the original request, so the new session goes to the same Gateway URL without
            // another GET /gateway/bot; the old heartbeat task keeps its old socket until the new
            // HELLO reschedules it.
            webSocket = httpClient.newWebSocket(ws.request(), new GatewayListener());
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            // Failures after stop() are ignored; others are reported as transient, and this
            // callback opens no new socket.
            if (!running.get()) return;
            log.warn("Discord Gateway failure", t);
            ChannelContext ctx = context;
            if (ctx != null) {
                ctx.onError(ChannelError.transient_(ID,
                        "Gateway WebSocket failure: " + t.getMessage(), t));
            }
        }
    }
}
