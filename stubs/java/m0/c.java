// Stands in for Play services' LocationSettingsResponse, the task result that wraps a
// LocationSettingsResult.
package m0;

public final class c {

    public d_2 result;

    public final void setResult(d_2 result) {
        this.result = result;
    }
}
