package com.zalsavan.channels.email;

import com.zalsavan.config.EnvLoader;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Static configuration for {@link EmailChannel}.
 *
 * <p>Two environment-driven surfaces:
 * <ul>
 *   <li><b>IMAP (inbound)</b> — {@code EMAIL_IMAP_HOST}, {@code EMAIL_IMAP_PORT},
 *       {@code EMAIL_IMAP_USER}, {@code EMAIL_IMAP_PASSWORD},
 *       {@code EMAIL_IMAP_SSL} (default {@code true}),
 *       {@code EMAIL_IMAP_FOLDER} (default {@code INBOX}).</li>
 *   <li><b>SMTP (outbound)</b> — {@code EMAIL_SMTP_HOST}, {@code EMAIL_SMTP_PORT},
 *       {@code EMAIL_SMTP_USER}, {@code EMAIL_SMTP_PASSWORD},
 *       {@code EMAIL_SMTP_STARTTLS} (default {@code true}).</li>
 * </ul>
 *
 * <p><b>{@code EMAIL_FROM_ADDRESS}</b> — address used as the {@code From:}
 * header on outbound replies (defaults to {@code EMAIL_IMAP_USER}).
 *
 * <p><b>{@code EMAIL_SENDER_ALLOWLIST}</b> — comma-separated list of trusted
 * sender email addresses. Empty = reject everything (safe default).
 *
 * <p><b>{@code EMAIL_POLL_INTERVAL_SECONDS}</b> — IMAP poll cadence; default
 * 60 seconds.
 */
public record EmailChannelConfig(
        // Inbound (IMAP)
        String imapHost,
        int imapPort,
        String imapUser,
        String imapPassword,
        boolean imapSsl,
        String imapFolder,
        // Outbound (SMTP)
        String smtpHost,
        int smtpPort,
        String smtpUser,
        String smtpPassword,
        boolean smtpStartTls,
        // Common
        String fromAddress,
        Set<String> senderAllowlist,
        Duration pollInterval
) {

    public static final Duration DEFAULT_POLL_INTERVAL = Duration.ofSeconds(60);
    public static final int DEFAULT_IMAP_PORT = 993;
    public static final int DEFAULT_SMTP_PORT = 587;

    public EmailChannelConfig {
        senderAllowlist = senderAllowlist == null
                ? Set.of()
                : senderAllowlist.stream()
                .map(s -> s.toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
        if (imapFolder == null || imapFolder.isBlank()) {
            imapFolder = "INBOX";
        }
        if (pollInterval == null || pollInterval.isNegative() || pollInterval.isZero()) {
            pollInterval = DEFAULT_POLL_INTERVAL;
        }
    }

    /** True iff the sender is on the allowlist (case-insensitive). */
    public boolean isAllowed(String fromAddress) {
        if (fromAddress == null) return false;
        return senderAllowlist.contains(fromAddress.toLowerCase(Locale.ROOT));
    }

    /** Build a config from environment variables. Empty when credentials missing. */
    public static Optional<EmailChannelConfig> fromEnvironment() {
        String imapHost = env("EMAIL_IMAP_HOST");
        String imapUser = env("EMAIL_IMAP_USER");
        String imapPassword = env("EMAIL_IMAP_PASSWORD");
        String smtpHost = env("EMAIL_SMTP_HOST");
        if (imapHost == null || imapUser == null || imapPassword == null || smtpHost == null) {
            return Optional.empty();
        }
        return Optional.of(new EmailChannelConfig(
                imapHost,
                parseInt(env("EMAIL_IMAP_PORT"), DEFAULT_IMAP_PORT),
                imapUser,
                imapPassword,
                parseBool(env("EMAIL_IMAP_SSL"), true),
                env("EMAIL_IMAP_FOLDER"),
                smtpHost,
                parseInt(env("EMAIL_SMTP_PORT"), DEFAULT_SMTP_PORT),
                envOr("EMAIL_SMTP_USER", imapUser),
                envOr("EMAIL_SMTP_PASSWORD", imapPassword),
                parseBool(env("EMAIL_SMTP_STARTTLS"), true),
                envOr("EMAIL_FROM_ADDRESS", imapUser),
                parseAllowlist(env("EMAIL_SENDER_ALLOWLIST")),
                Duration.ofSeconds(parseInt(env("EMAIL_POLL_INTERVAL_SECONDS"), (int) DEFAULT_POLL_INTERVAL.getSeconds()))
        ));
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

    private static boolean parseBool(String value, boolean fallback) {
        if (value == null) return fallback;
        String v = value.trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            case "true", "yes", "1", "on" -> true;
            case "false", "no", "0", "off" -> false;
            default -> fallback;
        };
    }

    private static Set<String> parseAllowlist(String value) {
        if (value == null || value.isBlank()) return Set.of();
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
    }
}
