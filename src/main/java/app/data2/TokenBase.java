/*
 * Base for all tokens, fixing their position at construction.
 */
package app.data2;

public abstract class TokenBase {
    public final int position;

    public TokenBase(int position) {
        this.position = position;
    }
}
