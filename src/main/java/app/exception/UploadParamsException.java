/*
 * Unchecked exception with a fixed message that carries the UploadError it describes.
 */
package app.exception;

import app.upload.UploadError;

public final class UploadParamsException extends RuntimeException {
    public final UploadError params;

    public UploadParamsException(UploadError params) {
        super("Upload Params Error Exception");
        this.params = params;
    }

}
