/*
 * Mutable holder pairing a key and value with raw content bytes and an enabled flag.
 */
package app.model;

public final class Attachment {

    public String key;
    public String value;
    public byte[] content;
    public boolean enabled;

    public Attachment() {
    }
}
