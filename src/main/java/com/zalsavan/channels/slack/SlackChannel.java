/*
 * Connects the shared channel API to Slack. start() resolves a config, trades the app token for a
 * Socket Mode URL and opens a WebSocket whose listener passes each text frame to handleEnvelope.
 * handleEnvelope acknowledges events and turns messages from people into UnifiedMessages for the
 * context. Outbound responses go through send() to postMessage as blocking HTTP calls with the bot
 * token. Socket failures and disconnect requests go to scheduleReconnect, which runs on a single
 * daemon thread and grows a backoff that a successful onOpen resets; the running flag, set only at
 * the end of a successful start, gates sending and reconnecting.
 */
package com.zalsavan.channels.slack;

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
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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
 * Slack adapter — Socket Mode WebSocket for inbound + Web API for outbound.
 *
 * <p>Inbound: {@code POST apps.connections.open} with the app token gives a WebSocket URL.
 * Each {@code events_api} envelope is acknowledged with its {@code envelope_id}; {@code message}
 * events from people (no {@code bot_id}, no {@code subtype}) are delivered. A {@code disconnect}
 * envelope or a socket failure opens a new connection after the configured backoff, doubling up
 * to its ceiling.
 *
 * <p>Outbound: {@code POST chat.postMessage} with the bot token, threaded via {@code thread_ts}.
 *
 * <p>Environment variables: {@code SLACK_BOT_TOKEN}, {@code SLACK_APP_TOKEN} (both required),
 * {@code SLACK_WEB_API_BASE_URL} (optional override for tests).
 */
@Channel(id = SlackChannel.ID, displayName = "Slack")
public class SlackChannel implements ChannelAdapter {

    static final String ID = "slack";
    private static final Logger log = LoggerFactory.getLogger(SlackChannel.class);

    /**
     * Sent as the Content-Type of both Web API POSTs, including the empty-bodied
     * apps.connections.open call.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Config given at construction; when null, start() reads the environment instead.
     */
    private final SlackChannelConfig initialConfig;
    private final OkHttpClient httpClient;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Set true only at the end of a successful start(); send(), scheduleReconnect and the
     * listener's onFailure all check it, so after stop() nothing is sent or reconnected.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * The config in use, written by start() and read from the socket and reconnect threads, hence
     * volatile.
     */
    private volatile SlackChannelConfig active;
    private volatile ChannelContext context;
    /**
     * Replaced by every connect(), including reconnects on the scheduler thread; stop() closes
     * whichever socket is current.
     */
    private volatile WebSocket webSocket;
    /**
     * Single-threaded scheduler for reconnect attempts, created in start() and shut down and
     * cleared in stop(); while it is null scheduleReconnect does nothing.
     */
    private volatile ScheduledExecutorService reconnector;
    /** Delay before the next reconnect; reset to the initial backoff once a socket opens. */
    private volatile Duration backoff;

    public SlackChannel() {
        this(null);
    }

    public SlackChannel(SlackChannelConfig config) {
        this(config, new OkHttpClient());
    }

    /**
     * Package-private so tests can supply their own OkHttpClient, which serves both the Web API
     * calls and the WebSocket.
     */
    SlackChannel(SlackChannelConfig config, OkHttpClient httpClient) {
        this.initialConfig = config;
        this.httpClient = httpClient;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "Slack";
    }

    @Override
    public ChannelCapabilities capabilities() {
        // Declares thread support, used through thread_ts in postMessage, and a 40,000-character
        // text limit for callers.
        return ChannelCapabilities.builder()
                .threads(true)
                .maxMessageLength(40_000L)
                .build();
    }

