package com.zalsavan.channels.email;

import com.zalsavan.channels.api.ChannelAdapter;
import com.zalsavan.channels.api.ChannelAdapterFactory;

/**
 * Factory for {@link EmailChannel}.
 *
 * <p>The factory accepts an optional {@link EmailChannelConfig} — when
 * supplied it is forwarded directly into the channel. Otherwise the channel
 * falls back to {@link EmailChannelConfig#fromEnvironment()} during
 * {@code start()}.
 */
public final class EmailChannelFactory implements ChannelAdapterFactory {

    @Override
    public String getType() { return EmailChannel.ID; }

    @Override
    public String getDisplayName() { return "Email"; }

    @Override
    public ChannelAdapter create(Object config) {
        if (config instanceof EmailChannelConfig cfg) {
            return new EmailChannel(cfg);
        }
        return new EmailChannel();
    }

    @Override
    public boolean isAvailable() {
        try {
            Class.forName("jakarta.mail.Session");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
