/*
 * Runs the command-line channel over in-memory input and captured output, and checks what each
 * mode hands to the context and what it prints. The channel runs on its own after start and reads
 * until input ends or it stops. The helper waits for that before collecting the recorded message
 * texts.
 */
package com.zalsavan.channels.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.channels.RecordingContext;
import com.zalsavan.channels.api.UnifiedChunk;
import com.zalsavan.channels.api.UnifiedResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CliChannelTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty output buffer
     * and an empty context.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final RecordingContext ctx = new RecordingContext();

    /** Runs the channel over the given input until it stops, and returns the delivered texts. */
    private List<String> run(CliChannel.Mode mode, String input) throws InterruptedException {
        CliChannel channel = new CliChannel(mode, new BufferedReader(new StringReader(input)),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        channel.start(ctx);
        // Polls every 50 ms for up to about five seconds; the next assertion fails if the channel
        // is still running by then.
        for (int i = 0; i < 100 && channel.isRunning(); i++) Thread.sleep(50);
        assertFalse(channel.isRunning());
        List<String> texts = new ArrayList<>();
        ctx.messages.forEach(m -> texts.add(m.text()));
        return texts;
    }

    private String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void replDeliversTypedLinesSkipsBlanksAndStopsAtExit() throws InterruptedException {
        // The blank line is skipped and /exit stops reading, so the line after it never arrives
        // and only one message is delivered.
        assertEquals(List.of("hello"), run(CliChannel.Mode.REPL, "hello\n   \n/exit\nafter\n"));
        assertEquals("cli", ctx.messages.peek().channelId());
        assertTrue(output().contains("Goodbye."));
    }

    @Test
    void replPrintsSendsAndStreamedRepliesOnce() throws InterruptedException {
        CliChannel channel = new CliChannel(CliChannel.Mode.REPL,
                new BufferedReader(new StringReader("")), new PrintStream(out, true, StandardCharsets.UTF_8));
        channel.send(UnifiedResponse.builder().channelId("cli").conversationId("c").text("one").build());
        channel.sendChunk(UnifiedChunk.text("c", "two"));
        channel.sendChunk(UnifiedChunk.text("c", " parts"));
        channel.sendChunk(UnifiedChunk.done("c"));
        // The streamed chunks print as one reply, and the final send of the same text prints
        // nothing more, so two parts appears once. Carriage returns are stripped so the check
        // holds whatever line separator is used.
        channel.send(UnifiedResponse.builder().channelId("cli").conversationId("c").text("two parts").build());
        assertEquals("\nassistant: one\n\nassistant: two parts\n", output().replace("\r", ""));
    }

    @Test
    void jsonModeDeliversTextAndReportsBadLines() throws InterruptedException {
        // The valid line prints nothing, and each bad line writes one JSON error object, so the
        // output has exactly two lines.
        assertEquals(List.of("hi"), run(CliChannel.Mode.JSON, "{\"text\":\"hi\"}\nnonsense\n{\"x\":1}\n"));
        String[] lines = output().strip().split("\\R");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("{\"type\":\"error\",\"message\":\"invalid JSON"), lines[0]);
        assertEquals("{\"type\":\"error\",\"message\":\"missing or non-string 'text' field\"}", lines[1]);
    }
}
