/*
 * Lists the meter users a command can address. MeterProtocol sends each constant's ordinal() as
 * the request's user byte.
 */
package app.model;

/**
 * The meter user whose memory a command reads. The order is the meter's: values()[u + 1] is user
 * number u of a record header.
 */
public enum MeterType {
    CurrentUser, User1, User2, User3, User4, AllUser
}
