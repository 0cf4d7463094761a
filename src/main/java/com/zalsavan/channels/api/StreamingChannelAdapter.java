package com.zalsavan.channels.api;

/**
 * Optional extension of {@link ChannelAdapter} for adapters that support
 * token streaming — i.e. progressive rendering of an assistant response as
 * the LLM produces tokens, instead of a single
 * {@link #send(UnifiedResponse)} at completion.
 *
 * <p>Adapters whose {@link ChannelCapabilities#streaming()} returns
 * {@code true} should also implement this interface, so that callers can
 * choose between the buffered path ({@link ChannelAdapter#send}) and the
 * streaming path ({@link #sendChunk}).
 *
 * <p><strong>Threading and ordering contract:</strong>
 * <ul>
 *   <li>Chunks are delivered in order. The adapter MUST process
 *       {@link #sendChunk} calls on a single logical writer thread per
 *       conversation, OR explicitly synchronize against an internal queue.</li>
 *   <li>The chunk with {@link UnifiedChunk#done()} == {@code true} marks the
 *       end of the stream. After it is sent, no further chunks for the same
 *       {@code conversationId} will arrive.</li>
 *   <li>If the underlying transport is fire-and-forget (e.g. webhook-style
 *       Slack, Discord DM), accumulate the deltas internally and emit a
 *       single edit-the-message update on each chunk OR on the final chunk.
 *       Streaming granularity is bounded by the channel's API.</li>
 * </ul>
 *
 * <p><strong>Errors:</strong> transport-specific errors during streaming
 * SHOULD be reported via {@link ChannelContext#onError} just like buffered
 * errors. The terminal chunk should still be emitted if possible so the
 * gateway can finalize the conversation cleanly.
 *
 * @see ChannelAdapter
 * @see ChannelCapabilities#streaming()
 * @see UnifiedChunk
 */
public interface StreamingChannelAdapter extends ChannelAdapter {

    /**
     * Sends a single chunk to the channel. Use
     * {@link UnifiedChunk#conversationId()} to correlate the chunks to a
     * thread / message target in the channel API.
     *
     * @param chunk the delta to render
     */
    void sendChunk(UnifiedChunk chunk);
}
