// Stands in for Play services' result converter: puts a LocationSettingsResult into its response.
package d0;

public final class y_2 {

    public final m0.c response;

    public y_2(m0.c response) {
        this.response = response;
    }

    public final m0.c convert(m0.d_2 result) {
        response.setResult(result);
        return response;
    }
}
