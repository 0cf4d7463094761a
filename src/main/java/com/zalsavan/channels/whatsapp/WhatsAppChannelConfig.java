/*
 * Holds validated settings for a WhatsApp channel: four required credentials, a Graph API base
 * URL, and the webhook listener's port, path and bind address. The compact constructor rejects
 * missing credentials and normalizes the optional fields, so every instance has usable values.
 * fromEnvironment reads the same settings through EnvLoader and returns an empty Optional rather
 * than throwing when any credential is absent.
 */
package com.zalsavan.channels.whatsapp;

import com.zalsavan.config.EnvLoader;

import java.util.Locale;
import java.util.Optional;

public record WhatsAppChannelConfig(
        String accessToken,
        String phoneNumberId,
        String verifyToken,
        String appSecret,
        String graphBaseUrl,
        int webhookPort,
        String webhookPath,
        String webhookBindAddress
) {

    public static final String DEFAULT_GRAPH_BASE_URL = "https://graph.facebook.com/v18.0";
    public static final int DEFAULT_WEBHOOK_PORT = 8443;
    public static final String DEFAULT_WEBHOOK_PATH = "/webhook";
    public static final String DEFAULT_BIND_ADDRESS = "127.0.0.1";

    /**
     * Missing required fields throw, while optional fields fall back to defaults. Each null or
     * blank check runs before the matching endsWith or startsWith call, so a null URL or path is
     * replaced before it could cause a NullPointerException.
     */
    public WhatsAppChannelConfig {
        if (accessToken == null || accessToken.isBlank()) {
            throw new IllegalArgumentException("accessToken is required");
        }
        if (phoneNumberId == null || phoneNumberId.isBlank()) {
            throw new IllegalArgumentException("phoneNumberId is required");
        }
        if (verifyToken == null || verifyToken.isBlank()) {
            throw new IllegalArgumentException("verifyToken is required");
        }
        if (appSecret == null || appSecret.isBlank()) {
            throw new IllegalArgumentException(
                    "appSecret is required (HMAC verification)");
        }
        if (graphBaseUrl == null || graphBaseUrl.isBlank()) {
            graphBaseUrl = DEFAULT_GRAPH_BASE_URL;
        }
        if (graphBaseUrl.endsWith("/")) {
            graphBaseUrl = graphBaseUrl.substring(0, graphBaseUrl.length() - 1);
        }
        // Out-of-range ports such as 0 or 70000 fall back to 8443 without failing.
        if (webhookPort <= 0 || webhookPort > 65_535) {
            webhookPort = DEFAULT_WEBHOOK_PORT;
        }
        if (webhookPath == null || webhookPath.isBlank()) {
            webhookPath = DEFAULT_WEBHOOK_PATH;
        }
        if (!webhookPath.startsWith("/")) {
            webhookPath = "/" + webhookPath;
        }
        if (webhookBindAddress == null || webhookBindAddress.isBlank()) {
            webhookBindAddress = DEFAULT_BIND_ADDRESS;
        }
    }

    public static Optional<WhatsAppChannelConfig> fromEnvironment() {
        String access = env("WHATSAPP_ACCESS_TOKEN");
        String phoneId = env("WHATSAPP_PHONE_NUMBER_ID");
        String verify = env("WHATSAPP_VERIFY_TOKEN");
        String secret = env("WHATSAPP_APP_SECRET");
        // env maps blank values to null, so a blank credential also yields empty here, and the
        // constructor's exceptions are not reached from this path.
        if (access == null || phoneId == null || verify == null || secret == null) {
            return Optional.empty();
        }
        return Optional.of(new WhatsAppChannelConfig(
                access,
                phoneId,
                verify,
                secret,
                envOr("WHATSAPP_GRAPH_BASE_URL", DEFAULT_GRAPH_BASE_URL),
                parseInt(env("WHATSAPP_WEBHOOK_PORT"), DEFAULT_WEBHOOK_PORT),
                envOr("WHATSAPP_WEBHOOK_PATH", DEFAULT_WEBHOOK_PATH),
                envOr("WHATSAPP_WEBHOOK_BIND_ADDRESS", DEFAULT_BIND_ADDRESS)));
    }

    private static String env(String key) {
        String v = EnvLoader.get(key);
        return v == null || v.isBlank() ? null : v;
    }

    private static String envOr(String key, String fallback) {
        String v = env(key);
        return v != null ? v : fallback;
    }

    /**
     * Surrounding whitespace is trimmed before parsing, and a non-numeric value such as "abc"
     * returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns the token's last four characters in lower case, so a token ending "AB9z" gives
     * "ab9z", and tokens shorter than four characters give "<unknown>".
     */
    String accessTokenSuffix() {
        if (accessToken.length() < 4) return "<unknown>";
        return accessToken.substring(accessToken.length() - 4)
                .toLowerCase(Locale.ROOT);
    }
}
