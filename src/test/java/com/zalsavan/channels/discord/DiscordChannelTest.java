/*
 * Drives the Discord channel against DiscordStub, which records identify payloads, heartbeats and
 * posted messages, and can inject user messages and close the session. Each test builds a fresh
 * stub and channel and waits for the stub to report ready. Teardown stops the channel before
 * closing the stub.
 */
package com.zalsavan.channels.discord;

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
import com.zalsavan.channels.stubs.DiscordStub;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiscordChannelTest {

    private final RecordingContext ctx = new RecordingContext();
    private DiscordStub stub;
    private DiscordChannel channel;

    @BeforeEach
    void start() throws Exception {
        stub = new DiscordStub("bot-token-wxyz", 100, 0);
        channel = new DiscordChannel(new DiscordChannelConfig("bot-token-wxyz", null, stub.baseUrl(), 0, null, null));
        channel.start(ctx);
        assertTrue(channel.isRunning());
        // Waits up to five seconds in 50 ms steps. A timeout is not asserted here, so a slow
        // handshake shows up later as a failed poll.
        for (int i = 0; i < 100 && !stub.ready(); i++) Thread.sleep(50);
    }

    @AfterEach
    void stop() throws Exception {
        channel.stop();
        stub.close();
    }

    private UnifiedResponse reply(String channelId, String text, String replyTo) {
        return UnifiedResponse.builder().channelId("discord").conversationId(channelId).text(text)
                .hints(new ResponseHints(replyTo, true)).build();
    }

    @Test
    void sessionIdentifiesDeliversUserMessagesAndHeartbeatsLastSequence() throws Exception {
        // The identify payload must carry the configured token and DEFAULT_INTENTS.
        JsonNode identify = stub.identifies.poll(5, TimeUnit.SECONDS);
        assertEquals("bot-token-wxyz", identify.path("token").asText());
        assertEquals(DiscordChannelConfig.DEFAULT_INTENTS, identify.path("intents").asInt());

        String id = stub.userSays("hello bot");
        UnifiedMessage msg = ctx.nextMessage();
        assertEquals("hello bot", msg.text());
        assertEquals(DiscordStub.USER, msg.senderId());
        assertEquals(DiscordStub.CHANNEL, msg.conversationId());
        // The platform message id is the one the stub returned for the user's message.
        assertEquals(id, msg.meta().platformMessageId());
        // READY was s=1, the message s=2: a later heartbeat must carry 2.
        boolean echoed = false;
        // Earlier heartbeats may still carry the READY sequence or a null one, which asInt turns
        // into -1. Up to 50 are read until one carries 2.
        for (int i = 0; i < 50 && !echoed; i++) {
            JsonNode beat = stub.heartbeats.poll(5, TimeUnit.SECONDS);
            echoed = beat != null && beat.asInt(-1) == 2;
        }
        assertTrue(echoed);
    }

    @Test
    void replyIsCutAt2000AndReferencesTheMessageAndOwnEchoIsDropped() throws Exception {
        // A reply of 2500 characters produces a first post of exactly 2000 characters that points
        // at message 123 through message_reference.
        channel.send(reply(DiscordStub.CHANNEL, "x".repeat(2500), "123"));
        JsonNode post = stub.posts.poll(5, TimeUnit.SECONDS);
        assertEquals(2000, post.path("content").asText().length());
        assertEquals("123", post.path("message_reference").path("message_id").asText());
        // The stand-in dispatches the bot's post back as a bot-authored MESSAGE_CREATE.
        assertNull(ctx.messages.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void serverCloseStartsAFreshSessionAndARefusedSessionIsFatal() throws Exception {
        stub.identifies.poll(5, TimeUnit.SECONDS);
        // Close code 1001 is recoverable: the channel identifies again with the same token and
        // keeps delivering. A later close with 4004 is reported as a fatal error and stops the
        // channel.
        stub.closeSession(1001, "Going away.");
        assertEquals("bot-token-wxyz", stub.identifies.poll(5, TimeUnit.SECONDS).path("token").asText());
        for (int i = 0; i < 100 && !stub.ready(); i++) Thread.sleep(50);
        stub.userSays("still there?");
        assertEquals("still there?", ctx.nextMessage().text());
        assertTrue(channel.isRunning());

        stub.closeSession(4004, "Authentication failed.");
        assertTrue(ctx.nextError().fatal());
        assertFalse(channel.isRunning());
    }

    @Test
    void failedPostIsTransientAndMissingConfigIsFatal() throws Exception {
        // Posting to channel 1 fails with a 404 from the stub. The failure is reported as a
        // non-fatal error whose message includes the status.
        channel.send(reply("1", "lost", null));
        ChannelError error = ctx.nextError();
        assertFalse(error.fatal());
        assertTrue(error.message().contains("404"), error.message());

        // Built without config, the channel reports a fatal error from start and never runs.
        DiscordChannel unconfigured = new DiscordChannel();
        unconfigured.start(ctx);
        assertTrue(ctx.nextError().fatal());
        assertFalse(unconfigured.isRunning());
    }
}
