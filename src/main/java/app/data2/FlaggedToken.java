/*
 * Couples a StringToken with a boolean flag; neither is validated.
 */
package app.data2;

public final class FlaggedToken {
    public final StringToken token;
    public final boolean flag;

    public FlaggedToken(StringToken token, boolean flag) {
        this.flag = flag;
        this.token = token;
    }
}
