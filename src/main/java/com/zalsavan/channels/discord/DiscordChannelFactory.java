/*
 * Creates DiscordChannel adapters under the discord type id. A DiscordChannelConfig argument is
 * passed through, while any other value, including null, gives an adapter that resolves its config
 * at start(). isAvailable reports whether OkHttp's WebSocket class can be loaded.
 */
package com.zalsavan.channels.discord;

import com.zalsavan.channels.api.ChannelAdapter;
import com.zalsavan.channels.api.ChannelAdapterFactory;

/**
 * Factory for the Discord channel adapter.
 */
public final class DiscordChannelFactory implements ChannelAdapterFactory {

    @Override
    public String getType() {
        return DiscordChannel.ID;
    }

    @Override
    public String getDisplayName() {
        return "Discord";
    }

    @Override
    public ChannelAdapter create(Object config) {
        if (config instanceof DiscordChannelConfig cfg) {
            return new DiscordChannel(cfg);
        }
        return new DiscordChannel();
    }

    @Override
    public boolean isAvailable() {
        try {
            // Only the presence of the OkHttp class is checked; no token or connection is tested.
            Class.forName("okhttp3.WebSocket");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
