/*
 * Declares which messaging features an adapter supports as seven boolean flags plus a maximum
 * message length, all fixed once the record is built. Callers get a fresh Builder from builder(),
 * chain setters in any order, and call build(). Any flag never set stays false. The length stays
 * 4096 unless overridden.
 */
package com.zalsavan.channels.api;

/**
 * Declares the capabilities supported by a channel adapter.
 * Used by the gateway for routing, feature detection, and message formatting.
 */
public record ChannelCapabilities(
    boolean threads,
    boolean reactions,
    boolean fileUpload,
    boolean voice,
    boolean typing,
    boolean editing,
    boolean streaming,
    long maxMessageLength
) {

    /**
     * Each call returns a new, independent Builder, so separate adapters never share builder
     * state.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean threads;
        private boolean reactions;
        private boolean fileUpload;
        private boolean voice;
        private boolean typing;
        private boolean editing;
        private boolean streaming;
        /**
         * No range check is made here or in build(), so zero, negative or Long.MAX_VALUE values
         * reach the record unchanged.
         */
        private long maxMessageLength = 4096L;  // sensible default

        private Builder() {}

        public Builder threads(boolean threads) {
            this.threads = threads;
            return this;
        }

        public Builder reactions(boolean reactions) {
            this.reactions = reactions;
            return this;
        }

        public Builder fileUpload(boolean fileUpload) {
            this.fileUpload = fileUpload;
            return this;
        }

        public Builder voice(boolean voice) {
            this.voice = voice;
            return this;
        }

        public Builder typing(boolean typing) {
            this.typing = typing;
            return this;
        }

        public Builder editing(boolean editing) {
            this.editing = editing;
            return this;
        }

        public Builder streaming(boolean streaming) {
            this.streaming = streaming;
            return this;
        }

        public Builder maxMessageLength(long maxMessageLength) {
            this.maxMessageLength = maxMessageLength;
            return this;
        }

        /**
         * Copies the current field values into a new record on every call. Setters called after
         * build() therefore do not affect records already built.
         */
        public ChannelCapabilities build() {
            return new ChannelCapabilities(
                threads, reactions, fileUpload, voice, typing, editing, streaming,
                maxMessageLength
            );
        }
    }
}
