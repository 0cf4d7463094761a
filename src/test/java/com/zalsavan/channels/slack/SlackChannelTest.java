/*
 * Exercises the Slack channel against SlackStub, which pushes user messages, records
 * acknowledgements and posted replies, and can send a disconnect. Each test starts a fresh stub
 * and channel with matching bot and app tokens. It then waits up to five seconds for the channel
 * to connect.
 */
package com.zalsavan.channels.slack;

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
import com.zalsavan.channels.stubs.SlackStub;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SlackChannelTest {

    private final RecordingContext ctx = new RecordingContext();
    private SlackStub stub;
    private SlackChannel channel;

    @BeforeEach
    void start() throws Exception {
        stub = new SlackStub("xoxb-test-1234", "xapp-test-5678", 0);
        channel = new SlackChannel(new SlackChannelConfig("xoxb-test-1234", "xapp-test-5678",
                stub.baseUrl(), Duration.ofMillis(50), Duration.ofMillis(200)));
        channel.start(ctx);
        assertTrue(channel.isRunning());
        for (int i = 0; i < 100 && !stub.connected(); i++) Thread.sleep(50);
    }

    @AfterEach
    void stop() throws Exception {
        channel.stop();
        stub.close();
    }

    private UnifiedResponse reply(String conversation, String text, String threadTs) {
        return UnifiedResponse.builder().channelId("slack").conversationId(conversation).text(text)
                .hints(new ResponseHints(threadTs, true)).build();
    }

    @Test
    void userMessageIsAckedDeliveredAndAnsweredInItsThread() throws Exception {
        // userSays returns the message ts. That ts becomes the platform message id, and
        // parseSlackTimestamp turns it into the message timestamp.
        String ts = stub.userSays("hello bot");
        UnifiedMessage msg = ctx.nextMessage();
        assertEquals("hello bot", msg.text());
        assertEquals(SlackStub.USER, msg.senderId());
        assertEquals(SlackStub.CHANNEL, msg.conversationId());
        assertEquals(ts, msg.meta().platformMessageId());
        assertEquals(SlackChannel.parseSlackTimestamp(ts), msg.timestamp());
        // The event envelope is acknowledged as well as delivered.
        assertTrue(stub.acks.poll(5, TimeUnit.SECONDS) != null);

        channel.send(reply(msg.conversationId(), "echo", ts));
        JsonNode post = stub.posts.poll(5, TimeUnit.SECONDS);
        assertEquals("echo", post.path("text").asText());
        // Passing the ts as the reply hint threads the post under the user's message through
        // thread_ts.
        assertEquals(ts, post.path("thread_ts").asText());
        // The stand-in sends the bot's own post back as a bot_id message event: it must not loop.
        assertTrue(stub.acks.poll(5, TimeUnit.SECONDS) != null);
        // The bot's echo is acknowledged, but nothing reaches the context within 300 ms.
        assertNull(ctx.messages.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void okFalseAnswerIsReportedAsTransient() throws Exception {
        // Posting to an unknown channel gets an ok:false answer. Its error code,
        // channel_not_found, is passed on in a non-fatal error.
        channel.send(reply("C0NOPE", "lost", null));
        ChannelError error = ctx.nextError();
        assertFalse(error.fatal());
        assertTrue(error.message().contains("channel_not_found"), error.message());
    }

    @Test
    void reconnectsAfterDisconnectEnvelope() throws Exception {
        // After the disconnect the channel reconnects on its own, and a message sent after that is
        // delivered as usual.
        stub.disconnect();
        for (int i = 0; i < 100 && !stub.connected(); i++) Thread.sleep(50);
        stub.userSays("still there?");
        assertEquals("still there?", ctx.nextMessage().text());
    }

    @Test
    void missingConfigIsFatalAndDoesNotRun() throws Exception {
        // A separate context keeps this error apart from the shared one. The fatal error names
        // both missing environment variables.
        SlackChannel unconfigured = new SlackChannel();
        RecordingContext other = new RecordingContext();
        unconfigured.start(other);
        ChannelError error = other.nextError();
        assertTrue(error.fatal());
        assertTrue(error.message().contains("SLACK_BOT_TOKEN") && error.message().contains("SLACK_APP_TOKEN"));
        assertFalse(unconfigured.isRunning());
    }
}
