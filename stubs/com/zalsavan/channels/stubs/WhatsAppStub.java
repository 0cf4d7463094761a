/*
 * Stand-in for the WhatsApp Cloud (Graph) API, for tests and runs on this machine (Meta's servers
 * cannot be reached here). It serves POST {base}/{phone-number-id}/messages (bearer access token)
 * and prints each message the bot sends; for every stdin line it posts a text-message webhook,
 * signed with the app secret, to the channel's webhook URL, as the platform does. With "verify"
 * as the first stdin line it runs the webhook's GET verification once and prints the answer.
 */
package com.zalsavan.channels.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class WhatsAppStub implements AutoCloseable {

    public static final String USER = "15550001111";
    public static final String USER_NAME = "Stub User";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String accessToken;
    private final String phoneNumberId;
    private final String appSecret;
    private final String webhookUrl;
    private final MockWebServer server = new MockWebServer();
    private final HttpClient client = HttpClient.newHttpClient();
    private final AtomicLong ids = new AtomicLong();

    /** Bodies of accepted messages calls. */
    public final BlockingQueue<JsonNode> sent = new LinkedBlockingQueue<>();

    public WhatsAppStub(String accessToken, String phoneNumberId, String appSecret, String webhookUrl, int port)
            throws IOException {
        this.accessToken = accessToken;
        this.phoneNumberId = phoneNumberId;
        this.appSecret = appSecret;
        this.webhookUrl = webhookUrl;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The value for WHATSAPP_GRAPH_BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/v18.0";
    }

    private MockResponse handle(RecordedRequest request) {
        if (!("/v18.0/" + phoneNumberId + "/messages").equals(request.getPath())
                || !"POST".equals(request.getMethod())) {
            return error(400, "Unsupported request", 100);
        }
        if (!("Bearer " + accessToken).equals(request.getHeader("Authorization"))) {
            return error(401, "Invalid OAuth access token.", 190);
        }
        JsonNode body;
        try {
            body = JSON.readTree(request.getBody().readUtf8());
        } catch (IOException e) {
            return error(400, "Invalid JSON", 100);
        }
        // Only messaging_product and a non-empty "to" are checked here; the recipient number,
        // message type and text body are not validated, whereas the real endpoint rejects
        // malformed message objects.
        if (!"whatsapp".equals(body.path("messaging_product").asText()) || body.path("to").asText().isEmpty()) {
            return error(400, "Invalid parameter", 100);
        }
        sent.add(body);
        System.out.println("bot to " + body.path("to").asText() + " (reply to "
                + body.path("context").path("message_id").asText("-") + "): " + body.path("text").path("body").asText());
        // The returned message id comes from a local counter, and unlike the real platform no
        // status webhooks (sent, delivered, read) follow a send.
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(
                "{\"messaging_product\":\"whatsapp\",\"contacts\":[{\"input\":\"" + body.path("to").asText()
                        + "\",\"wa_id\":\"" + body.path("to").asText() + "\"}],\"messages\":[{\"id\":\"wamid.OUT"
                        + ids.incrementAndGet() + "\"}]}");
    }

    private static MockResponse error(int code, String message, int errorCode) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody("{\"error\":{\"message\":\"" + message + "\",\"type\":\"OAuthException\",\"code\":"
                        + errorCode + "}}");
    }

    /** The user sends {@code text}; returns the webhook's HTTP status. */
    public int userSays(String text) throws IOException, InterruptedException {
        String body = textWebhook(text, "wamid.IN" + ids.incrementAndGet(), null);
        return postWebhook(body, sign(body));
    }

    /** Builds the webhook body the platform posts for one text message. */
    public String textWebhook(String text, String messageId, String replyToId) {
        ObjectNode root = JSON.createObjectNode();
        // The business account id "WABA1" and the contact profile are fixed values, where the
        // platform fills in the real account and the sender's own profile.
        root.put("object", "whatsapp_business_account");
        ObjectNode value = root.putArray("entry").addObject().put("id", "WABA1")
                .putArray("changes").addObject().put("field", "messages").putObject("value");
        value.put("messaging_product", "whatsapp");
        value.putObject("metadata").put("phone_number_id", phoneNumberId);
        value.putArray("contacts").addObject().put("wa_id", USER).putObject("profile").put("name", USER_NAME);
        ObjectNode msg = value.putArray("messages").addObject();
        msg.put("from", USER);
        msg.put("id", messageId);
        msg.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        msg.put("type", "text");
        msg.putObject("text").put("body", text);
        if (replyToId != null) msg.putObject("context").put("from", USER).put("id", replyToId);
        return root.toString();
    }

    /** {@code sha256=<hex HMAC-SHA256 of body keyed with the app secret>}. */
    public String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return "sha256=" + HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts {@code body} to the webhook with the given signature header (none when null). */
    public int postWebhook(String body, String signature) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(webhookUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (signature != null) request.header("X-Hub-Signature-256", signature);
        return client.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** Runs the subscription check; returns status and body. */
    public String verify(String verifyToken, String challenge) throws IOException, InterruptedException {
        HttpResponse<String> resp = client.send(HttpRequest.newBuilder(URI.create(webhookUrl
                        + "?hub.mode=subscribe&hub.verify_token=" + verifyToken + "&hub.challenge=" + challenge))
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        return resp.statusCode() + " " + resp.body();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /**
     * Args: [port]. Reads WHATSAPP_ACCESS_TOKEN, WHATSAPP_PHONE_NUMBER_ID, WHATSAPP_APP_SECRET,
     * WHATSAPP_VERIFY_TOKEN and the webhook address (WHATSAPP_WEBHOOK_PORT, WHATSAPP_WEBHOOK_PATH)
     * the channel uses.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        String token = System.getenv().getOrDefault("WHATSAPP_ACCESS_TOKEN", "local-access-token");
        String phoneId = System.getenv().getOrDefault("WHATSAPP_PHONE_NUMBER_ID", "1000001");
        String secret = System.getenv().getOrDefault("WHATSAPP_APP_SECRET", "local-app-secret");
        String verifyToken = System.getenv().getOrDefault("WHATSAPP_VERIFY_TOKEN", "local-verify-token");
        String webhook = "http://127.0.0.1:" + System.getenv().getOrDefault("WHATSAPP_WEBHOOK_PORT", "8443")
                + System.getenv().getOrDefault("WHATSAPP_WEBHOOK_PATH", "/webhook");
        try (WhatsAppStub stub = new WhatsAppStub(token, phoneId, secret, webhook,
                args.length > 0 ? Integer.parseInt(args[0]) : 0)) {
            System.out.println("WhatsApp stand-in: WHATSAPP_GRAPH_BASE_URL=" + stub.baseUrl()
                    + ", posting webhooks to " + webhook);
            System.out.println("Type a line to send it as " + USER + "; 'verify' runs the GET verification.");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    if (line.equals("verify")) {
                        System.out.println("verification answered: " + stub.verify(verifyToken, "challenge-42"));
                    } else if (!line.isBlank()) {
                        System.out.println("webhook answered HTTP " + stub.userSays(line));
                    }
                } catch (IOException e) {
                    System.out.println("webhook not reachable: " + e.getMessage());
                }
            }
        }
    }
}
