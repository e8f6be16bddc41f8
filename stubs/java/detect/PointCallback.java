// Stands in for ZXing's ResultPointCallback: told of each possible pattern centre a finder sees.
package detect;

import alignment.Location;

public interface PointCallback {

    void found(Location point);
}
