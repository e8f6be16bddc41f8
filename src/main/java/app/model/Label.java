/*
 * Mutable wrapper around one public string value, null until assigned.
 */
package app.model;

public final class Label {

    public String value;

    public Label() {
    }
}