    @Override
    public void start(ChannelContext context) {
        // The context is stored first so the failure paths below can report through it even when
        // start() returns early.
        this.context = context;
        // A constructor config wins; otherwise fromEnvironment() supplies one, and an empty result
        // ends start() with a fatal error and the channel not running.
        SlackChannelConfig resolved = initialConfig != null
                ? initialConfig
                : SlackChannelConfig.fromEnvironment().orElse(null);
        if (resolved == null) {
            context.onError(ChannelError.fatal(ID,
                    "Slack channel config missing — set SLACK_BOT_TOKEN and SLACK_APP_TOKEN or pass a config record.",
                    null));
            return;
        }
        // active and backoff must be set before the socket opens, because the listener's onOpen
        // and scheduleReconnect read them from other threads.
        this.active = resolved;
        this.backoff = resolved.reconnectInitialBackoff();
        String wssUrl;
        try {
            // A failure here is reported as fatal rather than retried: no reconnector exists yet
            // and running stays false.
            wssUrl = openConnection(resolved);
        } catch (IOException e) {
            context.onError(ChannelError.fatal(ID,
                    "Failed to open Slack Socket Mode connection: " + e.getMessage(), e));
            return;
        }
        // Created before connect() because scheduleReconnect does nothing while reconnector is
        // null.
        this.reconnector = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "slack-reconnect");
            // A daemon thread, so a pending reconnect does not by itself keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // newWebSocket returns at once; the handshake completes asynchronously and reports to
        // SocketModeListener.
        connect(wssUrl);
        this.running.set(true);
        log.info("Slack channel started — Socket Mode connected (bot token ...{}).",
                resolved.botTokenSuffix());
    }

    @Override
    public void stop() {
        // Cleared first so a reconnect task already queued, or a failure callback raised while the
        // socket closes, returns without acting.
        running.set(false);
        ScheduledExecutorService rc = reconnector;
        if (rc != null) {
            // Interrupts and discards pending reconnects; later schedule calls are rejected, which
            // scheduleReconnect catches.
            rc.shutdownNow();
            reconnector = null;
        }
        WebSocket ws = webSocket;
        if (ws != null) {
            // Code 1000 is a normal WebSocket closure.
            ws.close(1000, "stopping");
            webSocket = null;
        }
        log.info("Slack channel stopped");
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void send(UnifiedResponse response) {
        if (!running.get()) {
            log.warn("Slack channel not running — dropping response for {}",
                    response.conversationId());
            return;
        }
        // Read once into a local because active is volatile and shared with other threads.
        SlackChannelConfig cfg = active;
        if (cfg == null) {
            log.warn("send() called before start() completed — dropping");
            return;
        }
        postMessage(cfg, response);
    }

    // ─── Socket Mode connection ────────────────────────────────────────

    /** Calls {@code apps.connections.open} with the app token to obtain the WebSocket URL. */
    String openConnection(SlackChannelConfig cfg) throws IOException {
        // The app token, not the bot token, authorizes this call; the POST has an empty JSON body.
        Request request = new Request.Builder()
                .url(cfg.webApiBaseUrl() + "/apps.connections.open")
                .header("Authorization", "Bearer " + cfg.appToken())
                .post(RequestBody.create("", JSON))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            // The body is read before the status check so an HTTP error message can include it.
            String bodyStr = body == null ? "" : body.string();
            if (!response.isSuccessful()) {
                throw new IOException("apps.connections.open HTTP " + response.code() + ": " + bodyStr);
            }
            // An empty body is parsed as {} so the checks below fail with a clear message instead
            // of a parse error.
            JsonNode root = mapper.readTree(bodyStr.isEmpty() ? "{}" : bodyStr);
            String url = root.path("url").asText(null);
            // Success needs ok true and a non-blank url; otherwise Slack's error field, or "no
            // url", goes into the exception.
            if (!root.path("ok").asBoolean(false) || url == null || url.isBlank()) {
                throw new IOException("apps.connections.open failed: "
                        + root.path("error").asText("no url"));
            }
            return url;
        }
    }

    private void connect(String wssUrl) {
        Request wsRequest = new Request.Builder().url(wssUrl).build();
        this.webSocket = httpClient.newWebSocket(wsRequest, new SocketModeListener());
    }

    /** Schedules a new connection after the current backoff, then doubles it up to the cap. */
    private void scheduleReconnect() {
        ScheduledExecutorService rc = reconnector;
        SlackChannelConfig cfg = active;
        // Nothing is scheduled before start() has finished, after stop(), or when start() failed.
        if (rc == null || cfg == null || !running.get()) return;
        Duration delay = backoff;
        Duration next = delay.multipliedBy(2);
        // Worked example with an initial backoff of 1 s and a cap of 8 s: successive delays are 1,
        // 2, 4, 8, 8 s, since a doubled value above the cap is clamped to it.
        backoff = next.compareTo(cfg.reconnectMaxBackoff()) > 0 ? cfg.reconnectMaxBackoff() : next;
        log.info("Slack: reconnecting in {} ms", delay.toMillis());
        try {
            rc.schedule(() -> {
                // Checked again when the task fires, since stop() may have run during the delay.
                if (!running.get()) return;
                try {
                    // Fetches a fresh Socket Mode URL rather than reusing the old one, then opens
                    // the socket with it.
                    connect(openConnection(cfg));
                } catch (IOException e) {
                    reportTransient("Socket Mode reconnect failed: " + e.getMessage(), e);
                    // A failed open call chains to the next attempt with the already doubled
                    // backoff, so retries go on until a socket opens or the channel stops.
                    scheduleReconnect();
                }
            }, delay.toMillis(), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // schedule() rejects the task once stop() has shut the executor down.
            log.debug("Slack: reconnect not scheduled, channel stopping");
        }
    }

    // ─── Outbound: chat.postMessage ────────────────────────────────────

    void postMessage(SlackChannelConfig cfg, UnifiedResponse response) {
        // Null or blank text sends nothing and reports no error.
        if (response.text() == null || response.text().isBlank()) {
            log.debug("Slack send: empty text — skipping");
            return;
        }
        ObjectNode body = mapper.createObjectNode();
        body.put("channel", response.conversationId());
        body.put("text", response.text());
        // The reply hint becomes thread_ts, so a response that names a message's ts is posted in
        // that message's thread; a blank or absent hint posts to the channel itself.
        String threadTs = response.hints() != null ? response.hints().replyToMessageId() : null;
        if (threadTs != null && !threadTs.isBlank()) {
            body.put("thread_ts", threadTs);
        }
        Request request = new Request.Builder()
                .url(cfg.webApiBaseUrl() + "/chat.postMessage")
                .header("Authorization", "Bearer " + cfg.botToken())
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        try (Response resp = httpClient.newCall(request).execute()) {
            ResponseBody respBody = resp.body();
            String respStr = respBody == null ? "" : respBody.string();
            // Non-2xx statuses and ok:false bodies are both reported as transient errors; nothing
            // is retried here.
            if (!resp.isSuccessful()) {
                log.warn("Slack chat.postMessage failed: HTTP {} — {}", resp.code(), respStr);
                reportTransient("chat.postMessage failed: HTTP " + resp.code(), null);
                return;
            }
            // Slack reports API failures as HTTP 200 with "ok": false.
            JsonNode root = mapper.readTree(respStr.isEmpty() ? "{}" : respStr);
            if (!root.path("ok").asBoolean(false)) {
                String error = root.path("error").asText("unknown_error");
                log.warn("Slack chat.postMessage to '{}' failed: {}", response.conversationId(), error);
                reportTransient("chat.postMessage failed: " + error, null);
                return;
            }
            log.debug("Sent Slack message to channel='{}' (thread_ts={})",
                    response.conversationId(), threadTs);
        } catch (IOException e) {
            log.error("Slack chat.postMessage threw", e);
            reportTransient("chat.postMessage IO error: " + e.getMessage(), e);
        }
    }

    /**
     * Transient errors go to the context when one is set; before start() sets it they are dropped.
     */
    private void reportTransient(String message, Throwable cause) {
        ChannelContext ctx = context;
        if (ctx != null) ctx.onError(ChannelError.transient_(ID, message, cause));
    }

    // ─── Inbound: envelope router ──────────────────────────────────────

    /** Routes one Socket Mode envelope; acknowledgements go out on {@code ws}. */
    void handleEnvelope(String json, WebSocket ws) {
        JsonNode envelope;
        try {
            // Unparseable frames are logged and skipped, without an acknowledgement.
            envelope = mapper.readTree(json);
        } catch (IOException e) {
            log.warn("Slack: malformed envelope: {}", e.getMessage());
            return;
        }
        String type = envelope.path("type").asText("");
        switch (type) {
            case "hello" -> log.debug("Slack: hello");
            case "disconnect" -> {
                log.info("Slack: server requested disconnect ({})", envelope.path("reason").asText(""));
                // The old socket is closed before the reconnect is scheduled, and the reconnect
                // fetches a new URL.
                ws.close(1000, "disconnect requested");
                scheduleReconnect();
            }
            case "events_api" -> {
                // Acknowledging before handleEvent keeps the ack from waiting on the context's
                // onMessage, which may itself send replies over HTTP; an envelope without an id is
                // still handled but not acknowledged.
                String envelopeId = envelope.path("envelope_id").asText(null);
                if (envelopeId != null) {
                    ObjectNode ack = mapper.createObjectNode();
                    ack.put("envelope_id", envelopeId);
                    ws.send(ack.toString());
                }
                handleEvent(envelope.path("payload").path("event"));
            }
            default -> log.debug("Slack: ignoring envelope type='{}'", type);
        }
    }

    private void handleEvent(JsonNode event) {
        // path() yields a missing node rather than null for absent fields, so these checks never
        // throw.
        if (!"message".equals(event.path("type").asText(""))) return;
        // Bot posts (including our own replies) and edits, joins etc. carry bot_id or subtype.
        if (event.hasNonNull("bot_id") || event.hasNonNull("subtype")) {
            log.debug("Slack: ignoring bot or subtype message");
            return;
        }
        // Messages lacking a user or channel are dropped, since these become the sender and the
        // conversation.
        String user = event.path("user").asText(null);
        String channel = event.path("channel").asText(null);
        if (user == null || channel == null) {
            log.debug("Slack: dropping message with missing channel/user");
            return;
        }
        String ts = event.path("ts").asText(null);
        // ts becomes the platform message id and thread_ts the thread id; the Slack channel
        // becomes the conversation id, which postMessage sends back as the target channel.
        UnifiedMessage unified = UnifiedMessage.builder()
                .channelId(ID)
                .senderId(user)
                .conversationId(channel)
                .text(event.path("text").asText(""))
                .meta(new MessageMeta(null, event.path("thread_ts").asText(null), ts, Map.of()))
                .timestamp(parseSlackTimestamp(ts))
                .build();
        ChannelContext ctx = this.context;
        if (ctx != null) ctx.onMessage(unified);
    }

    /** Slack's {@code ts} is epoch seconds with a fractional part, e.g. {@code 1700000000.000100}. */
    static Instant parseSlackTimestamp(String ts) {
        // A missing, blank or non-numeric ts falls back to the current time.
        if (ts == null || ts.isBlank()) return Instant.now();
        try {
            BigDecimal seconds = new BigDecimal(ts);
            // Trace for 1700000000.000100: longValue gives 1700000000 seconds, and the remainder
            // 0.000100 moved nine places gives 100000 nanoseconds.
            return Instant.ofEpochSecond(seconds.longValue(),
                    seconds.remainder(BigDecimal.ONE).movePointRight(9).longValue());
        } catch (NumberFormatException e) {
            return Instant.now();
        }
    }

    private final class SocketModeListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket ws, Response response) {
            SlackChannelConfig cfg = active;
            // A socket that opens ends the failure streak, so the next outage starts again from
            // the initial backoff.
            if (cfg != null) backoff = cfg.reconnectInitialBackoff();
            log.debug("Slack Socket Mode WebSocket opened");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            handleEnvelope(text, ws);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            log.info("Slack Socket Mode closing: code={} reason='{}'", code, reason);
            // Completes the close handshake the server started, with a normal closure.
            ws.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            // After stop() a failure is neither reported nor retried.
            if (!running.get()) return;
            log.warn("Slack Socket Mode failure", t);
            reportTransient("Socket Mode WebSocket failure: " + t.getMessage(), t);
            scheduleReconnect();
        }
    }
}
