/*
 * Implements ChannelContext for tests by queueing each delivered message and each reported error
 * in arrival order, and drops typing signals. Tests read the queues directly or through the
 * next-methods, which wait for the channel's own threads to deliver.
 */
package com.zalsavan.channels;

import com.zalsavan.channels.api.ChannelContext;
import com.zalsavan.channels.api.UnifiedMessage;
import com.zalsavan.channels.model.ChannelError;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test context that records what a channel hands to the gateway. */
public final class RecordingContext implements ChannelContext {

    /**
     * Both queues are unbounded and thread-safe, so channel threads can add to them while the test
     * thread polls or peeks.
     */
    public final BlockingQueue<UnifiedMessage> messages = new LinkedBlockingQueue<>();
    public final BlockingQueue<ChannelError> errors = new LinkedBlockingQueue<>();

    @Override
    public void onMessage(UnifiedMessage message) {
        messages.add(message);
    }

    @Override
    public void onTyping(String conversationId) {
    }

    @Override
    public void onError(ChannelError error) {
        errors.add(error);
    }

    /**
     * Waits up to ten seconds and returns null on timeout, so a delivery that never comes fails
     * the caller's assertion instead of hanging the test.
     */
    public UnifiedMessage nextMessage() throws InterruptedException {
        return messages.poll(10, TimeUnit.SECONDS);
    }

    public ChannelError nextError() throws InterruptedException {
        return errors.poll(10, TimeUnit.SECONDS);
    }
}
