// Stands in for Play services' Objects helper.
package d0;

public final class o_2 {

    // equals that takes nulls
    public static boolean a(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
