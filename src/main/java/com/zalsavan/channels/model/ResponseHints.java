package com.zalsavan.channels.model;

/**
 * Delivery hints for an outbound response.
 *
 * @param replyToMessageId platform id of the message to reply to, or null for a plain message
 * @param showTyping       show a typing indicator before sending, where the channel has one
 */
public record ResponseHints(String replyToMessageId, boolean showTyping) {

    /** No reply reference, no typing indicator. */
    public static ResponseHints defaults() {
        return new ResponseHints(null, false);
    }
}
