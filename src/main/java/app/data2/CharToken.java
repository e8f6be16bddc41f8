/*
 * Pairs one character with the position that TokenBase records.
 */
package app.data2;

public final class CharToken extends TokenBase {
    public final char symbol;

    public CharToken(char symbol, int pos) {
        super(pos);
        this.symbol = symbol;
    }
}
