/*
 * Mutable start and end pair that begins as 0 and 1.
 */
package app.data2;

public final class PositionState {
    public int start = 0;
    public int end = 1;
}
