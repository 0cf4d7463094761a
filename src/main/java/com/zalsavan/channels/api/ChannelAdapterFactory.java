package com.zalsavan.channels.api;

/**
 * Factory for creating {@link ChannelAdapter} instances.
 *
 * <p>Uses Java ServiceLoader SPI for discovery. Each factory instance
 * is registered in {@code META-INF/services/com.zalsavan.channels.api.ChannelAdapterFactory}.
 *
 * <p>Adapter-specific configuration objects are passed directly to each adapter via {@link #create(Object)}.
 *
 * <p><strong>Lifecycle:</strong></p>
 * <ol>
 *   <li>ServiceLoader discovers factories on classpath</li>
 *   <li>{@link #create(Object)} is called with adapter-specific config</li>
 *   <li>Adapter is started via {@link ChannelAdapter#start(ChannelContext)}</li>
 * </ol>
 *
 * @see ChannelAdapter
 * @see ChannelDiscovery
 */
public interface ChannelAdapterFactory {

    /**
     * Returns the channel type identifier for this factory.
     * Must match {@link ChannelAdapter#id()} of created instances.
     *
     * @return channel type ID
     */
    String getType();

    /**
     * Returns a human-readable display name for this channel type.
     *
     * @return display name
     */
    String getDisplayName();

    /**
     * Creates a new adapter instance with the provided config object.
     *
     * @param config adapter-specific config type supported by this factory
     * @return configured adapter instance
     */
    ChannelAdapter create(Object config);

    /**
     * Checks if this channel type is available in the current environment.
     *
     * @return true if this channel type can be instantiated
     */
    boolean isAvailable();
}
