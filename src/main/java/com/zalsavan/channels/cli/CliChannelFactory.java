package com.zalsavan.channels.cli;

import com.zalsavan.channels.api.ChannelAdapter;
import com.zalsavan.channels.api.ChannelAdapterFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Factory for {@link CliChannel}. Discovered via Java
 * {@link java.util.ServiceLoader} SPI.
 *
 * <p>The {@code config} argument passed to {@link #create(Object)} selects
 * {@link CliChannel.Mode#JSON} mode when it is a {@code String} equal
 * (case-insensitive, trimmed) to {@code "json"}; otherwise REPL mode is used.
 */
public final class CliChannelFactory implements ChannelAdapterFactory {

    @Override
    public String getType() {
        return CliChannel.ID;
    }

    @Override
    public String getDisplayName() {
        return "Command Line";
    }

    /**
     * Creates a new CliChannel. The {@code config} argument, if it is a
     * {@code String} equal (case-insensitive) to {@code "json"}, selects JSON
     * mode. Otherwise REPL mode is used.
     */
    @Override
    public ChannelAdapter create(Object config) {
        // Each call wraps System.in in a new reader that CliChannel never closes; two channels
        // from this factory would read the same stdin.
        return new CliChannel(
            modeOf(config),
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
            System.out);
    }

    @Override
    public boolean isAvailable() {
        // CLI is always reported as available.
        return true;
    }

    private static CliChannel.Mode modeOf(Object config) {
        // null and non-String configs select REPL; " JSON " also selects JSON mode because of
        // trim() and the case-insensitive match.
        if (config instanceof String s && "json".equalsIgnoreCase(s.trim())) {
            return CliChannel.Mode.JSON;
        }
        return CliChannel.Mode.REPL;
    }
}
