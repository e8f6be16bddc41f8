/*
 * Empty fragment: only a no-argument constructor, with no behaviour of its own.
 */
package app.ui;

public final class PlaceholderFragment extends android.support.v4.app.e_2 {
    public PlaceholderFragment() {
    }
}
