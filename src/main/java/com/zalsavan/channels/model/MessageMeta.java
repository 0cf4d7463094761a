package com.zalsavan.channels.model;

import java.util.Map;

/**
 * Channel-specific facts about an inbound message.
 *
 * @param replyToMessageId  platform id of the message this one answers, or null
 * @param threadId          platform thread id, or null
 * @param platformMessageId the message's own platform id
 * @param extra             further channel-specific values; null becomes {@link Map#of()}
 */
public record MessageMeta(
    String replyToMessageId,
    String threadId,
    String platformMessageId,
    Map<String, String> extra
) {

    public MessageMeta {
        extra = (extra == null) ? Map.of() : Map.copyOf(extra);
    }

    public static MessageMeta of(String platformMessageId) {
        return new MessageMeta(null, null, platformMessageId, Map.of());
    }

    public static MessageMeta reply(String platformMessageId, String replyToMessageId) {
        return new MessageMeta(replyToMessageId, null, platformMessageId, Map.of());
    }
}
