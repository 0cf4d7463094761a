package com.zalsavan.channels.telegram;

import com.pengrad.telegrambot.TelegramBot;
import com.pengrad.telegrambot.UpdatesListener;
import com.pengrad.telegrambot.model.Audio;
import com.pengrad.telegrambot.model.Document;
import com.pengrad.telegrambot.model.Message;
import com.pengrad.telegrambot.model.PhotoSize;
import com.pengrad.telegrambot.model.Sticker;
import com.pengrad.telegrambot.model.Update;
import com.pengrad.telegrambot.model.Video;
import com.pengrad.telegrambot.model.Voice;
import com.pengrad.telegrambot.model.request.ChatAction;
import com.pengrad.telegrambot.model.request.ReplyParameters;
import com.pengrad.telegrambot.request.BaseRequest;
import com.pengrad.telegrambot.request.SendChatAction;
import com.pengrad.telegrambot.request.SendDocument;
import com.pengrad.telegrambot.request.SendMessage;
import com.pengrad.telegrambot.response.BaseResponse;
import com.zalsavan.channels.annotation.Channel;
import com.zalsavan.channels.api.ChannelAdapter;
import com.zalsavan.channels.api.ChannelCapabilities;
import com.zalsavan.channels.api.ChannelContext;
import com.zalsavan.channels.api.UnifiedMessage;
import com.zalsavan.channels.api.UnifiedResponse;
import com.zalsavan.channels.model.Attachment;
import com.zalsavan.channels.model.ChannelError;
import com.zalsavan.channels.model.MessageMeta;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Telegram communication channel adapter using the pengrad long-polling bot.
 *
 * <p>Uses long-polling (no webhook required) to receive updates from
 * Telegram. Maps Telegram messages to {@link UnifiedMessage} and
 * {@link UnifiedResponse} to Telegram messages. Handles text, captions,
 * photos, documents, voice, audio, video and stickers.</p>
 *
 * <p>Configuration: set the {@code TELEGRAM_BOT_TOKEN} environment variable
 * or the {@code telegram.bot.token} system property. {@code TELEGRAM_API_BASE_URL}
 * (or {@code telegram.api.base.url}) points the bot at another Bot API server.</p>
 */
@Channel(id = TelegramAdapter.ID, displayName = "Telegram")
public class TelegramAdapter implements ChannelAdapter {

    private static final Logger log = LoggerFactory.getLogger(TelegramAdapter.class);
    static final String ID = "telegram";
    // Telegram's hard cap is 4096 chars; responses are chunked at this boundary.
    private static final long MAX_MESSAGE_LENGTH = 4096;
    // Bounded retry on Telegram 429/5xx.
    static final int MAX_SEND_ATTEMPTS = 3;

