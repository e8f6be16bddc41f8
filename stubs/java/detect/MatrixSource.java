// Stands in for ZXing's Binarizer as RecordManager uses it: something that builds a bit matrix.
package detect;

import matrix.RenderConfig;

public interface MatrixSource {

    RenderConfig build() throws DetectionException;
}
