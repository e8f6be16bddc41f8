// Stands in for Play services' settings callback: it sets the result of the call it belongs to.
package l0;

public final class l_2 {

    public final m0.a_2.a_3 call;

    public l_2(m0.a_2.a_3 call) {
        this.call = call;
    }

    public final void onResult(m0.d_2 result) {
        call.setResult(result);
    }
}
