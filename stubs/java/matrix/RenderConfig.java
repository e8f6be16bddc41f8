// Stands in for ZXing's BitMatrix: a two-dimensional grid of dark (true) and light modules or
// pixels. One class for matrix.RenderConfig and app.render.RenderConfig.
package matrix;

public final class RenderConfig {

    public final int width;
    public final int height;

    private final boolean[] bits;

    public RenderConfig(int width, int height) {
        this.width = width;
        this.height = height;
        this.bits = new boolean[width * height];
    }

    public boolean get(int x, int y) {
        return bits[y * width + x];
    }

    public void set(int x, int y) {
        bits[y * width + x] = true;
    }
}
