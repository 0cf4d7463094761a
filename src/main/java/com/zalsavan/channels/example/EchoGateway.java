package com.zalsavan.channels.example;

import com.zalsavan.channels.api.ChannelAdapter;
import com.zalsavan.channels.api.ChannelAdapterFactory;
import com.zalsavan.channels.api.ChannelContext;
import com.zalsavan.channels.api.ChannelDiscovery;
import com.zalsavan.channels.api.StreamingChannelAdapter;
import com.zalsavan.channels.api.UnifiedChunk;
import com.zalsavan.channels.api.UnifiedMessage;
import com.zalsavan.channels.api.UnifiedResponse;
import com.zalsavan.channels.model.ChannelError;
import com.zalsavan.channels.model.ResponseHints;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Example start: plays the gateway's part and answers every message with {@code echo: <text>}.
 *
 * <p>Each argument names a channel type, optionally as {@code type=config} (the string goes to
 * the factory's {@code create}, so {@code cli=json} selects JSON mode); no argument means
 * {@code cli}. It ends when no started channel is running any more.
 */
public final class EchoGateway {

    private EchoGateway() {}

    public static void main(String[] args) throws InterruptedException {
        Map<String, ChannelAdapterFactory> factories = ChannelDiscovery.discoverFactories().stream()
                .collect(Collectors.toMap(ChannelAdapterFactory::getType, Function.identity()));
        List<ChannelAdapter> adapters = new ArrayList<>();
        for (String arg : args.length == 0 ? new String[] {"cli"} : args) {
            int eq = arg.indexOf('=');
            String type = eq < 0 ? arg : arg.substring(0, eq);
            ChannelAdapterFactory factory = factories.get(type);
            if (factory == null) {
                System.err.println("Unknown channel type '" + type + "'; known types: "
                        + factories.keySet().stream().sorted().toList());
                System.exit(2);
            }
            adapters.add(factory.create(eq < 0 ? null : arg.substring(eq + 1)));
        }
        for (ChannelAdapter adapter : adapters) {
            adapter.start(new EchoContext(adapter));
        }
        while (adapters.stream().anyMatch(ChannelAdapter::isRunning)) {
            Thread.sleep(200);
        }
        adapters.forEach(ChannelAdapter::stop);
    }

    /** Answers each message on the adapter that delivered it. */
    private record EchoContext(ChannelAdapter adapter) implements ChannelContext {

        @Override
        public void onMessage(UnifiedMessage message) {
            String reply = "echo: " + message.text();
            if (adapter instanceof StreamingChannelAdapter streaming) {
                for (String word : reply.split("(?= )")) {
                    streaming.sendChunk(UnifiedChunk.text(message.conversationId(), word));
                }
                streaming.sendChunk(UnifiedChunk.done(message.conversationId()));
            }
            adapter.send(UnifiedResponse.builder()
                    .channelId(adapter.id())
                    .conversationId(message.conversationId())
                    .text(reply)
                    .hints(new ResponseHints(
                            message.meta() != null ? message.meta().platformMessageId() : null, true))
                    .build());
        }

        @Override
        public void onTyping(String conversationId) {
            // The echo answers at once; there is nothing to time.
        }

        @Override
        public void onError(ChannelError error) {
            System.err.println("[" + error.channelId() + "] " + (error.fatal() ? "fatal" : "error")
                    + ": " + error.message());
        }
    }
}