    private TelegramBot bot;
    private ChannelContext context;
    private final AtomicBoolean running = new AtomicBoolean(false);

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "Telegram";
    }

    @Override
    public ChannelCapabilities capabilities() {
        return ChannelCapabilities.builder()
                .threads(false)
                .reactions(true)
                .fileUpload(true)
                .voice(true)
                .typing(true)
                .editing(true)
                .streaming(true)
                .maxMessageLength(MAX_MESSAGE_LENGTH)
                .build();
    }

    @Override
    public void start(ChannelContext context) {
        this.context = context;
        String token = resolveToken();
        // Startup stops here without setting running, so isRunning stays false and send is a no-op
        // because bot is null.
        if (token == null || token.isBlank()) {
            context.onError(ChannelError.fatal(ID,
                    "TELEGRAM_BOT_TOKEN not set. Set it as an environment variable "
                    + "or system property.", null));
            return;
        }

        String apiBase = resolveApiBaseUrl();
        this.bot = apiBase == null || apiBase.isBlank()
                ? new TelegramBot(token)
                : new TelegramBot.Builder(token).apiUrl(apiBase + "/bot").build();
        bot.setUpdatesListener(updates -> {
            for (Update update : updates) {
                try {
                    handleUpdate(update);
                } catch (Exception e) {
                    log.error("Error handling Telegram update", e);
                    context.onError(ChannelError.transient_(ID,
                            "Error processing update: " + e.getMessage(), e));
                }
            }
            // Every update in the batch is confirmed, including ones whose handler threw, so
            // failed updates are not redelivered. Per-update try/catch keeps one failure from
            // skipping the rest of the batch.
            return UpdatesListener.CONFIRMED_UPDATES_ALL;
        });
        running.set(true);
        log.info("Telegram adapter started (long-polling)");
    }

    @Override
    public void stop() {
        // Safe to call when start never created a bot. The running flag is cleared either way.
        if (bot != null) {
            bot.removeGetUpdatesListener();
            bot.shutdown();
        }
        running.set(false);
        log.info("Telegram adapter stopped");
    }

    @Override
    public void send(UnifiedResponse response) {
        if (bot == null) return;
        // conversationId must be a numeric chat id, as handleUpdate produces. Otherwise
        // NumberFormatException escapes before anything is sent.
        long chatId = Long.parseLong(response.conversationId());

        if (response.hints().showTyping()) {
            executeOnce(new SendChatAction(chatId, ChatAction.typing),
                    "SendChatAction");
        }

        // Chunk text that exceeds Telegram's 4096-char ceiling and send each
        // part in-order. Each chunk gets its own bounded retry.
        if (response.text() != null && !response.text().isBlank()) {
            List<String> parts = splitText(response.text(), MAX_MESSAGE_LENGTH);
            for (String part : parts) {
                SendMessage request = new SendMessage(chatId, part);
                // The reply reference is attached to every chunk, not only the first, and must
                // parse as an int.
                if (response.hints().replyToMessageId() != null) {
                    request.replyParameters(new ReplyParameters(
                            Integer.parseInt(response.hints().replyToMessageId())));
                }
                executeWithRetry(request, "SendMessage");
            }
        }

        // Attachments go out after all text chunks. An attachment with neither data nor url is
        // skipped.
        for (Attachment att : response.attachments()) {
            if (att.data() != null) {
                executeWithRetry(
                        new SendDocument(chatId, att.data()).fileName(att.fileName()),
                        "SendDocument");
            } else if (att.url() != null) {
                // A url-only attachment is sent as a plain text message containing the url.
                executeWithRetry(new SendMessage(chatId, att.url()), "SendMessage(url)");
            }
        }
    }

    /**
     * Execute a request once with no retry. Used for non-essential calls
     * (typing indicators) where dropping the call is preferable to blocking.
     * Failures are logged at debug — these are optional UX cues.
     */
    private void executeOnce(BaseRequest<?, ? extends BaseResponse> request,
                             String description) {
        try {
            BaseResponse response = bot.execute(request);
            if (!response.isOk()) {
                log.debug("Telegram {} non-essential call returned code={} desc={}",
                        description, response.errorCode(), response.description());
            }
        } catch (RuntimeException e) {
            log.debug("Telegram {} non-essential call threw {}: {}",
                    description, e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Execute a send-style request with bounded retry on transient Telegram
     * errors (HTTP 429 / 5xx). On final failure logs WARN with description
     * and error code.
     */
    void executeWithRetry(BaseRequest<?, ? extends BaseResponse> request,
                          String description) {
        executeWithRetry(() -> bot.execute(request), description, MAX_SEND_ATTEMPTS,
                ms -> {
                    // After an interrupt the flag stays set, so any later sleep throws immediately
                    // and the remaining retries run without delay.
                    try { Thread.sleep(ms); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                });
    }

    /**
     * Pure retry helper with an injectable backoff sleep. Retries the supplied
     * {@code action} up to {@code maxAttempts} times. Retries on
     * {@code response.errorCode() == 429} or {@code >= 500}; stops immediately
     * on any other error and on success.
     *
     * @param sleepFn indirection for the backoff sleep so tests can stub it.
     *                Production callers pass a Thread.sleep wrapper.
     */
    static <T extends BaseResponse> Optional<T> executeWithRetry(
            Supplier<T> action,
            String description,
            int maxAttempts,
            LongConsumer sleepFn) {
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            // Exceptions thrown by the action propagate uncaught and are not retried. Only error
            // codes in the response drive retries.
            T response = action.get();
            if (response.isOk()) {
                return Optional.of(response);
            }
            boolean transientErr =
                    response.errorCode() == 429 || response.errorCode() >= 500;
            if (!transientErr) {
                log.warn("Telegram {} non-transient failure (attempt {}/{}): code={} desc={}",
                        description, attempt, maxAttempts,
                        response.errorCode(), response.description());
                // A failed response is returned, not empty, so callers must check isOk. The send
                // paths discard the result and only the log records failure.
                return Optional.of(response);
            }
            if (attempt == maxAttempts) {
                log.warn("Telegram {} exhausted retries (attempt {}/{}): code={} desc={}",
                        description, attempt, maxAttempts,
                        response.errorCode(), response.description());
                return Optional.of(response);
            }
            // Delays double per attempt: 1000 ms after attempt 1 and 2000 ms after attempt 2. With
            // 3 attempts the total wait is at most 3 s.
            long backoffMs = 1000L * (1L << (attempt - 1));
            log.debug("Telegram {} transient failure (attempt {}/{}): code={} — backing off {}ms",
                    description, attempt, maxAttempts,
                    response.errorCode(), backoffMs);
            sleepFn.accept(backoffMs);
        }
        // Should not reach: the loop always returns or sleeps before the
        // final attempt. Defensive empty in case maxAttempts <= 0.
        return Optional.empty();
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    private void handleUpdate(Update update) {
        Message msg = update.message();
        // Updates without a message are ignored.
        if (msg == null) return;

        String text = msg.text();
        // The caption is used only when the message has no text.
        if (text == null && msg.caption() != null) {
            text = msg.caption();
        }

        List<Attachment> attachments = extractAttachments(msg);
        MessageMeta meta = buildMeta(msg);

        String senderName = msg.from().firstName();
        if (msg.from().lastName() != null) {
            senderName += " " + msg.from().lastName();
        }

        UnifiedMessage unified = UnifiedMessage.builder()
                .channelId(ID)
                .senderId(String.valueOf(msg.from().id()))
                .senderName(senderName)
                .conversationId(String.valueOf(msg.chat().id()))
                .text(text)
                .attachments(attachments)
                .meta(meta)
                .timestamp(Instant.ofEpochSecond(msg.date()))
                .build();

        context.onMessage(unified);
    }

    private List<Attachment> extractAttachments(Message msg) {
        List<Attachment> list = new ArrayList<>();
        if (msg.photo() != null && msg.photo().length > 0) {
            // Only the last entry of the photo array is attached, taken as the largest size.
            PhotoSize largest = msg.photo()[msg.photo().length - 1];
            // The Telegram file id is passed where ofUrl takes its url, so consumers get a file id
            // rather than a fetchable link.
            list.add(Attachment.ofUrl("photo.jpg", "image/jpeg",
                    largest.fileId(), Attachment.AttachmentType.IMAGE));
        }
        if (msg.document() != null) {
            Document doc = msg.document();
            list.add(Attachment.ofUrl(doc.fileName(), doc.mimeType(),
                    doc.fileId(), Attachment.AttachmentType.DOCUMENT));
        }
        if (msg.voice() != null) {
            Voice voice = msg.voice();
            list.add(Attachment.ofUrl("voice.ogg", voice.mimeType(),
                    voice.fileId(), Attachment.AttachmentType.VOICE));
        }
        if (msg.audio() != null) {
            Audio audio = msg.audio();
            list.add(Attachment.ofUrl(audio.fileName(), audio.mimeType(),
                    audio.fileId(), Attachment.AttachmentType.AUDIO));
        }
        if (msg.video() != null) {
            Video video = msg.video();
            list.add(Attachment.ofUrl("video.mp4", video.mimeType(),
                    video.fileId(), Attachment.AttachmentType.VIDEO));
        }
        if (msg.sticker() != null) {
            Sticker sticker = msg.sticker();
            list.add(Attachment.ofUrl("sticker.webp", "image/webp",
                    sticker.fileId(), Attachment.AttachmentType.STICKER));
        }
        return list;
    }

    private MessageMeta buildMeta(Message msg) {
        String platformMsgId = String.valueOf(msg.messageId());
        if (msg.replyToMessage() != null) {
            return MessageMeta.reply(platformMsgId,
                    String.valueOf(msg.replyToMessage().messageId()));
        }
        return MessageMeta.of(platformMsgId);
    }

    private String resolveToken() {
        // The environment variable wins over the property. A blank environment value is returned
        // as is and later reported as fatal.
        String token = System.getenv("TELEGRAM_BOT_TOKEN");
        if (token == null) token = System.getProperty("telegram.bot.token");
        return token;
    }

    private String resolveApiBaseUrl() {
        // Same precedence as the token; unset means the public Bot API.
        String base = System.getenv("TELEGRAM_API_BASE_URL");
        if (base == null) base = System.getProperty("telegram.api.base.url");
        return base;
    }

    /**
     * Split {@code text} into chunks no longer than {@code maxLength} chars.
     * Prefers a newline boundary near the limit, then a space boundary, then
     * a hard cut so we always make progress.
     */
    static List<String> splitText(String text, long maxLength) {
        // Example with maxLength 10: "hello world foo" splits at the space at index 5, giving
        // ["hello", "world foo"].
        if (text.length() <= maxLength) {
            return List.of(text);
        }
        List<String> parts = new ArrayList<>();
        String remaining = text;
        while (remaining.length() > maxLength) {
            // A boundary at index maxLength is accepted because the chunk is substring(0, splitAt)
            // and excludes it. A boundary at index 0 is rejected, since it would add an empty
            // chunk and make no progress.
            int splitAt = remaining.lastIndexOf('\n', (int) maxLength);
            if (splitAt <= 0) {
                splitAt = remaining.lastIndexOf(' ', (int) maxLength);
            }
            if (splitAt <= 0) {
                splitAt = (int) maxLength;
            }
            // stripLeading removes all leading whitespace of the rest, not just the boundary
            // character. Blank lines at a split, or spaces after a hard cut, are lost.
            parts.add(remaining.substring(0, splitAt));
            // Drop the boundary character on newline/space splits so the next
            // chunk doesn't begin with whitespace.
            remaining = remaining.substring(splitAt).stripLeading();
        }
        // Remaining can be empty when everything after the last split was whitespace.
        if (!remaining.isEmpty()) parts.add(remaining);
        return parts;
    }
}
