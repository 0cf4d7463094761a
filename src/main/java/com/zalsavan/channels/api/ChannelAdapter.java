package com.zalsavan.channels.api;

/**
 * Core abstraction for all messaging channel integrations.
 *
 * <p><strong>Design Contract:</strong></p>
 * <ul>
 *   <li>Adapters MUST declare a unique {@link #id()} for routing and filtering</li>
 *   <li>Adapters MUST report accurate {@link #capabilities()} to enable feature detection</li>
 *   <li>{@link #start(ChannelContext)} initializes connections, polling, or subscriptions</li>
 *   <li>{@link #stop()} cleanly shuts down and releases resources</li>
 *   <li>{@link #send(UnifiedResponse)} delivers agent responses back to the channel</li>
 *   <li>Inbound messages are delivered via {@link ChannelContext#onMessage(UnifiedMessage)}</li>
 * </ul>
 *
 * <p><strong>Security Considerations:</strong></p>
 * <ul>
 *   <li>Implementations should validate channel-specific tokens/webhooks</li>
 *   <li>Credentials must come from properties or environment variables, never hardcoded</li>
 * </ul>
 *
 * @see ChannelCapabilities
 * @see ChannelContext
 * @see UnifiedMessage
 * @see UnifiedResponse
 */
public interface ChannelAdapter {

    /**
     * Unique identifier for this channel type (e.g., "slack", "discord", "telegram").
     * Convention: lowercase alphanumeric, no spaces.
     *
     * @return channel type identifier
     */
    String id();

    /**
     * Human-readable display name for UI and logs.
     *
     * @return display name (e.g., "Slack Enterprise Grid")
     */
    String displayName();

    /**
     * Reports capabilities supported by this channel adapter.
     *
     * @return capability declaration
     */
    ChannelCapabilities capabilities();

    /**
     * Starts the channel adapter (connects, polls, subscribes).
     * Inbound messages must be delivered via {@code context.onMessage()}.
     * Must be idempotent—calling twice should not create duplicate connections.
     *
     * @param context bidirectional bridge to gateway
     */
    void start(ChannelContext context);

    /**
     * Stops the adapter and releases all resources (threads, connections, file handles).
     * Must be idempotent—safe to call even if not started.
     */
    void stop();

    /**
     * Checks if the adapter is currently running and healthy.
     *
     * @return true if actively processing messages
     */
    boolean isRunning();

    /**
     * Sends an agent response back to the channel.
     * Implementations should respect {@code response.hints()} for formatting and urgency.
     *
     * @param response agent response to deliver
     */
    void send(UnifiedResponse response);
}
