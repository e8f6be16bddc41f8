package app.imageio;

/**
 * Holds a width and height, plus a kind that decides how toString prints them.
 */
public final class ImageSize {
    public final int kind;
    public final int width;
    public final int height;

    /**
     * orientation is in degrees; 90 or 270 swaps the sides, e.g. (640, 480, 90) gives
     * 480x640.
     */
    public ImageSize(int w, int h, int orientation) {
        this.kind = 0;

        // a rotation by 90 or 270 degrees swaps width and height
        if (orientation % 180 == 0) {
            this.width = w;
            this.height = h;
        } else {
            this.width = h;
            this.height = w;
        }
    }

    /**
     * The fourth argument is ignored; width and height are kept as given.
     */
    public ImageSize(int w, int h, int kind, int unused) {
        this.kind = kind;
        this.width = w;
        this.height = h;
    }

    @Override final public String toString() {
        switch (this.kind) {
            // Only kind 0 prints as width "x" height, e.g. "640x480".
            case 0: return (new StringBuilder(9)).append(this.width).append("x").append(this.height).toString();
            default: return super.toString();
        }
    }
}
