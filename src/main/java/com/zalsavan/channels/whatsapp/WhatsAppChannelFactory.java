package com.zalsavan.channels.whatsapp;

import com.zalsavan.channels.api.ChannelAdapter;
import com.zalsavan.channels.api.ChannelAdapterFactory;

/**
 * {@link ChannelAdapterFactory} for the WhatsApp Cloud API channel.
 *
 * <p>Uses the given {@link WhatsAppChannelConfig} if one is passed, otherwise
 * creates an adapter with its default construction.</p>
 */
public final class WhatsAppChannelFactory implements ChannelAdapterFactory {

    @Override
    public String getType() {
        return WhatsAppChannel.ID;
    }

    @Override
    public String getDisplayName() {
        return "WhatsApp";
    }

    @Override
    public ChannelAdapter create(Object config) {
        // Any other config object, including null, is ignored and the adapter uses its default
        // construction.
        if (config instanceof WhatsAppChannelConfig cfg) {
            return new WhatsAppChannel(cfg);
        }
        return new WhatsAppChannel();
    }

    @Override
    public boolean isAvailable() {
        // Availability depends only on whether the JDK HTTP server class can be loaded, not on
        // whether any configuration is present.
        try {
            Class.forName("com.sun.net.httpserver.HttpServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
