/*
 * Connects an IMAP mailbox and an SMTP server to the channel API. start resolves a config, then a
 * single daemon thread runs pollOnce at a fixed delay; each poll opens the configured folder,
 * searches unseen messages and hands each to handleInbound before marking it seen. handleInbound
 * filters senders by the allowlist, extracts body text and attachments, derives a conversation id
 * from the threading headers, stores a ThreadState under that id and emits a UnifiedMessage to the
 * context. send looks up that ThreadState by the response's conversation id to address the SMTP
 * reply, so replies can only go to conversations this instance has recorded from an inbound email.
 */
package com.zalsavan.channels.email;

import com.zalsavan.channels.annotation.Channel;
import com.zalsavan.channels.api.ChannelAdapter;
import com.zalsavan.channels.api.ChannelCapabilities;
import com.zalsavan.channels.api.ChannelContext;
import com.zalsavan.channels.api.UnifiedMessage;
import com.zalsavan.channels.api.UnifiedResponse;
import com.zalsavan.channels.model.Attachment;
import com.zalsavan.channels.model.ChannelError;
import com.zalsavan.channels.model.MessageMeta;

import jakarta.mail.Address;
import jakarta.mail.Authenticator;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.search.FlagTerm;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Email channel — poll an IMAP inbox for unseen messages from an allowlist of
 * senders, and reply via SMTP to the originating message (In-Reply-To headers
 * for thread continuity).
 *
 * <ul>
 *   <li>IMAP poller: checks for unseen emails every {@code pollInterval}
 *       (default 60s).</li>
 *   <li>Sender allowlist filter.</li>
 *   <li>For each new email: emit a {@link UnifiedMessage} with the email body
 *       as text, attachments decoded into {@link Attachment} records, and the
 *       {@code In-Reply-To}, thread root and {@code Message-ID} recorded in
 *       its {@link MessageMeta}.</li>
 *   <li>Outbound: send reply via SMTP with {@code In-Reply-To} and
 *       {@code References} headers for thread continuity.</li>
 *   <li>Handles plain text and multipart MIME (incl. attachments).</li>
 * </ul>
 *
 * <p>Configuration flows in via {@link EmailChannelConfig#fromEnvironment()}
 * (typical) or directly into the canonical constructor (tests).
 */
@Channel(id = EmailChannel.ID, displayName = "Email")
public class EmailChannel implements ChannelAdapter {

    /**
     * Used as the channel annotation id, the factory type, and the source id on every error and
     * message this class emits.
     */
    static final String ID = "email";
    private static final Logger log = LoggerFactory.getLogger(EmailChannel.class);

    /** Maximum message length advertised in the channel capabilities. */
    private static final long MAX_MESSAGE_LENGTH = 1_000_000L;

    /**
     * Null when built through the no-arg constructor; start then falls back to the environment.
     */
    private final EmailChannelConfig initialConfig;
    /**
     * Keyed by conversation id (the thread root). Written on the poller thread and read by send
     * callers, hence a concurrent map. A later email in the same thread overwrites the entry, so
     * lastMessageId tracks the newest inbound message. Entries are never removed, and stop does
     * not clear them.
     */
    private final ConcurrentHashMap<String, ThreadState> threadState = new ConcurrentHashMap<>();
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Volatile because start writes it and send may read it on another thread. It stays null if
     * start found no config.
     */
    private volatile EmailChannelConfig active;
    private ChannelContext context;
    private ScheduledExecutorService poller;

    /**
     * Defers config resolution to start.
     */
    public EmailChannel() {
        this(null);
    }

    public EmailChannel(EmailChannelConfig config) {
        this.initialConfig = config;
    }

    @Override public String id() { return ID; }
    @Override public String displayName() { return "Email"; }

    @Override
    public ChannelCapabilities capabilities() {
        // Threads and file upload are advertised. maxMessageLength is only advertised; sendWith
        // does not check it.
        return ChannelCapabilities.builder()
                .threads(true)
                .reactions(false)
                .fileUpload(true)
                .voice(false)
                .typing(false)
                .editing(false)
                .streaming(false)
                .maxMessageLength(MAX_MESSAGE_LENGTH)
                .build();
    }

    @Override
    public void start(ChannelContext context) {
        // When no config resolves, start reports a fatal error and returns before running is set,
        // so isRunning stays false and send drops every response.
        this.context = context;
        EmailChannelConfig resolved = initialConfig != null
                ? initialConfig
                : EmailChannelConfig.fromEnvironment().orElse(null);
        if (resolved == null) {
            context.onError(ChannelError.fatal(ID,
                    "Email channel config missing — set EMAIL_IMAP_HOST / EMAIL_IMAP_USER / "
                            + "EMAIL_IMAP_PASSWORD / EMAIL_SMTP_HOST or pass a config record.",
                    null));
            return;
        }
        this.active = resolved;
        this.poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "email-imap-poller");
            // Daemon so the poller thread never keeps the JVM alive on its own.
            t.setDaemon(true);
            return t;
        });
        // The config constructor replaces a null, zero or negative interval with 60 seconds.
        long intervalMs = resolved.pollInterval().toMillis();
        // The initial delay is 0, so the first poll runs at once. With a fixed delay, the interval
        // counts from the end of one poll, so polls never overlap. Example: a 60 s interval and a
        // 5 s poll start polls at 0, 65 and 130 s. The lambda captures resolved rather than
        // reading active.
        poller.scheduleWithFixedDelay(() -> pollOnce(resolved), 0, intervalMs, TimeUnit.MILLISECONDS);
        running.set(true);
        log.info("Email channel started — IMAP {}:{} folder='{}' interval={}s, allowlist={}",
                resolved.imapHost(), resolved.imapPort(), resolved.imapFolder(),
                resolved.pollInterval().getSeconds(), resolved.senderAllowlist().size());
    }

    @Override
    public void stop() {
        // Cleared first so concurrent send calls start dropping. shutdownNow interrupts an
        // in-flight poll. The null check makes a second stop harmless.
        running.set(false);
        if (poller != null) {
            poller.shutdownNow();
            poller = null;
        }
        log.info("Email channel stopped");
    }

    @Override
    public boolean isRunning() { return running.get(); }

    @Override
    public void send(UnifiedResponse response) {
        if (!running.get()) {
            log.warn("Email channel not running — dropping response for {}", response.conversationId());
            return;
        }
        // Reads the volatile field once, so the whole send uses one config.
        EmailChannelConfig cfg = active;
        if (cfg == null) {
            log.warn("send() called before start() completed — dropping");
            return;
        }
        sendWith(cfg, response);
    }

    /** Send the response as an SMTP reply to the sender of the conversation's last inbound email. */
    private void sendWith(EmailChannelConfig cfg, UnifiedResponse response) {
        // The conversation id must equal a thread root that handleInbound stored.
        ThreadState state = threadState.get(response.conversationId());
        if (state == null) {
            log.warn("No thread state for conversation '{}' — cannot derive recipient", response.conversationId());
            return;
        }

        // A new Session is built for each send. SMTP auth is always on; STARTTLS is enabled only
        // when the config asks for it.
        Properties props = new Properties();
        props.put("mail.smtp.host", cfg.smtpHost());
        props.put("mail.smtp.port", String.valueOf(cfg.smtpPort()));
        props.put("mail.smtp.auth", "true");
        if (cfg.smtpStartTls()) {
            props.put("mail.smtp.starttls.enable", "true");
        }

        Session session = Session.getInstance(props, new SmtpAuthenticator(
                cfg.smtpUser(), cfg.smtpPassword()));

        try {
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(cfg.fromAddress()));
            // A malformed stored sender makes parse throw an AddressException, which is a
            // MessagingException and lands in the catch below.
            msg.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(state.fromAddress()));
            msg.setSubject(replySubject(state.subject()));
            // Thread continuity via In-Reply-To + References.
            if (state.lastMessageId() != null) {
                // Both headers carry only the last inbound Message-ID, not the full References
                // chain of that email.
                msg.setHeader("In-Reply-To", state.lastMessageId());
                msg.setHeader("References", state.lastMessageId());
            }
            // A null text is sent as an empty UTF-8 body.
            msg.setText(response.text() == null ? "" : response.text(), "UTF-8");
            msg.setSentDate(Date.from(Instant.now()));
            Transport.send(msg);
            log.info("Sent email to {} (conversation '{}', {} chars)",
                    state.fromAddress(), response.conversationId(),
                    response.text() == null ? 0 : response.text().length());
        } catch (MessagingException e) {
            log.error("Failed to send email to {}", state.fromAddress(), e);
            // Failures go to the context as transient errors; this method does not retry.
            context.onError(ChannelError.transient_(ID,
                    "SMTP send failed: " + e.getMessage(), e));
        }
    }

    /**
     * Examples: "  re: Hello " trims to "re: Hello" and, matching "Re:" case-insensitively, is
     * returned unchanged. "Hello" becomes "Re: Hello". A null or blank subject becomes "Re: (no
     * subject)".
     */
    private static String replySubject(String original) {
        if (original == null || original.isBlank()) {
            return "Re: (no subject)";
        }
        String trimmed = original.trim();
        if (trimmed.regionMatches(true, 0, "Re:", 0, 3)) {
            return trimmed;
        }
        return "Re: " + trimmed;
    }

    // ----------------------------------------------------------------
    // Poller
    // ----------------------------------------------------------------

    void pollOnce(EmailChannelConfig cfg) {
        Properties props = new Properties();
        // Uses "imaps" when SSL is set and plain "imap" otherwise. try-with-resources closes the
        // folder before the store.
        String protocol = cfg.imapSsl() ? "imaps" : "imap";
        props.put("mail.store.protocol", protocol);
        Session session = Session.getInstance(props);
        try (Store store = session.getStore(protocol)) {
            store.connect(cfg.imapHost(), cfg.imapPort(), cfg.imapUser(), cfg.imapPassword());
            try (Folder folder = store.getFolder(cfg.imapFolder())) {
                // READ_WRITE is required because each handled message gets its SEEN flag set.
                folder.open(Folder.READ_WRITE);
                // A FlagTerm with false matches messages whose SEEN flag is not set.
                Message[] unread = folder.search(
                        new FlagTerm(new Flags(Flags.Flag.SEEN), false));
                for (Message m : unread) {
                    // Handler exceptions are logged and swallowed, and the message is still marked
                    // seen, so one bad email neither stops the batch nor repeats on the next poll.
                    // Emails rejected by the allowlist are marked seen too. A MessagingException
                    // from setFlag itself leaves the loop and reaches the outer catch.
                    try {
                        handleInbound(cfg, m);
                    } catch (Exception e) {
                        log.warn("Skipping email — handler error", e);
                    }
                    m.setFlag(Flags.Flag.SEEN, true);
                }
            }
        } catch (MessagingException e) {
            log.warn("IMAP poll failed: {}", e.getMessage());
            // pollOnce is package-private and can run without start having set a context, hence
            // the null check.
            if (context != null) {
                context.onError(ChannelError.transient_(ID,
                        "IMAP poll failed: " + e.getMessage(), e));
            }
        }
    }

    private void handleInbound(EmailChannelConfig cfg, Message message) throws MessagingException, IOException {
        // The lower-cased address serves as both the allowlist key and the senderId.
        String fromAddress = primaryAddress(message.getFrom());
        if (fromAddress == null) {
            log.debug("Email has no From address — skipping");
            return;
        }
        if (!cfg.isAllowed(fromAddress)) {
            log.debug("Sender '{}' not on allowlist — skipping", fromAddress);
            return;
        }
        // Uses the From display name when present and not blank, otherwise the address.
        String fromName = primaryPersonal(message.getFrom(), fromAddress);
        String subject = message.getSubject();
        String body = extractText(message);
        List<Attachment> attachments = extractAttachments(message);
        String messageId = headerOr(message, "Message-ID", null);
        String inReplyTo = headerOr(message, "In-Reply-To", null);

        // Conversation id = thread root from References if present, else
        // In-Reply-To, else the Message-ID (this email starts a new thread),
        // else a generated id.
        String references = headerOr(message, "References", null);
        // Examples: References "<a@x> <b@x>" gives root "<a@x>". Without References but with
        // In-Reply-To "<b@x>", the root is "<b@x>". With neither, the email's own Message-ID
        // starts a thread. Replies therefore share a conversation as long as clients keep the
        // first References entry.
        String threadRoot = firstReference(references);
        if (threadRoot == null) {
            threadRoot = inReplyTo;
        }
        if (threadRoot == null) {
            threadRoot = messageId;
        }
        if (threadRoot == null) {
            // A time-based id, so such an email gets a conversation of its own.
            threadRoot = "email-" + System.nanoTime();
        }

        // Stored before the message is emitted, so a reply produced while the context handles it
        // already finds a recipient.
        threadState.put(threadRoot, new ThreadState(fromAddress, messageId, subject));

        // The subject falls back to "" because Map.of rejects null values. The timestamp falls
        // back to now when the email has no Date header.
        UnifiedMessage unified = UnifiedMessage.builder()
                .channelId(ID)
                .senderId(fromAddress)
                .senderName(fromName)
                .conversationId(threadRoot)
                .text(body)
                .attachments(attachments)
                .meta(new MessageMeta(inReplyTo, threadRoot, messageId,
                        Map.of("subject", subject == null ? "" : subject)))
                .timestamp(message.getSentDate() != null
                        ? message.getSentDate().toInstant()
                        : Instant.now())
                .build();
        context.onMessage(unified);
    }

    // ----------------------------------------------------------------
    // Header extraction
    // ----------------------------------------------------------------

    private static String primaryAddress(Address[] addrs) {
        // Only the first From address counts. An address that is not an InternetAddress falls back
        // to its lower-cased toString.
        if (addrs == null || addrs.length == 0) return null;
        if (addrs[0] instanceof InternetAddress ia) {
            String email = ia.getAddress();
            return email == null ? null : email.toLowerCase(Locale.ROOT);
        }
        return addrs[0].toString().toLowerCase(Locale.ROOT);
    }

    private static String primaryPersonal(Address[] addrs, String fallback) {
        if (addrs != null && addrs.length > 0 && addrs[0] instanceof InternetAddress ia) {
            String personal = ia.getPersonal();
            if (personal != null && !personal.isBlank()) return personal;
        }
        return fallback;
    }

    /**
     * For a repeated header, only the first value is returned.
     */
    private static String headerOr(Message m, String name, String fallback) throws MessagingException {
        String[] values = m.getHeader(name);
        return (values == null || values.length == 0) ? fallback : values[0];
    }

    private static String firstReference(String referencesHeader) {
        if (referencesHeader == null || referencesHeader.isBlank()) return null;
        // References: <id1> <id2> ... the first one is the root of the thread. A folded header
        // parts the ids with line breaks and tabs, read here as single spaces.
        String trimmed = referencesHeader.trim().replaceAll("\\s+", " ");
        // Example: "<a@x>\r\n\t<b@x>" normalises to "<a@x> <b@x>", and the text before the first
        // space, "<a@x>", is returned.
        int sp = trimmed.indexOf(' ');
        return sp < 0 ? trimmed : trimmed.substring(0, sp);
    }

    // ----------------------------------------------------------------
    // Body & attachment parsing
    // ----------------------------------------------------------------

    private static String extractText(Part part) throws MessagingException, IOException {
        if (part.isMimeType("text/plain")) {
            Object content = part.getContent();
            return content == null ? "" : content.toString();
        }
        if (part.isMimeType("multipart/*")) {
            // The cast relies on JavaMail returning a Multipart as the content of multipart types.
            Multipart mp = (Multipart) part.getContent();
            String html = null;
            for (int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                if (bp.isMimeType("text/plain") && !isAttachment(bp)) {
                    return extractText(bp);
                }
                if (html == null && bp.isMimeType("text/html") && !isAttachment(bp)) {
                    html = extractText(bp);
                }
                if (bp.isMimeType("multipart/*")) {
                    String nested = extractText(bp);
                    if (nested != null && !nested.isBlank()) return nested;
                }
            }
            if (html != null) return html;
        }
        if (part.isMimeType("text/*")) {
            Object content = part.getContent();
            return content == null ? "" : content.toString();
        }
        return "";
    }

    private static List<Attachment> extractAttachments(Part part) throws MessagingException, IOException {
        List<Attachment> out = new ArrayList<>();
        collectAttachments(part, out);
        return out;
    }

    /**
     * Walks the MIME tree depth-first in part order. Every leaf that passes isAttachment becomes
     * one Attachment, so nested attachments are collected too.
     */
    private static void collectAttachments(Part part, List<Attachment> out) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                collectAttachments(mp.getBodyPart(i), out);
            }
            return;
        }
        if (!isAttachment(part)) return;

        String fileName = part.getFileName();
        // Parameters are stripped and the type lower-cased, so "image/PNG; name=a.png" becomes
        // "image/png".
        String mimeType = part.getContentType();
        if (mimeType != null) {
            int sc = mimeType.indexOf(';');
            if (sc >= 0) mimeType = mimeType.substring(0, sc).trim();
            mimeType = mimeType.toLowerCase(Locale.ROOT);
        }
        byte[] data;
        // getInputStream decodes the transfer encoding. The whole attachment is read into memory.
        try (InputStream in = part.getInputStream()) {
            data = in.readAllBytes();
        }
        // A missing file name becomes "attachment", and a missing type becomes
        // "application/octet-stream". classify still sees the raw null and returns OTHER.
        out.add(Attachment.ofData(
                fileName == null ? "attachment" : fileName,
                mimeType == null ? "application/octet-stream" : mimeType,
                data,
                classify(mimeType)));
    }

    /**
     * Both attachment and inline dispositions count, but only with a file name. An inline image
     * named a.png is an attachment, while an unnamed inline body part is not. Parts with no
     * disposition never count.
     */
    private static boolean isAttachment(Part part) throws MessagingException {
        String disposition = part.getDisposition();
        if ("attachment".equalsIgnoreCase(disposition) || "inline".equalsIgnoreCase(disposition)) {
            return part.getFileName() != null;
        }
        return false;
    }

    /**
     * OTHER only for a null type; any other type that is not image, audio or video is a DOCUMENT.
     * Lower-casing again makes the check independent of the caller.
     */
    private static Attachment.AttachmentType classify(String mimeType) {
        if (mimeType == null) return Attachment.AttachmentType.OTHER;
        String mt = mimeType.toLowerCase(Locale.ROOT);
        if (mt.startsWith("image/")) return Attachment.AttachmentType.IMAGE;
        if (mt.startsWith("audio/")) return Attachment.AttachmentType.AUDIO;
        if (mt.startsWith("video/")) return Attachment.AttachmentType.VIDEO;
        return Attachment.AttachmentType.DOCUMENT;
    }

    // ----------------------------------------------------------------
    // SMTP authenticator (inner to keep the channel class self-contained)
    // ----------------------------------------------------------------

    private static final class SmtpAuthenticator extends Authenticator {
        /**
         * Session asks for these credentials when mail.smtp.auth is true; the same instance is
         * returned every time.
         */
        private final PasswordAuthentication credentials;
        SmtpAuthenticator(String user, String password) {
            this.credentials = new PasswordAuthentication(user, password);
        }
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return credentials;
        }
    }

    /** Per-thread state cached so the reply path can address an outbound message. */
    record ThreadState(String fromAddress, String lastMessageId, String subject) {}
}
