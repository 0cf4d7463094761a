package com.zalsavan.channels.discord;

import com.zalsavan.config.EnvLoader;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

/**
 * Static configuration for {@link DiscordChannel}.
 *
 * <p>Built either from environment variables (see {@link #fromEnvironment()})
 * or directly via the canonical constructor (tests).
 *
 * <ul>
 *   <li>{@code DISCORD_BOT_TOKEN} — bot token (required)</li>
 *   <li>{@code DISCORD_APPLICATION_ID} — Discord application id</li>
 *   <li>{@code DISCORD_REST_BASE_URL} — defaults to
 *       {@code https://discord.com/api/v10}; useful for local mocks in tests</li>
 *   <li>{@code DISCORD_INTENTS} — bitfield of Gateway intents to request.
 *       Defaults to {@code 37377} which covers guilds + guild messages
 *       + direct messages + message content.</li>
 * </ul>
 */
public record DiscordChannelConfig(
        String botToken,
        String applicationId,
        String restBaseUrl,
        int intents,
        Duration reconnectInitialBackoff,
        Duration reconnectMaxBackoff) {

    /** Default REST API base URL (Discord v10). */
    public static final String DEFAULT_REST_BASE_URL = "https://discord.com/api/v10";

    /**
     * Default intents bitfield.
     *
     * <ul>
     *   <li>{@code 1 << 0} GUILDS</li>
     *   <li>{@code 1 << 9} GUILD_MESSAGES</li>
     *   <li>{@code 1 << 12} DIRECT_MESSAGES</li>
     *   <li>{@code 1 << 15} MESSAGE_CONTENT (privileged)</li>
     * </ul>
     */
    public static final int DEFAULT_INTENTS = (1 << 0) | (1 << 9) | (1 << 12) | (1 << 15);

    public static final Duration DEFAULT_RECONNECT_INITIAL = Duration.ofSeconds(1);
    public static final Duration DEFAULT_RECONNECT_MAX = Duration.ofSeconds(60);

    public DiscordChannelConfig {
        if (botToken == null || botToken.isBlank()) {
            throw new IllegalArgumentException("botToken is required");
        }
        if (restBaseUrl == null || restBaseUrl.isBlank()) {
            restBaseUrl = DEFAULT_REST_BASE_URL;
        }
        // Trim trailing slash so path concatenation is deterministic.
        if (restBaseUrl.endsWith("/")) {
            restBaseUrl = restBaseUrl.substring(0, restBaseUrl.length() - 1);
        }
        if (intents <= 0) {
            intents = DEFAULT_INTENTS;
        }
        if (reconnectInitialBackoff == null || reconnectInitialBackoff.isNegative()
                || reconnectInitialBackoff.isZero()) {
            reconnectInitialBackoff = DEFAULT_RECONNECT_INITIAL;
        }
        if (reconnectMaxBackoff == null || reconnectMaxBackoff.compareTo(reconnectInitialBackoff) < 0) {
            reconnectMaxBackoff = DEFAULT_RECONNECT_MAX.compareTo(reconnectInitialBackoff) >= 0
                    ? DEFAULT_RECONNECT_MAX
                    : reconnectInitialBackoff;
        }
    }

    /**
     * Build configuration from environment variables. Returns empty if no
     * bot token is set — i.e. the channel is not configured.
     */
    public static Optional<DiscordChannelConfig> fromEnvironment() {
        String token = env("DISCORD_BOT_TOKEN");
        if (token == null) {
            return Optional.empty();
        }
        int intents = parseInt(env("DISCORD_INTENTS"), DEFAULT_INTENTS);
        return Optional.of(new DiscordChannelConfig(
                token,
                env("DISCORD_APPLICATION_ID"),
                envOr("DISCORD_REST_BASE_URL", DEFAULT_REST_BASE_URL),
                intents,
                DEFAULT_RECONNECT_INITIAL,
                DEFAULT_RECONNECT_MAX));
    }

    private static String env(String key) {
        String v = EnvLoader.get(key);
        return (v == null || v.isBlank()) ? null : v;
    }

    private static String envOr(String key, String fallback) {
        String v = env(key);
        return v != null ? v : fallback;
    }

    private static int parseInt(String value, int fallback) {
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns a short fingerprint of the bot token suitable for logs (last
     * 4 chars, lowercased).
     */
    String botTokenSuffix() {
        if (botToken.length() < 4) return "<unknown>";
        return botToken.substring(botToken.length() - 4).toLowerCase(Locale.ROOT);
    }
}
