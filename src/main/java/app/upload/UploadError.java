/*
 * A plain enum: callers compare these constants or switch on them.
 */
package app.upload;

/**
 * Outcome of the upload pre-checks; the first failing check wins.
 */
public enum UploadError {
    NoError,
    NoInternet,
    UnknownURL,
    NoUploadRecord,
    InvalidURL
}
