/*
 * Runs the email channel against an in-process GreenMail server that speaks SMTP and IMAP. The
 * tests check allowlist filtering, how sender, subject and attachments are parsed, threaded
 * replies, and how later replies map back to the first conversation. Test mail goes in over SMTP
 * through Transport.send. The channel reads it back over IMAP and answers over SMTP, and the tests
 * check its answers in the recipient's mailbox.
 */
package com.zalsavan.channels.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zalsavan.channels.RecordingContext;
import com.zalsavan.channels.api.UnifiedMessage;
import com.zalsavan.channels.api.UnifiedResponse;
import com.zalsavan.channels.model.Attachment;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.activation.DataHandler;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class EmailChannelTest {

    /**
     * Registers one mailbox user. Test mail is addressed to it, and the channel logs in with the
     * same login and password on both protocols.
     */
    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(ServerSetupTest.SMTP_IMAP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("bot@localhost", "bot", "secret"));

    private final RecordingContext ctx = new RecordingContext();
    private EmailChannel channel;

    @BeforeEach
    void start() {
        // The allowlist entry differs in case from the sender address the tests use, so delivery
        // of mail from the lowercase address shows that allowlist matching ignores case.
        channel = new EmailChannel(new EmailChannelConfig(
                "127.0.0.1", MAIL.getImap().getPort(), "bot", "secret", false, null,
                "127.0.0.1", MAIL.getSmtp().getPort(), "bot", "secret", false,
                "bot@localhost", Set.of("Alice@localhost"), Duration.ofMillis(200)));
        channel.start(ctx);
        assertTrue(channel.isRunning());
    }

    @AfterEach
    void stop() {
        channel.stop();
    }

    /**
     * Builds an unsent message addressed to the bot mailbox; callers add a body and then deliver
     * it.
     */
    private MimeMessage mail(String from, String subject) throws Exception {
        MimeMessage msg = new MimeMessage(MAIL.getSmtp().createSession());
        msg.setFrom(new InternetAddress(from));
        msg.setRecipients(Message.RecipientType.TO, "bot@localhost");
        msg.setSubject(subject);
        return msg;
    }

    @Test
    void allowlistedMailIsDeliveredAndSeenOtherSendersAreIgnored() throws Exception {
        MimeMessage stranger = mail("mallory@localhost", "let me in");
        stranger.setText("ignore me");
        MimeMessage hello = mail("Alice Example <alice@localhost>", "Hello");
        hello.setText("hi bot");
        // The ignored sender goes first, and the first message delivered must still be the
        // allowlisted one.
        deliverAll(stranger, hello);

        UnifiedMessage msg = ctx.nextMessage();
        assertEquals("hi bot", msg.text().strip());
        // The sender id is the bare address, and the display name becomes the sender name. The
        // conversation id is the Message-ID of this first mail.
        assertEquals("alice@localhost", msg.senderId());
        assertEquals("Alice Example", msg.senderName());
        assertEquals("Hello", msg.meta().extra().get("subject"));
        assertEquals(hello.getMessageID(), msg.meta().platformMessageId());
        assertEquals(hello.getMessageID(), msg.conversationId());
        // No second message within 600 ms shows that the stranger's mail was never delivered.
        assertNull(ctx.messages.poll(600, TimeUnit.MILLISECONDS));

        // Every message in the inbox is flagged seen, including the one that was ignored.
        try (Store store = MAIL.getImap().createStore()) {
            store.connect("bot", "secret");
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            for (Message m : inbox.getMessages()) assertTrue(m.isSet(Flags.Flag.SEEN));
        }
    }

    @Test
    void attachmentArrivesWithBytesAndType() throws Exception {
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("see attached");
        MimeBodyPart file = new MimeBodyPart();
        // Arbitrary bytes, compared whole after the round trip.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        file.setDataHandler(new DataHandler(new ByteArrayDataSource(png, "image/png")));
        file.setFileName("pic.png");
        file.setDisposition(MimeBodyPart.ATTACHMENT);
        parts.addBodyPart(text);
        parts.addBodyPart(file);
        MimeMessage msg = mail("alice@localhost", "picture");
        msg.setContent(parts);
        deliverAll(msg);

        UnifiedMessage received = ctx.nextMessage();
        assertEquals("see attached", received.text().strip());
        Attachment attachment = received.attachments().get(0);
        assertEquals("pic.png", attachment.fileName());
        assertEquals("image/png", attachment.mimeType());
        // The attachment keeps its file name and content type, is typed IMAGE, and carries exactly
        // the bytes that were sent.
        assertEquals(Attachment.AttachmentType.IMAGE, attachment.type());
        assertArrayEquals(png, attachment.data());
    }

    @Test
    void replyGoesToSenderInThreadAndAnswerKeepsTheConversation() throws Exception {
        MimeMessage question = mail("alice@localhost", "Question");
        question.setText("what is up?");
        deliverAll(question);
        UnifiedMessage first = ctx.nextMessage();

        // The reply is addressed by the conversation id, which is the question's Message-ID.
        channel.send(UnifiedResponse.builder().channelId("email").conversationId(first.conversationId())
                .text("echo: what is up?").build());
        MimeMessage reply = null;
        // Waits up to five seconds in 50 ms steps for the reply to reach the recipient's mailbox.
        for (int i = 0; i < 100 && reply == null; i++) {
            reply = Arrays.stream(MAIL.getReceivedMessagesForDomain("alice@localhost")).findFirst().orElse(null);
            if (reply == null) Thread.sleep(50);
        }
        // The reply puts Re: before the subject, comes from the bot address, and threads under the
        // question through both In-Reply-To and References.
        assertEquals("Re: Question", reply.getSubject());
        assertEquals("bot@localhost", ((InternetAddress) reply.getFrom()[0]).getAddress());
        assertEquals(question.getMessageID(), reply.getHeader("In-Reply-To")[0]);
        assertEquals(question.getMessageID(), reply.getHeader("References")[0]);

        // The follow-up answers the bot's reply rather than the question. Its References list
        // still starts with the question's id, and it must map to the first conversation.
        MimeMessage followUp = mail("alice@localhost", "Re: Question");
        followUp.setHeader("In-Reply-To", reply.getMessageID());
        followUp.setHeader("References", question.getMessageID() + " " + reply.getMessageID());
        followUp.setText("and now?");
        deliverAll(followUp);
        assertEquals(first.conversationId(), ctx.nextMessage().conversationId());

        // A long References header comes folded onto several lines.
        MimeMessage folded = mail("alice@localhost", "Re: Question");
        // The two ids are separated by a CRLF and a tab instead of a space, and must still resolve
        // to the same conversation.
        folded.setHeader("References", question.getMessageID() + "\r\n\t" + reply.getMessageID());
        folded.setText("still there?");
        deliverAll(folded);
        assertEquals(first.conversationId(), ctx.nextMessage().conversationId());
    }

    @Test
    void missingConfigIsFatal() throws Exception {
        // Without config, start reports a fatal error and the channel never runs.
        EmailChannel unconfigured = new EmailChannel();
        unconfigured.start(ctx);
        assertTrue(ctx.nextError().fatal());
        assertFalse(unconfigured.isRunning());
    }

    /**
     * Sends each message over SMTP to the GreenMail server, in the order given.
     */
    private static void deliverAll(MimeMessage... messages) throws Exception {
        for (MimeMessage m : messages) {
            Transport.send(m);
        }
    }
}
