package com.zalsavan.channels.api;

import java.util.Objects;

/**
 * Composite identifier that disambiguates senders across channels.
 *
 * <p>Multiple channels may share numeric or string senderIds (Discord user 12345 vs
 * WhatsApp user 12345). Combining with channelId ensures global uniqueness.
 *
 * <p><strong>Serialization:</strong> When used as a map key, {@link #toKey()}
 * provides a stable string representation.
 *
 * @param channelId channel identifier (e.g., "discord", "telegram")
 * @param senderId sender identifier within that channel
 *
 * @see UnifiedMessage
 */
public record ChannelScopedId(String channelId, String senderId) {
    /**
     * Shared by toKey() and parse(); changing it breaks round-tripping of keys already serialized
     * with the old separator.
     */
    public static final char SEPARATOR = ':';

    public ChannelScopedId {
        Objects.requireNonNull(channelId, "channelId must not be null");
        Objects.requireNonNull(senderId, "senderId must not be null");
        if (channelId.isBlank()) {
            throw new IllegalArgumentException("channelId must not be blank");
        }
        if (senderId.isBlank()) {
            throw new IllegalArgumentException("senderId must not be blank");
        }
        // Only channelId is checked for the separator. parse() splits at the first colon, so a
        // colon here would shift part of the channel into senderId; senderId may contain colons.
        if (channelId.indexOf(SEPARATOR) >= 0) {
            throw new IllegalArgumentException(
                "channelId must not contain '" + SEPARATOR + "' (parse() splits on the first colon); got: " + channelId);
        }
    }

    /**
     * Factory method for convenience.
     *
     * @param message source message
     * @return scoped identifier
     */
    public static ChannelScopedId of(final UnifiedMessage message) {
        Objects.requireNonNull(message, "message must not be null");
        return new ChannelScopedId(message.channelId(), message.senderId());
    }

    /**
     * Parses a serialized composite key of the exact form {@code channelId + ':' + senderId}
     * (e.g. {@code "discord:12345"}) back into a {@link ChannelScopedId}. This is the inverse of
     * {@link #toKey()}.
     *
     * <p><strong>Format, not inference.</strong> This method does NOT heuristically split arbitrary
     * input — it splits at the <em>first</em> {@link #SEPARATOR} and treats everything before it as
     * channelId and everything after it as senderId. Channel ids must not contain {@code ':'} (e.g.
     * {@code "discord"}, {@code "slack-enterprise"}), and the constructor enforces that constraint.
     * A senderId MAY itself contain colons since only the first colon is the delimiter.
     *
     * @param key serialized composite key; must not be {@code null} or blank and must contain a colon
     * @return the parsed scoped identifier
     * @throws IllegalArgumentException if {@code key} is null/blank, has no colon, or has a blank
     *                                  channelId or senderId (each {@link ChannelScopedId} component
     *                                  is validated by the canonical constructor)
     */
    public static ChannelScopedId parse(final String key) {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("key must not be null or blank");
        }
        // The first colon wins: "discord:a:b" gives channelId "discord" and senderId "a:b". Keys
        // like ":x" or "x:" reach the constructor and fail its blank checks.
        final int sep = key.indexOf(SEPARATOR);
        if (sep < 0) {
            throw new IllegalArgumentException("key must contain '" + SEPARATOR + "' separator; got: " + key);
        }
        return new ChannelScopedId(key.substring(0, sep), key.substring(sep + 1));
    }

    /**
     * Serialize to stable string form: {@code channelId:senderId}.
     * Suitable for map keys and logging.
     *
     * @return composite key
     */
    public String toKey() {
        // Inverse of parse(): for any constructed instance, parse(toKey()) yields an equal record.
        return channelId + SEPARATOR + senderId;
    }

    /**
     * Logging shows the same string that is used as a map key.
     */
    @Override
    public String toString() {
        return toKey();
    }
}
