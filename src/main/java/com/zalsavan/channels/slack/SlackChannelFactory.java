package com.zalsavan.channels.slack;

import com.zalsavan.channels.api.ChannelAdapter;
import com.zalsavan.channels.api.ChannelAdapterFactory;

/**
 * SPI factory for the Slack channel adapter.
 *
 * <p>When a {@link SlackChannelConfig} is supplied it is passed to the
 * adapter; otherwise the adapter is created with its no-arg constructor.</p>
 */
public final class SlackChannelFactory implements ChannelAdapterFactory {

    @Override
    public String getType() {
        return SlackChannel.ID;
    }

    @Override
    public String getDisplayName() {
        return "Slack";
    }

    @Override
    public ChannelAdapter create(Object config) {
        // Any other config object, including null, is ignored and the adapter falls back to its
        // no-arg constructor.
        if (config instanceof SlackChannelConfig cfg) {
            return new SlackChannel(cfg);
        }
        return new SlackChannel();
    }

    @Override
    public boolean isAvailable() {
        try {
            // Availability is decided only by whether the OkHttp WebSocket class is on the
            // classpath.
            Class.forName("okhttp3.WebSocket");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
