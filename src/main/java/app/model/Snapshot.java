/*
 * Mutable holder for raw bytes with a name, type, integer width and height, and a float scale.
 */
package app.model;

public final class Snapshot {

    public byte[] bytes;
    public String name;
    public int width;
    public int height;
    public String type;
    public float scale;

    public Snapshot() {
    }
}
