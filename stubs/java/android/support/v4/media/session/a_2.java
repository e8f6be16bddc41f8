// Stands in for ZXing's PDF417 Codeword, held by a detection column (RecordManager of kind 6):
// e is the codeword's value, f the row it was read in.
package android.support.v4.media.session;

public final class a_2 {

    public int e;
    public int f;
}
