/*
 * Rebuilds a GoogleSignInAccount from a parcel in the tagged-field format read by ParcelReader.
 * After the header gives the end offset, each field header is read and its low 16 bits choose
 * which constructor argument to fill. Fields can come in any order, fields that are absent keep
 * their defaults (0 or null), and unknown ids are skipped. The collected values are then passed to
 * the constructor in a fixed order.
 */
package app.signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import safeparcel.ParcelReader;

// CREATOR class for parcelable
public final class GoogleSignInAccountCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        // The returned end offset bounds the loop below, which reads field headers until the
        // parcel position reaches it.
        int end = ParcelReader.readHeader(parcel);
        int versionCode = 0;
        String id = null;
        String idToken = null;
        String email = null;
        String displayName = null;
        Uri uri = null;
        String serverAuthCode = null;
        long expirationTimeSecs = 0L;
        String obfuscatedIdentifier = null;
        ArrayList scopes = null;
        String givenName = null;
        String familyName = null;
        while(parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Only the low 16 bits identify the field; the whole header is still passed on so that
            // ParcelReader can read or skip that field's value.
            switch(0xFFFF & header) {
                case 1: {
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
                }
                case 2: {
                    id = ParcelReader.readString(parcel, header);
                    break;
                }
                case 3: {
                    idToken = ParcelReader.readString(parcel, header);
                    break;
                }
                case 4: {
                    email = ParcelReader.readString(parcel, header);
                    break;
                }
                case 5: {
                    displayName = ParcelReader.readString(parcel, header);
                    break;
                }
                case 6: {
                    // The Uri is rebuilt through its own CREATOR rather than being read as a
                    // string.
                    uri = ParcelReader.readParcelable(parcel, header, Uri.CREATOR);
                    break;
                }
                case 7: {
                    serverAuthCode = ParcelReader.readString(parcel, header);
                    break;
                }
                case 8: {
                    // The expiration time is the only field read as a long.
                    expirationTimeSecs = ParcelReader.readLong(parcel, header);
                    break;
                }
                case 9: {
                    obfuscatedIdentifier = ParcelReader.readString(parcel, header);
                    break;
                }
                case 10: {
                    // The scopes come back as a list of Scope objects, each built with
                    // Scope.CREATOR.
                    scopes = ParcelReader.readTypedList(parcel, header, Scope.CREATOR);
                    break;
                }
                case 11: {
                    givenName = ParcelReader.readString(parcel, header);
                    break;
                }
                case 12: {
                    familyName = ParcelReader.readString(parcel, header);
                    break;
                }
                default: {
                    // Skipping keeps the parcel aligned on the next header, so ids this code does
                    // not know are tolerated.
                    ParcelReader.skipField(parcel, header);
                }
            }
        }

        // Checks that reading stopped exactly at the end offset before the account is built.
        ParcelReader.ensureAtEnd(parcel, end);
        return new GoogleSignInAccount(versionCode, id, idToken, email, displayName, uri, serverAuthCode, expirationTimeSecs, obfuscatedIdentifier, scopes, givenName, familyName);
    }

    @Override
    public Object[] newArray(int size) {
        // Returns a typed GoogleSignInAccount array, as the Parcelable.Creator contract requires.
        return new GoogleSignInAccount[size];
    }
}
