package com.zalsavan.channels.api;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

/**
 * Streaming counterpart to {@link UnifiedResponse}. Adapters that declare
 * {@code capabilities().streaming() == true} receive these incrementally
 * via {@link StreamingChannelAdapter#sendChunk}.
 *
 * <p>The chunk model deliberately <em>does not</em> carry the LLM-internal
 * event payloads (tool calls, tool results, reasoning deltas) — those are
 * event-type specific and must be mediated through a channel-specific
 * adapter layer rather than naively rendered as user-visible text.
 *
 * <p>Invariants enforced by the canonical constructor:
 * <ul>
 *   <li>{@code conversationId} is non-null — every chunk correlates back to
 *       the inbound message that started the stream.</li>
 *   <li>{@code delta} is never {@code null} — a {@code null} delta is
 *       replaced by the empty string.</li>
 *   <li>{@code timestamp} is non-null.</li>
 *   <li>{@code metadata} is an immutable copy; {@code null} becomes {@link Map#of()}.</li>
 * </ul>
 *
 * @param conversationId correlates to the originating
 *                       {@link UnifiedMessage#conversationId()}
 * @param delta           incremental text content (may be empty for keepalives;
 *                        {@code null} becomes empty)
 * @param done            {@code true} when the LLM has finished generating for
 *                        this response — adapters SHOULD finalize state (mark
 *                        edits closed, flush buffers) on receipt
 * @param metadata        extensible adapter-specific hints (correlation IDs,
 *                        sequence numbers, latency observations). MUST NOT
 *                        contain nulls; {@link Map#of()} when empty.
 * @param timestamp       chunk emission time
 *
 * @see StreamingChannelAdapter
 */
public record UnifiedChunk(
    String conversationId,
    String delta,
    boolean done,
    Map<String, Object> metadata,
    Instant timestamp
) {

    /**
     * A null conversationId or timestamp throws NullPointerException; a null delta becomes "" so
     * renderers can call delta().isEmpty() without a null check.
     */
    public UnifiedChunk {
        Objects.requireNonNull(conversationId, "conversationId");
        Objects.requireNonNull(timestamp, "timestamp");
        if (delta == null) {
            delta = "";
        }
        // Map.copyOf detaches the record from the caller's map and throws NullPointerException on
        // a null key or value, which enforces the no-nulls rule for metadata.
        metadata = (metadata == null) ? Map.of() : Map.copyOf(metadata);
    }

    /**
     * Non-terminal text chunk. {@code done=false}, empty metadata,
     * timestamp=now.
     */
    public static UnifiedChunk text(final String conversationId, final String delta) {
        // Non-terminal chunk stamped with the current time; a null delta is accepted and stored as
        // "".
        return new UnifiedChunk(conversationId, delta, false, Map.of(), Instant.now());
    }

    /**
     * Terminal empty chunk — signals the stream has ended. Adapters use this
     * to finalize per-conversation state. Downstream consumers may ignore an
     * empty {@code done=true} chunk without rendering anything to the user.
     */
    public static UnifiedChunk done(final String conversationId) {
        // Terminal marker. CliChannel ends the output line on it and suppresses the buffered
        // send() that follows.
        return new UnifiedChunk(conversationId, "", true, Map.of(), Instant.now());
    }
}
