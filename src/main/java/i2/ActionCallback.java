package i2;

/**
 * What a record page holds of the pager that shows it; the pager's implementation gives the way
 * back to it.
 */
public interface ActionCallback {
}
