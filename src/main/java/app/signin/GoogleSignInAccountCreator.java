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
        // end is the offset where this object's fields stop. The loop reads fields until the
        // position reaches it.
        int end = ParcelReader.readHeader(parcel);
        // Fields absent from the parcel keep these defaults of 0 or null.
        int intValue = 0;
        String text2 = null;
        String text3 = null;
        String text4 = null;
        String text5 = null;
        Uri uri = null;
        String text7 = null;
        long longValue = 0L;
        String text9 = null;
        ArrayList scopes = null;
        String text11 = null;
        String text12 = null;
        while(parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of the header are the field id. The whole header is passed on to
            // each reader. If an id repeats, the later value wins.
            switch(0xFFFF & header) {
                case 1: {
                    intValue = ParcelReader.readInt(parcel, header);
                    break;
                }
                case 2: {
                    text2 = ParcelReader.readString(parcel, header);
                    break;
                }
                case 3: {
                    text3 = ParcelReader.readString(parcel, header);
                    break;
                }
                case 4: {
                    text4 = ParcelReader.readString(parcel, header);
                    break;
                }
                case 5: {
                    text5 = ParcelReader.readString(parcel, header);
                    break;
                }
                case 6: {
                    uri = ParcelReader.readParcelable(parcel, header, Uri.CREATOR);
                    break;
                }
                case 7: {
                    text7 = ParcelReader.readString(parcel, header);
                    break;
                }
                case 8: {
                    longValue = ParcelReader.readLong(parcel, header);
                    break;
                }
                case 9: {
                    text9 = ParcelReader.readString(parcel, header);
                    break;
                }
                case 10: {
                    scopes = ParcelReader.readTypedList(parcel, header, Scope.CREATOR);
                    break;
                }
                case 11: {
                    text11 = ParcelReader.readString(parcel, header);
                    break;
                }
                case 12: {
                    text12 = ParcelReader.readString(parcel, header);
                    break;
                }
                default: {
                    // Unknown ids are skipped, so a parcel with extra fields can still be read.
                    ParcelReader.skipField(parcel, header);
                }
            }
        }

        ParcelReader.ensureAtEnd(parcel, end);
        // The arguments follow field ids 1 to 12 in order.
        return new GoogleSignInAccount(intValue, text2, text3, text4, text5, uri, text7, longValue, text9, scopes, text11, text12);
    }

    @Override
    public Object[] newArray(int size) {
        return new GoogleSignInAccount[size];
    }
}
