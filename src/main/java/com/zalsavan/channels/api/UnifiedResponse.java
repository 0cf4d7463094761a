package com.zalsavan.channels.api;

import com.zalsavan.channels.model.Attachment;
import com.zalsavan.channels.model.ResponseHints;

import java.util.List;

/**
 * Canonical outbound response routed to a specific channel.
 *
 * <p>Produced by agents and routed by the gateway to the appropriate channel adapter.
 *
 * @param channelId target channel identifier
 * @param conversationId conversation/thread in which to respond
 * @param text response body text
 * @param attachments response attachments
 * @param hints formatting and urgency hints
 *
 * @see UnifiedMessage
 * @see ResponseHints
 */
public record UnifiedResponse(
    String channelId,
    String conversationId,
    String text,
    List<Attachment> attachments,
    ResponseHints hints
) {

    /**
     * Same attachment copying as UnifiedMessage. text and hints are not checked and may be null,
     * so renderers check text themselves.
     */
    public UnifiedResponse {
        attachments = (attachments != null) ? List.copyOf(attachments) : List.of();
        if (channelId == null || channelId.isBlank()) {
            throw new IllegalArgumentException("channelId must not be blank");
        }
        if (conversationId == null || conversationId.isBlank()) {
            throw new IllegalArgumentException("conversationId must not be blank");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String channelId;
        private String conversationId;
        private String text;
        private List<Attachment> attachments = List.of();
        /**
         * hints(null) replaces this default with null, which the record constructor accepts.
         */
        private ResponseHints hints = ResponseHints.defaults();

        private Builder() {}

        public Builder channelId(String channelId) {
            this.channelId = channelId;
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

        public Builder hints(ResponseHints hints) {
            this.hints = hints;
            return this;
        }

        /**
         * channelId and conversationId are validated only here, so a builder missing either throws
         * IllegalArgumentException at build time.
         */
        public UnifiedResponse build() {
            return new UnifiedResponse(channelId, conversationId, text, attachments, hints);
        }
    }
}
