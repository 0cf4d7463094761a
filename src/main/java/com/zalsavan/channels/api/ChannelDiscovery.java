package com.zalsavan.channels.api;

import java.util.List;
import java.util.ServiceLoader;

/**
 * Discovers all {@link ChannelAdapterFactory} implementations using Java ServiceLoader SPI.
 *
 * <p>Scans the classpath for registered factories and returns only those available
 * in the current environment.
 *
 * @see ChannelAdapterFactory
 * @see java.util.ServiceLoader
 */
public final class ChannelDiscovery {

    private ChannelDiscovery() {}

    /**
     * Discovers all available channel adapter factories.
     * Factories report availability via {@link ChannelAdapterFactory#isAvailable()}.
     *
     * @return list of discovered, available factories
     */
    public static List<ChannelAdapterFactory> discoverFactories() {
        // Each call creates a fresh ServiceLoader, so factories are instantiated anew every time;
        // a provider whose get() throws ServiceConfigurationError aborts the whole list.
        return ServiceLoader.load(ChannelAdapterFactory.class).stream()
            .map(ServiceLoader.Provider::get)
            .filter(ChannelAdapterFactory::isAvailable)
            .toList();
    }

    /**
     * Discovers all factories regardless of availability.
     * Useful for diagnostic and configuration tooling.
     *
     * @return list of all registered factories
     */
    public static List<ChannelAdapterFactory> discoverAllFactories() {
        // Same loading as discoverFactories() without the isAvailable() filter, so unavailable
        // factories are included.
        return ServiceLoader.load(ChannelAdapterFactory.class).stream()
            .map(ServiceLoader.Provider::get)
            .toList();
    }
}
