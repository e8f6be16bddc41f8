// Stands in for Play services' IDeviceOrientationListener.
package m0;

import android.os.IInterface;

public interface t_2 extends IInterface {
}
