package com.zalsavan.channels.telegram;

import com.zalsavan.channels.api.ChannelAdapter;
import com.zalsavan.channels.api.ChannelAdapterFactory;

/**
 * SPI factory for the Telegram channel adapter.
 *
 * Provides a no-arg instance; the adapter resolves the bot token from the
 * environment or system properties at startup.
 */
public class TelegramAdapterFactory implements ChannelAdapterFactory {

    @Override
    public String getType() {
        return TelegramAdapter.ID;
    }

    @Override
    public String getDisplayName() {
        return "Telegram";
    }

    @Override
    public ChannelAdapter create(Object config) {
        // The config argument is always ignored, and the token is resolved when the adapter
        // starts.
        return new TelegramAdapter();
    }

    @Override
    public boolean isAvailable() {
        try {
            // Availability depends only on the pengrad TelegramBot class being on the classpath.
            Class.forName("com.pengrad.telegrambot.TelegramBot");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
