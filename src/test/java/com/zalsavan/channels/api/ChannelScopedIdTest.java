/*
 * Pins down how channel-scoped ids and session keys are formed. A key splits at its first colon,
 * so the id part may itself contain colons, and parsing the output of toKey gives back an equal
 * id.
 */
package com.zalsavan.channels.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ChannelScopedIdTest {

    @Test
    void parseSplitsAtFirstColonAndRoundTrips() {
        ChannelScopedId id = ChannelScopedId.parse("discord:a:b");
        assertEquals(new ChannelScopedId("discord", "a:b"), id);
        assertEquals(id, ChannelScopedId.parse(id.toKey()));
    }

    @Test
    void rejectsKeysAndIdsThatCannotRoundTrip() {
        // Null, blank and colon-free keys are rejected, as are keys with an empty side. A channel
        // part that contains a colon is also refused, because its key could not be split back at
        // the first colon.
        for (String key : new String[] {null, " ", "nocolon", ":x", "x:"}) {
            assertThrows(IllegalArgumentException.class, () -> ChannelScopedId.parse(key), key);
        }
        assertThrows(IllegalArgumentException.class, () -> new ChannelScopedId("a:b", "c"));
    }

    @Test
    void sessionKeyIsPerConversationAndScopedIdPerSender() {
        // Session keys are built from the conversation and scoped ids from the sender, here
        // slack:C9 against slack:U1. A message built without a conversation id is refused.
        UnifiedMessage msg = UnifiedMessage.builder()
                .channelId("slack").senderId("U1").conversationId("C9").text("hi").build();
        assertEquals("slack:C9", msg.sessionKey());
        assertEquals("slack:U1", msg.scopedId().toKey());
        assertThrows(IllegalArgumentException.class,
                () -> UnifiedMessage.builder().channelId("slack").senderId("U1").build());
    }
}
