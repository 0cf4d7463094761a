package com.zalsavan.channels.api;

import com.zalsavan.channels.model.Attachment;
import com.zalsavan.channels.model.MessageMeta;

import java.time.Instant;
import java.util.List;

/**
 * Canonical inbound message representation across all channels.
 *
 * <p>All channel adapters normalize their native message formats into this record
 * before delivery to the gateway.
 *
 * <p><strong>Scoping:</strong> {@code senderId} may not be globally unique across channels.
 * Use {@link #scopedId()} to obtain a {@link ChannelScopedId} that prevents collisions.
 *
 * @param channelId channel type identifier (must equal the emitting adapter's {@code id()})
 * @param senderId sender identifier within the channel (may collide across channels)
 * @param senderName optional display name
 * @param conversationId conversation/thread identifier (must not be blank)
 * @param text message body text
 * @param attachments message attachments
 * @param meta channel-specific metadata
 * @param timestamp message timestamp
 *
 * @see ChannelScopedId
 * @see UnifiedResponse
 */
public record UnifiedMessage(
    String channelId,
    String senderId,
    String senderName,
    String conversationId,
    String text,
    List<Attachment> attachments,
    MessageMeta meta,
    Instant timestamp
) {

    /**
     * Attachments are copied before the checks below, and List.copyOf throws NullPointerException
     * on a null element. senderName, text, meta and timestamp are not checked and may be null.
     */
    public UnifiedMessage {
        attachments = (attachments != null) ? List.copyOf(attachments) : List.of();

        // channelId is not checked for colons here, so a message can be built whose scopedId()
        // later throws.
        if (channelId == null || channelId.isBlank()) {
            throw new IllegalArgumentException("channelId must not be blank");
        }
        if (senderId == null || senderId.isBlank()) {
            throw new IllegalArgumentException("senderId must not be blank");
        }
        if (conversationId == null || conversationId.isBlank()) {
            throw new IllegalArgumentException("conversationId must not be blank");
        }
    }

    /**
     * Generates a composite session key from channel and conversation.
     * Suitable for session store lookups.
     *
     * @return composite key in form {@code channelId:conversationId}
     */
    public String sessionKey() {
        // Uses the conversation rather than the sender: channel "cli" with conversation "cli-1234"
        // gives "cli:cli-1234", so every sender in one conversation shares a session.
        return channelId + ":" + conversationId;
    }

    /**
     * Returns a channel-scoped sender identifier that is globally unique.
     * Recommended for protected-sender matching and cross-channel deduplication.
     *
     * @return channel-scoped identifier
     */
    public ChannelScopedId scopedId() {
        // A new instance on each call; throws IllegalArgumentException when channelId contains
        // ':'.
        return new ChannelScopedId(channelId, senderId);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String channelId;
        private String senderId;
        private String senderName;
        private String conversationId;
        private String text;
        /**
         * The timestamp default is taken when the builder is created, not at build(); no field is
         * validated until build() calls the record constructor.
         */
        private List<Attachment> attachments = List.of();
        private MessageMeta meta;
        private Instant timestamp = Instant.now();

        private Builder() {}

        public Builder channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder senderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder senderName(String senderName) {
            this.senderName = senderName;
            return this;
        }

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder attachments(List<Attachment> attachments) {
            this.attachments = attachments;
            return this;
        }

        public Builder meta(MessageMeta meta) {
            this.meta = meta;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Null attachments set on the builder become an empty list in the record; a missing
         * channelId, senderId or conversationId throws IllegalArgumentException here.
         */
        public UnifiedMessage build() {
            return new UnifiedMessage(channelId, senderId, senderName, conversationId, text,
                attachments, meta, timestamp);
        }
    }
}
