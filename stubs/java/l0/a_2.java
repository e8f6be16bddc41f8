// Stands in for Play services' IFusedLocationProviderCallback.
package l0;

import android.os.IInterface;

public interface a_2 extends IInterface {
}
