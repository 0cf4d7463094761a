package com.zalsavan.channels.slack;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

/**
 * Configuration for the Slack channel adapter.
 *
 * <h2>Required tokens</h2>
 * <ul>
 *   <li>{@code botToken} — {@code xoxb-...} bot user OAuth token.</li>
 *   <li>{@code appToken} — {@code xapp-...} app-level token (Socket Mode).</li>
 * </ul>
 *
 * @param botToken            {@code xoxb-} bot user OAuth token
 * @param appToken            {@code xapp-} app-level token (Socket Mode)
 * @param webApiBaseUrl       {@code https://slack.com/api} (override for tests)
 * @param reconnectInitialBackoff first backoff delay on disconnect
 * @param reconnectMaxBackoff     ceiling for the reconnect backoff
 */
public record SlackChannelConfig(
        String botToken,
        String appToken,
        String webApiBaseUrl,
        Duration reconnectInitialBackoff,
        Duration reconnectMaxBackoff) {

    public static final String DEFAULT_WEB_API_BASE_URL = "https://slack.com/api";
    public static final Duration DEFAULT_RECONNECT_INITIAL = Duration.ofSeconds(1);
    public static final Duration DEFAULT_RECONNECT_MAX = Duration.ofSeconds(60);

    public SlackChannelConfig(String botToken, String appToken,
                               String webApiBaseUrl,
                               Duration reconnectInitialBackoff,
                               Duration reconnectMaxBackoff) {
        if (botToken == null || botToken.isBlank()) {
            throw new IllegalArgumentException("botToken (xoxb-...) is required");
        }
        if (appToken == null || appToken.isBlank()) {
            throw new IllegalArgumentException("appToken (xapp-...) is required");
        }
        // Only the tokens are mandatory. A null or blank URL and a missing or non-positive backoff
        // fall back to defaults instead of failing.
        if (webApiBaseUrl == null || webApiBaseUrl.isBlank()) {
            webApiBaseUrl = DEFAULT_WEB_API_BASE_URL;
        }
        // Strip a single trailing slash so callers can append "/chat.postMessage" cleanly.
        if (webApiBaseUrl.endsWith("/")) {
            // Only one slash is removed, so a URL ending in "//" keeps one trailing slash.
            webApiBaseUrl = webApiBaseUrl.substring(0, webApiBaseUrl.length() - 1);
        }
        // A zero or negative initial delay is treated like a missing one and becomes 1 s.
        if (reconnectInitialBackoff == null
                || reconnectInitialBackoff.isNegative()
                || reconnectInitialBackoff.isZero()) {
            reconnectInitialBackoff = DEFAULT_RECONNECT_INITIAL;
        }
        if (reconnectMaxBackoff == null
                || reconnectMaxBackoff.compareTo(reconnectInitialBackoff) < 0) {
            // If the max is missing or below the initial delay, it becomes 60 s, or the initial
            // delay itself when that exceeds 60 s. For example, initial 90 s with max null gives
            // max 90 s, so max is never below initial.
            reconnectMaxBackoff = DEFAULT_RECONNECT_MAX.compareTo(reconnectInitialBackoff) >= 0
                    ? DEFAULT_RECONNECT_MAX
                    : reconnectInitialBackoff;
        }
        this.botToken = botToken;
        this.appToken = appToken;
        this.webApiBaseUrl = webApiBaseUrl;
        this.reconnectInitialBackoff = reconnectInitialBackoff;
        this.reconnectMaxBackoff = reconnectMaxBackoff;
    }

    /**
     * Build from environment variables (or system properties of the same name).
     * Returns empty if either {@code SLACK_BOT_TOKEN} or {@code SLACK_APP_TOKEN}
     * is missing — callers treat that as "channel not configured".
     */
    public static Optional<SlackChannelConfig> fromEnvironment() {
        // Blank values count as missing here, so a blank token yields empty rather than the
        // constructor's exception.
        String bot = env("SLACK_BOT_TOKEN");
        String app = env("SLACK_APP_TOKEN");
        if (bot == null || app == null) {
            return Optional.empty();
        }
        return Optional.of(new SlackChannelConfig(
                bot,
                app,
                envOr("SLACK_WEB_API_BASE_URL", DEFAULT_WEB_API_BASE_URL),
                DEFAULT_RECONNECT_INITIAL,
                DEFAULT_RECONNECT_MAX));
    }

    private static String env(String key) {
        String v = System.getenv(key);
        // A blank environment variable is not null, so the system property is never consulted. The
        // blank value is then reported as absent.
        if (v == null) v = System.getProperty(key);
        return (v == null || v.isBlank()) ? null : v;
    }

    private static String envOr(String key, String fallback) {
        String v = env(key);
        return v != null ? v : fallback;
    }

    /** Last 4 chars of the bot token, lowercased, for safe logging. */
    String botTokenSuffix() {
        // Tokens shorter than 4 chars yield a fixed placeholder instead of throwing on substring.
        if (botToken.length() < 4) return "<unknown>";
        return botToken.substring(botToken.length() - 4).toLowerCase(Locale.ROOT);
    }
}
