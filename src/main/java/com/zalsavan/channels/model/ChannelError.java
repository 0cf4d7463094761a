package com.zalsavan.channels.model;

/**
 * Error reported by a channel through {@link com.zalsavan.channels.api.ChannelContext#onError}.
 *
 * @param channelId id of the reporting channel
 * @param message   what went wrong
 * @param cause     underlying exception, or null
 * @param fatal     true when the channel cannot run (e.g. missing config); false when a later
 *                  attempt may succeed
 */
public record ChannelError(String channelId, String message, Throwable cause, boolean fatal) {

    public static ChannelError fatal(String channelId, String message, Throwable cause) {
        return new ChannelError(channelId, message, cause, true);
    }

    /** Trailing underscore because {@code transient} is a Java keyword. */
    public static ChannelError transient_(String channelId, String message, Throwable cause) {
        return new ChannelError(channelId, message, cause, false);
    }
}
