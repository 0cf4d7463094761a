package com.zalsavan.channels.model;

/**
 * A file carried by a message or a response: either inline bytes ({@link #data()}) or a
 * reference the platform understands ({@link #url()}, e.g. a Telegram file id).
 *
 * @param fileName file name shown to the user
 * @param mimeType MIME type, e.g. {@code image/jpeg}
 * @param data     inline content, or null for a url-only attachment
 * @param url      platform reference, or null for inline data
 * @param type     coarse kind of the file
 */
public record Attachment(
    String fileName,
    String mimeType,
    byte[] data,
    String url,
    AttachmentType type
) {

    /** Coarse kind of an attachment, for rendering and routing. */
    public enum AttachmentType { IMAGE, DOCUMENT, VOICE, AUDIO, VIDEO, STICKER, OTHER }

    public static Attachment ofUrl(String fileName, String mimeType, String url, AttachmentType type) {
        return new Attachment(fileName, mimeType, null, url, type);
    }

    public static Attachment ofData(String fileName, String mimeType, byte[] data, AttachmentType type) {
        return new Attachment(fileName, mimeType, data, null, type);
    }
}
