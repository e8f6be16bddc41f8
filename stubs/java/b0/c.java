// Stands in for Play services' GoogleApi: g is the GoogleApiClient its calls are enqueued on.
package b0;

public class c {

    public final c0.r g;

    public c(a_2.b_2 client) {
        g = new c0.r(client);
    }
}
