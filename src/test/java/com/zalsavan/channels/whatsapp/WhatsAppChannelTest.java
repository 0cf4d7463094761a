/*
 * Runs the WhatsApp channel end to end against a local WhatsAppStub. Each test gets a fresh free
 * port, a stub, and a channel serving /hook on that port, started with a RecordingContext that
 * collects delivered messages and reported errors. The stub plays the platform side: it calls the
 * channel's webhook (verification challenge, signed posts), and it takes the channel's outgoing
 * sends on its sent queue. Setup asserts that the channel is running, and teardown stops the
 * channel before closing the stub.
 */
package com.zalsavan.channels.whatsapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalsavan.channels.RecordingContext;
import com.zalsavan.channels.api.UnifiedMessage;
import com.zalsavan.channels.api.UnifiedResponse;
import com.zalsavan.channels.model.ChannelError;
import com.zalsavan.channels.model.ResponseHints;
import com.zalsavan.channels.stubs.WhatsAppStub;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WhatsAppChannelTest {

    private final RecordingContext ctx = new RecordingContext();
    private WhatsAppStub stub;
    private WhatsAppChannel channel;

    /**
     * Binds an ephemeral port and closes it again, so the returned number is free for the channel
     * to bind; nothing holds it in between.
     */
    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @BeforeEach
    void start() throws Exception {
        int port = freePort();
        // The stub gets the same access token and app secret as the channel, plus the channel's
        // own webhook URL, so it can sign bodies and post them to the channel; the verify token is
        // known only to the channel and the tests.
        stub = new WhatsAppStub("access-abcd", "42", "s3cret", "http://127.0.0.1:" + port + "/hook", 0);
        channel = new WhatsAppChannel(new WhatsAppChannelConfig("access-abcd", "42", "verify-me", "s3cret",
                stub.baseUrl(), port, "/hook", "127.0.0.1"));
        channel.start(ctx);
        assertTrue(channel.isRunning());
    }

    @AfterEach
    void stop() throws Exception {
        channel.stop();
        stub.close();
    }

    @Test
    void verificationAnswersChallengeOnlyForTheRightToken() throws Exception {
        assertEquals("200 abc123", stub.verify("verify-me", "abc123"));
        // A refusal comes back as the status followed by text, so only the part before the first
        // space is compared.
        assertEquals(403, Integer.parseInt(stub.verify("wrong", "abc123").split(" ")[0]));
    }

    @Test
    void signedWebhookIsDeliveredAndUnsignedOrTamperedIsRefused() throws Exception {
        String body = stub.textWebhook("hi there", "wamid.7", "wamid.3");
        // First a post with no signature, then a body altered after signing while reusing the
        // original signature; both must get 403.
        assertEquals(403, stub.postWebhook(body, null));
        assertEquals(403, stub.postWebhook(body.replace("hi there", "evil"), stub.sign(body)));
        // Waits 200 ms for a message that must not arrive from either refused post.
        assertNull(ctx.messages.poll(200, TimeUnit.MILLISECONDS));

        assertEquals(200, stub.postWebhook(body, stub.sign(body)));
        UnifiedMessage msg = ctx.nextMessage();
        assertEquals("hi there", msg.text());
        assertEquals(WhatsAppStub.USER, msg.senderId());
        assertEquals(WhatsAppStub.USER, msg.conversationId());
        assertEquals(WhatsAppStub.USER_NAME, msg.senderName());
        assertEquals("wamid.7", msg.meta().platformMessageId());
        assertEquals("wamid.3", msg.meta().replyToMessageId());
        // The message time must lie within 5 seconds of now, compared in epoch seconds.
        assertEquals(System.currentTimeMillis() / 1000, msg.timestamp().getEpochSecond(), 5);
    }

    @Test
    void sendPostsTextWithBearerTokenAndReplyContext() throws Exception {
        channel.send(UnifiedResponse.builder().channelId("whatsapp").conversationId(WhatsAppStub.USER)
                .text("echo: hi").hints(new ResponseHints("wamid.7", true)).build());
        JsonNode sent = stub.sent.poll(5, TimeUnit.SECONDS);
        assertEquals("whatsapp", sent.path("messaging_product").asText());
        assertEquals(WhatsAppStub.USER, sent.path("to").asText());
        assertEquals("text", sent.path("type").asText());
        assertEquals("echo: hi", sent.path("text").path("body").asText());
        // The first value given to ResponseHints comes out as context.message_id, which makes the
        // send a reply to that message.
        assertEquals("wamid.7", sent.path("context").path("message_id").asText());
    }

    @Test
    void refusedSendIsTransientAndMissingConfigIsFatal() throws Exception {
        WhatsAppChannel wrongToken = new WhatsAppChannel(new WhatsAppChannelConfig("bad-token", "42", "v", "s",
                stub.baseUrl(), freePort(), "/x", "127.0.0.1"));
        wrongToken.start(ctx);
        // A failed send reports through the context rather than throwing, so the 401 is read back
        // with nextError.
        wrongToken.send(UnifiedResponse.builder().channelId("whatsapp").conversationId("1").text("x").build());
        wrongToken.stop();
        ChannelError error = ctx.nextError();
        assertFalse(error.fatal());
        assertTrue(error.message().contains("401"), error.message());

        WhatsAppChannel unconfigured = new WhatsAppChannel();
        unconfigured.start(ctx);
        // The 401 error was already taken above, so this error comes from the unconfigured
        // channel's start.
        error = ctx.nextError();
        assertTrue(error.fatal());
        assertTrue(error.message().contains("WHATSAPP_APP_SECRET"), error.message());
        // A fatal error during start leaves the channel not running.
        assertFalse(unconfigured.isRunning());
    }
}
