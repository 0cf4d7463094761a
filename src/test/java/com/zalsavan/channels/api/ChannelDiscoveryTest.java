/*
 * Checks that discovery finds exactly the six channel factories by type, and that each factory,
 * given a null config, creates an adapter whose id equals the factory's type.
 */
package com.zalsavan.channels.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ChannelDiscoveryTest {

    @Test
    void discoversAllSixFactoriesAndEachCreatesItsOwnType() {
        List<ChannelAdapterFactory> factories = ChannelDiscovery.discoverFactories();
        assertEquals(Set.of("cli", "discord", "email", "slack", "telegram", "whatsapp"),
                factories.stream().map(ChannelAdapterFactory::getType).collect(Collectors.toSet()));
        for (ChannelAdapterFactory factory : factories) {
            assertEquals(factory.getType(), factory.create(null).id());
        }
    }
}
