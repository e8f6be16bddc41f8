/*
 * Text token at a position; one constructor leaves count at 0 with hasCount false, the other sets
 * both, so check hasCount before using count.
 */
package app.data2;

public final class StringToken extends TokenBase {
    public final int count;
    public final String text;
    public final boolean hasCount;

    public StringToken(int pos, String text) {
        super(pos);
        this.hasCount = false;
        this.count = 0;
        this.text = text;
    }

    public StringToken(String text, int pos, int count) {
        super(pos);
        this.hasCount = true;
        this.count = count;
        this.text = text;
    }
}
