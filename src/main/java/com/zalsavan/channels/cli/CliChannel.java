package com.zalsavan.channels.cli;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.channels.annotation.Channel;
import com.zalsavan.channels.api.ChannelCapabilities;
import com.zalsavan.channels.api.ChannelContext;
import com.zalsavan.channels.api.StreamingChannelAdapter;
import com.zalsavan.channels.api.UnifiedChunk;
import com.zalsavan.channels.api.UnifiedMessage;
import com.zalsavan.channels.api.UnifiedResponse;
import com.zalsavan.channels.model.ChannelError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built-in command-line channel adapter: reads user text from a reader,
 * delivers it to the gateway, and renders responses to a writer.
 *
 * <p>Implements {@link StreamingChannelAdapter} so that streamed responses are
 * rendered through {@link #sendChunk(UnifiedChunk)}. {@link #send(UnifiedResponse)}
 * handles one-shot rendering.
 *
 * <p><strong>Threading contract:</strong> a single daemon thread reads input
 * and invokes {@link ChannelContext#onMessage(UnifiedMessage)}. All output is
 * serialized through a {@link #writeLock} so concurrent {@link #send} /
 * {@link #sendChunk} calls cannot interleave within a single line or chunk.
 *
 * <p>The channel is REPL mode by default but accepts a {@code json} mode
 * (configured at factory creation) that emits a one-line JSON envelope per
 * response — useful for piping into scripted harnesses.
 */
@Channel(id = CliChannel.ID, displayName = "Command Line")
public final class CliChannel implements StreamingChannelAdapter {

    /** Stable identifier for routing and registry lookup. */
    static final String ID = "cli";

    private static final Logger log = LoggerFactory.getLogger(CliChannel.class);
    /**
     * One mapper is shared by the reader thread and all send/sendChunk callers.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Prefix printed before user input prompt — plain ASCII to avoid TTY rendering issues. */
    private static final String PROMPT = "> ";

    /** Prefix printed before a non-streaming or terminal assistant response. */
    private static final String ASSISTANT_PREFIX = "assistant: ";

    /** ANSI sequence printed by {@code /clear} in REPL mode. */
    private static final String CLEAR_SCREEN = "\u001B[2J\u001B[H";

    /** Operating mode — REPL prints a prompt and renders streaming chunks live;
     *  JSON emits one envelope per response/chunk for scripted harnesses. */
    public enum Mode { REPL, JSON }

    private final Mode mode;
    private final BufferedReader reader;
    private final PrintStream writer;
    /** Serializes writes to {@link #writer} across the reader thread (echo / error)
     *  and the callers of send/sendChunk. */
    private final Object writeLock = new Object();

    private final String senderId;
    private final String senderName;
    private final String conversationId;

    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * True between the first chunk of a stream and its done chunk; tells renderReplChunk whether
     * the prefix is already printed.
     */
    private final AtomicBoolean streamingActive = new AtomicBoolean(false);
    /**
     * Set when a streamed sequence already rendered the user-visible output
     * through chunks; the subsequent buffered {@code send()} for the same
     * response is suppressed to avoid duplicating the line. The flag
     * auto-clears on the next send so a streaming-without-chunks path
     * doesn't permanently mute a session.
     */
    private final AtomicBoolean suppressNextSend = new AtomicBoolean(false);

    /**
     * Set in start() before the reader thread starts; Thread.start() makes the write visible to
     * that thread.
     */
    private ChannelContext context;
    private Thread readerThread;

    /** Default constructor — REPL mode reading stdin and writing stdout. */
    public CliChannel() {
        this(Mode.REPL, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /**
     * Test-friendly constructor — accepts any reader/writer pair so unit tests
     * can drive the channel without a real stdin/stdout.
     */
    public CliChannel(Mode mode, BufferedReader reader, PrintStream writer) {
        this.mode = Objects.requireNonNull(mode, "mode");
        this.reader = Objects.requireNonNull(reader, "reader");
        this.writer = Objects.requireNonNull(writer, "writer");
        String user = System.getProperty("user.name", "cli-user");
        // Locale.ROOT keeps the lowercased id the same whatever the default locale is.
        this.senderId = user.toLowerCase(Locale.ROOT);
        this.senderName = senderId;
        // Random per instance, so each CliChannel is exactly one conversation and a new instance
        // starts a new session.
        this.conversationId = "cli-" + UUID.randomUUID();
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "Command Line";
    }

    /**
     * Reports the operational shape of the channel.
     *
     * <ul>
     *   <li>{@code streaming=true} — we implement {@link StreamingChannelAdapter}.</li>
     *   <li>{@code maxMessageLength=Long.MAX_VALUE} — terminal line length is
     *       effectively unbounded.</li>
     *   <li>{@code threads=false}, {@code reactions=false}, {@code fileUpload=false},
     *       {@code voice=false}, {@code typing=false}, {@code editing=false} —
     *       none of these are part of a plain stdin/stdout REPL contract.</li>
     * </ul>
     */
    @Override
    public ChannelCapabilities capabilities() {
        return ChannelCapabilities.builder()
            .threads(false)
            .reactions(false)
            .fileUpload(false)
            .voice(false)
            .typing(false)
            .editing(false)
            .streaming(true)
            .maxMessageLength(Long.MAX_VALUE)
            .build();
    }

    @Override
    public void start(ChannelContext ctx) {
        Objects.requireNonNull(ctx, "context");
        // The compare-and-set makes start() idempotent; a second call keeps the first context and
        // reader thread.
        if (!running.compareAndSet(false, true)) {
            log.debug("CliChannel already running");
            return;
        }
        this.context = ctx;
        this.readerThread = new Thread(this::readLoop, "cli-channel-reader");
        this.readerThread.setDaemon(true);
        this.readerThread.start();
        log.info("CliChannel started in {} mode (conversation={})", mode, conversationId);
    }

    @Override
    public void stop() {
        // A no-op unless running, so stop() after /exit or end of input does nothing.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        log.info("CliChannel stopping");
        if (readerThread != null) {
            readerThread.interrupt();
            // We do NOT join() — the reader may be blocked on a read from System.in
            // which an interrupt does not unblock. The daemon thread dies with the JVM.
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Buffered send path. If a streaming sequence already rendered the user-visible
     * output (i.e. {@link #suppressNextSend} was set on the {@code done} chunk),
     * the response is consumed without rendering — the chunks already wrote the
     * line. Otherwise the response is rendered as a single line.
     */
    @Override
    public void send(UnifiedResponse response) {
        Objects.requireNonNull(response, "response");
        if (suppressNextSend.compareAndSet(true, false)) {
            // Already rendered via chunks; suppress the duplicate.
            return;
        }
        if (mode == Mode.REPL) {
            renderRepl(response);
        } else {
            renderJson(response);
        }
    }

    /**
     * Streaming chunk path. In REPL mode we emit the delta inline (no
     * trailing newline) so the user sees token-by-token output; the line is
     * terminated when {@code chunk.done()} is true. In JSON mode each chunk
     * becomes its own envelope line.
     */
    @Override
    public void sendChunk(UnifiedChunk chunk) {
        Objects.requireNonNull(chunk, "chunk");
        if (mode == Mode.REPL) {
            renderReplChunk(chunk);
        } else {
            renderJsonChunk(chunk);
        }
    }

    // ────────────────────────────────────────────────────────────── reader
    private void readLoop() {
        // Manual readLine() over try-with-resources. The reader may be shared
        // (e.g. System.in) — never close it from the channel thread.
        try {
            // Initial prompt — REPL mode only. JSON mode emits no prompts so
            // scripted harnesses see only valid envelopes on stdout.
            promptIfRepl();
            String line;
            // running is checked before each read, so a line read while stop() happens is still
            // dispatched and the loop exits on the next check.
            while (running.get() && (line = reader.readLine()) != null) {
                handleLine(line);
                promptIfRepl();
            }
        } catch (IOException e) {
            // Read failures after stop() are not reported; only errors during normal operation go
            // to onError.
            if (running.get()) {
                log.error("CliChannel read error", e);
                if (context != null) {
                    context.onError(ChannelError.fatal(ID, "stdin read failed: " + e.getMessage(), e));
                }
            }
        } finally {
            // Cleared on end of input too, so isRunning() turns false and a later start() can
            // launch a fresh reader.
            running.set(false);
        }
    }

    private void promptIfRepl() {
        // The running check means no prompt is printed after /exit or stop().
        if (mode == Mode.REPL && running.get()) {
            synchronized (writeLock) {
                writer.print(PROMPT);
                writer.flush();
            }
        }
    }

    /**
     * Process one line of input.
     *
     * <p>Two responsibilities:
     * <ol>
     *   <li>In REPL mode, recognize {@code /exit}, {@code /quit}, and {@code /clear}
     *       as local commands and handle them without invoking the LLM.</li>
     *   <li>Otherwise build a {@link UnifiedMessage} and deliver it via
     *       {@link ChannelContext#onMessage}.</li>
     * </ol>
     *
     * <p>Empty / blank lines are silently ignored — avoids dispatching junk
     * to the LLM when the user presses ENTER without typing.
     */
    private void handleLine(String raw) {
        // strip() also removes Unicode whitespace, so "  /exit  " matches the command below.
        String line = raw.strip();
        if (line.isEmpty()) {
            return;
        }

        // Local REPL commands. Match the exact command tokens only —
        // user prompts that merely start with / are not swallowed.
        if (mode == Mode.REPL && handleLocalSlashCommand(line)) {
            return;
        }

        // Build message text from either plain REPL line or JSON-parsed envelope.
        final String text = (mode == Mode.REPL) ? line : parseJsonInput(line);
        // null means parseJsonInput already wrote an error envelope; a textual but blank "text"
        // field is dropped silently.
        if (text == null || text.isBlank()) {
            return;
        }

        final UnifiedMessage msg = UnifiedMessage.builder()
            .channelId(ID)
            .senderId(senderId)
            .senderName(senderName)
            .conversationId(conversationId)
            .text(text)
            .timestamp(Instant.now())
            .build();
        // Dispatch runs on the reader thread, so the next prompt and the next read wait until
        // onMessage returns.
        try {
            context.onMessage(msg);
        } catch (RuntimeException e) {
            // Gateway-side exceptions would otherwise break the read loop.
            // Log and keep reading.
            log.error("Gateway dispatch failed for line: {}", line, e);
        }
    }

    /**
     * Local slash-command dispatcher. Returns {@code true} if the line was
     * a recognized command and was fully handled (caller skips LLM dispatch).
     */
    private boolean handleLocalSlashCommand(String line) {
        switch (line) {
            case "/exit", "/quit" -> {
                synchronized (writeLock) {
                    writer.println("Goodbye.");
                }
                // Ends the read loop after this line; a later stop() returns early because running
                // is already false.
                running.set(false);
                return true;
            }
            case "/clear" -> {
                synchronized (writeLock) {
                    writer.print(CLEAR_SCREEN);
                    writer.flush();
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Parse a JSON-mode input line into the {@code text} payload.
     *
     * <p>Expected envelope: {@code {"text": "<prompt>"}}. Other fields are
     * ignored. Malformed JSON or a missing/non-string {@code text} produces a
     * JSON error envelope on the writer and the line is dropped.
     */
    private String parseJsonInput(String line) {
        try {
            JsonNode node = JSON.readTree(line);
            JsonNode textNode = node.get("text");
            // get() returns null both for a missing field and for a non-object root such as an
            // array; {"text": 5} fails the isTextual() check.
            if (textNode == null || !textNode.isTextual()) {
                writeJsonError("missing or non-string 'text' field");
                return null;
            }
            return textNode.asText();
        } catch (JsonProcessingException e) {
            writeJsonError("invalid JSON: " + e.getOriginalMessage());
            return null;
        }
    }

    // ────────────────────────────────────────────────────────────── renderers
    private void renderRepl(UnifiedResponse response) {
        String text = response.text();
        // REPL mode prints nothing for null or blank text, whereas JSON mode still emits an
        // envelope for blank text.
        if (text == null || text.isBlank()) {
            return;
        }
        synchronized (writeLock) {
            // Ensure we start on a fresh line in case the user's prompt is
            // mid-render when the response arrives.
            writer.println();
            writer.print(ASSISTANT_PREFIX);
            writer.println(text);
            writer.flush();
        }
    }

    private void renderReplChunk(UnifiedChunk chunk) {
        synchronized (writeLock) {
            // Checked inside writeLock, so concurrent chunks cannot both print the prefix.
            if (streamingActive.compareAndSet(false, true)) {
                // First chunk of this stream — print prefix on a fresh line.
                writer.println();
                writer.print(ASSISTANT_PREFIX);
            }
            String delta = chunk.delta();
            if (!delta.isEmpty()) {
                writer.print(delta);
                writer.flush();
            }
            // Only the done chunk ends the line; a stream without one leaves the cursor after the
            // last delta.
            if (chunk.done()) {
                writer.println();
                writer.flush();
                streamingActive.set(false);
                // Mark the upcoming buffered send as redundant — the chunks
                // have already rendered the user-visible output.
                suppressNextSend.set(true);
            }
        }
    }

    private void renderJson(UnifiedResponse response) {
        String text = response.text();
        // Only null is skipped; empty or blank text still produces an envelope with empty content.
        if (text == null) {
            return;
        }
        ObjectNode payload = JSON.createObjectNode();
        payload.put("type", "text");
        payload.put("content", text);
        try {
            String line = JSON.writeValueAsString(payload);
            synchronized (writeLock) {
                writer.println(line);
                writer.flush();
            }
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize CLI JSON response", e);
        }
    }

    private void renderJsonChunk(UnifiedChunk chunk) {
        // Each chunk is its own envelope so scripted harnesses can stream
        // tokens line-by-line. The terminal "done" chunk also surfaces in
        // the stream — the harness can detect end-of-turn by reading
        // {"type":"chunk","done":true}.
        ObjectNode payload = JSON.createObjectNode();
        payload.put("type", "chunk");
        // Content may be "" for keepalive and terminal chunks; harnesses should rely on "done"
        // rather than on empty content.
        payload.put("content", chunk.delta());
        payload.put("done", chunk.done());
        try {
            String line = JSON.writeValueAsString(payload);
            synchronized (writeLock) {
                writer.println(line);
                writer.flush();
            }
            // The flags change only after a line was written; a serialization failure leaves them
            // as they were.
            if (chunk.done()) {
                streamingActive.set(false);
                // Suppress the duplicate buffered send() that follows the stream.
                suppressNextSend.set(true);
            } else if (!streamingActive.get()) {
                streamingActive.set(true);
            }
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize CLI JSON chunk", e);
        }
    }

    /**
     * Error envelopes share the writer with response envelopes, so harnesses tell them apart by
     * "type".
     */
    private void writeJsonError(String message) {
        ObjectNode payload = JSON.createObjectNode();
        payload.put("type", "error");
        payload.put("message", message);
        try {
            String line = JSON.writeValueAsString(payload);
            synchronized (writeLock) {
                writer.println(line);
                writer.flush();
            }
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize CLI JSON error", e);
        }
    }
}
