package com.zalsavan.channels.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a channel adapter.
 *
 * <p>Classes annotated with {@code @Channel} are expected to implement
 * {@link com.zalsavan.channels.api.ChannelAdapter} and declare their {@link #id()}
 * for lookup and routing.
 *
 * <p>Example usage:
 * <pre>{@code
 * @Channel(id = "slack", displayName = "Slack")
 * public class SlackChannel implements ChannelAdapter { ... }
 * }</pre>
 *
 * @see com.zalsavan.channels.api.ChannelAdapter
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Channel {

    /**
     * Unique identifier for this channel type.
     * Convention: lowercase alphanumeric (e.g., "slack", "discord", "cli").
     *
     * @return channel type identifier
     */
    String id();

    /**
     * Human-readable display name.
     *
     * @return display name for UI rendering (empty string by default)
     */
    String displayName() default "";
}
