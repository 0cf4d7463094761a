package com.zalsavan.channels.api;

import com.zalsavan.channels.model.ChannelError;

/**
 * Bidirectional bridge between a channel adapter and the gateway.
 *
 * <p>Passed to {@link ChannelAdapter#start(ChannelContext)} to enable:
 * <ul>
 *   <li>Delivery of inbound messages to gateway via {@link #onMessage(UnifiedMessage)}</li>
 *   <li>Typing indicators to user via {@link #onTyping(String)}</li>
 *   <li>Error notifications for circuit breaking and diagnostics</li>
 * </ul>
 *
 * @see ChannelAdapter
 */
public interface ChannelContext {

    /**
     * Delivers an inbound message from the channel to the gateway for processing.
     *
     * @param message unified representation of the inbound message
     */
    void onMessage(UnifiedMessage message);

    /**
     * Notifies the gateway of typing activity.
     * Useful for UX feedback ("agent is typing...") and timeout management.
     *
     * @param conversationId identifier for the conversation thread
     */
    void onTyping(String conversationId);

    /**
     * Reports an error from the channel to the gateway.
     * Enables circuit breaking, alerting, and graceful degradation.
     *
     * @param error structured error information
     */
    void onError(ChannelError error);
}
