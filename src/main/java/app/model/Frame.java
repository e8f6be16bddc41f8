/*
 * Mutable record of a payload with version, path, name, mime type, size and raw bytes.
 */
package app.model;

public final class Frame {

    public int version;
    public String path;
    public String name;
    public String mime;
    public int size;
    public byte[] data;

    public Frame() {
    }

    /**
     * Returns the stored size field, not data.length, so setData leaves this value unchanged.
     */
    public final int getSize() {
        return size;
    }

    public final byte[] getData() {
        return data;
    }

    public final void setData(byte[] newData) {
        data = newData;
    }
}
