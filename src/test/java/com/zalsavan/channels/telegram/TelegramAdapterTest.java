/*
 * Runs the Telegram adapter against TelegramStub, which feeds user messages to the adapter and
 * records each Bot API call it receives as a method and a parameter map. The adapter gets its
 * token and API base URL from system properties set before it is built. Each test therefore
 * creates a fresh stub and adapter, and teardown clears the properties. The retry test calls the
 * static executeWithRetry directly, with scripted responses and a sleeper that records each wait.
 */
package com.zalsavan.channels.telegram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.pengrad.telegrambot.response.BaseResponse;
import com.zalsavan.channels.RecordingContext;
import com.zalsavan.channels.api.UnifiedMessage;
import com.zalsavan.channels.api.UnifiedResponse;
import com.zalsavan.channels.model.Attachment;
import com.zalsavan.channels.model.ChannelError;
import com.zalsavan.channels.model.ResponseHints;
import com.zalsavan.channels.stubs.TelegramStub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TelegramAdapterTest {

    private static final String TOKEN = "4242:test-token";
    private final RecordingContext ctx = new RecordingContext();
    private TelegramStub stub;
    private TelegramAdapter adapter;

    @BeforeEach
    void start() throws Exception {
        stub = new TelegramStub(TOKEN, 0);
        System.setProperty("telegram.bot.token", TOKEN);
        System.setProperty("telegram.api.base.url", stub.baseUrl());
        adapter = new TelegramAdapter();
        adapter.start(ctx);
        assertTrue(adapter.isRunning());
    }

    @AfterEach
    void stop() throws Exception {
        adapter.stop();
        stub.close();
        // System properties are JVM-wide, so clearing them keeps this configuration from leaking
        // into adapters built by later tests.
        System.clearProperty("telegram.bot.token");
        System.clearProperty("telegram.api.base.url");
    }

    /**
     * Waits up to ten seconds for the next recorded API call and returns null on timeout.
     */
    private TelegramStub.Call nextCall() throws InterruptedException {
        return stub.calls.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void updatesArriveWithTextOrCaptionAndReplyIds() throws Exception {
        // userSays returns the Telegram message id, which must come back as the platform message
        // id. A plain message has no reply id.
        int first = stub.userSays("hello bot");
        UnifiedMessage msg = ctx.nextMessage();
        assertEquals("hello bot", msg.text());
        assertEquals(String.valueOf(TelegramStub.USER), msg.senderId());
        assertEquals("Ada Lovelace", msg.senderName());
        // In this private chat the conversation id equals the user id.
        assertEquals(String.valueOf(TelegramStub.USER), msg.conversationId());
        assertEquals(String.valueOf(first), msg.meta().platformMessageId());
        assertNull(msg.meta().replyToMessageId());

        // This photo message has a caption and no text. The caption becomes the text, the photo's
        // file_id becomes the attachment url, and reply_to_message supplies the reply id.
        var captioned = stub.newMessage().put("caption", "look at this");
        captioned.putArray("photo").addObject().put("file_id", "PHOTO1").put("file_unique_id", "u1")
                .put("width", 90).put("height", 90);
        captioned.putObject("reply_to_message").put("message_id", first).put("date", 0)
                .putObject("chat").put("id", TelegramStub.USER).put("type", "private");
        int second = stub.push(captioned);
        msg = ctx.nextMessage();
        assertEquals("look at this", msg.text());
        assertEquals("PHOTO1", msg.attachments().get(0).url());
        assertEquals(String.valueOf(second), msg.meta().platformMessageId());
        assertEquals(String.valueOf(first), msg.meta().replyToMessageId());
    }

    @Test
    void sendShowsTypingThenSplitsLongTextAndRepliesWithEveryPart() throws Exception {
        // The text has 4302 characters: 4000 a, a newline, 200 b, a space and 100 c. It is split
        // at the newline, which neither part keeps, giving one part of 4000 characters and one of
        // 301.
        String text = "a".repeat(4000) + "\n" + "b".repeat(200) + " " + "c".repeat(100);
        adapter.send(UnifiedResponse.builder().channelId("telegram").conversationId(String.valueOf(TelegramStub.USER))
                .text(text).hints(new ResponseHints("7", true)).build());
        // The typing action is sent before any text.
        TelegramStub.Call typing = nextCall();
        assertEquals("sendChatAction", typing.method());
        assertEquals("typing", typing.params().get("action"));
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            TelegramStub.Call part = nextCall();
            assertEquals("sendMessage", part.method());
            // The reply hint 7 goes out with every part as reply_parameters, not only with the
            // first.
            assertEquals("{\"message_id\":7}", part.params().get("reply_parameters"));
            parts.add(part.params().get("text"));
        }
        assertEquals(List.of("a".repeat(4000), "b".repeat(200) + " " + "c".repeat(100)), parts);
    }

    @Test
    void dataAttachmentGoesAsDocumentAndUrlOnlyAsMessage() throws Exception {
        adapter.send(UnifiedResponse.builder().channelId("telegram").conversationId(String.valueOf(TelegramStub.USER))
                .attachments(List.of(
                        Attachment.ofData("notes.txt", "text/plain", "file body".getBytes(StandardCharsets.UTF_8),
                                Attachment.AttachmentType.DOCUMENT),
                        Attachment.ofUrl("pic.jpg", "image/jpeg", "https://example.invalid/pic.jpg",
                                Attachment.AttachmentType.IMAGE)))
                .build());
        // Inline data is sent through sendDocument with its file name and body. A URL-only
        // attachment is sent as a text message holding the URL, and the calls come in attachment
        // order.
        TelegramStub.Call document = nextCall();
        assertEquals("sendDocument", document.method());
        assertEquals("notes.txt", document.params().get("document"));
        assertEquals("file body", document.params().get("document_content"));
        TelegramStub.Call url = nextCall();
        assertEquals("sendMessage", url.method());
        assertEquals("https://example.invalid/pic.jpg", url.params().get("text"));
    }

    @Test
    void retryBacksOffOnTransientCodesAndStopsOnOthers() {
        Gson gson = new Gson();
        List<Long> sleeps = new ArrayList<>();
        // A one-element array lets the lambdas count calls, because captured locals must be
        // effectively final.
        int[] calls = {0};
        BaseResponse busy = gson.fromJson("{\"ok\":false,\"error_code\":429}", BaseResponse.class);
        BaseResponse down = gson.fromJson("{\"ok\":false,\"error_code\":502}", BaseResponse.class);
        BaseResponse bad = gson.fromJson("{\"ok\":false,\"error_code\":400}", BaseResponse.class);
        BaseResponse ok = gson.fromJson("{\"ok\":true}", BaseResponse.class);

        // The script returns 429, then 502, then ok. Both error codes are retried with sleeps of
        // 1000 ms and then 2000 ms, so the wait doubles after each failure and the third attempt
        // succeeds.
        BaseResponse[] script = {busy, down, ok};
        assertTrue(TelegramAdapter.executeWithRetry(() -> script[calls[0]++], "t", 3, sleeps::add).get().isOk());
        assertEquals(List.of(1000L, 2000L), sleeps);

        calls[0] = 0;
        sleeps.clear();
        // A 502 on every attempt stops at the limit of three calls and returns the last response.
        assertEquals(502, TelegramAdapter.executeWithRetry(() -> { calls[0]++; return down; }, "t", 3, sleeps::add)
                .get().errorCode());
        assertEquals(3, calls[0]);

        calls[0] = 0;
        sleeps.clear();
        // A 400 is returned at once, after one call and no sleep.
        assertEquals(400, TelegramAdapter.executeWithRetry(() -> { calls[0]++; return bad; }, "t", 3, sleeps::add)
                .get().errorCode());
        assertEquals(1, calls[0]);
        assertTrue(sleeps.isEmpty());
    }

    @Test
    void missingTokenIsFatal() throws Exception {
        // With the token cleared, start reports a fatal error naming TELEGRAM_BOT_TOKEN and the
        // adapter does not run.
        System.clearProperty("telegram.bot.token");
        TelegramAdapter unconfigured = new TelegramAdapter();
        unconfigured.start(ctx);
        ChannelError error = ctx.nextError();
        assertTrue(error.fatal());
        assertTrue(error.message().contains("TELEGRAM_BOT_TOKEN"));
        assertFalse(unconfigured.isRunning());
    }
}
