// Stands in for Play services' Api; b_2 is Api.AnyClient, the connected client an API call runs
// on.
package b0;

public final class a_2 {

    public interface b_2 {
    }
}
