// Stands in for Play services' GoogleSignInAccount, with the fields app.signin's creator reads.
// It writes them as field ids 1 to 12 in the safe-parcel format (k2.a_2).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

/**
 * The constructor sets each field once. writeToParcel hands the position G0 returns to I0 after
 * field 12. It writes the version code and the expiry itself, right after J0 calls, where the
 * other fields go through k2.a_2 writers.
 */
public final class GoogleSignInAccount extends e0.a_2 {

    public final int versionCode;
    public final String id;
    public final String idToken;
    public final String email;
    public final String displayName;
    public final Uri photoUrl;
    public final String serverAuthCode;
    public final long expirationTimeSecs;
    public final String obfuscatedIdentifier;
    public final ArrayList<Scope> grantedScopes;
    public final String givenName;
    public final String familyName;

    public GoogleSignInAccount(int versionCode, String id, String idToken, String email, String displayName,
            Uri photoUrl, String serverAuthCode, long expirationTimeSecs, String obfuscatedIdentifier,
            ArrayList<Scope> grantedScopes, String givenName, String familyName) {
        this.versionCode = versionCode;
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.serverAuthCode = serverAuthCode;
        this.expirationTimeSecs = expirationTimeSecs;
        this.obfuscatedIdentifier = obfuscatedIdentifier;
        this.grantedScopes = grantedScopes;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = k2.a_2.G0(parcel, 20293);
        k2.a_2.J0(parcel, 1, 4);
        parcel.writeInt(versionCode);
        k2.a_2.D0(parcel, 2, id);
        k2.a_2.D0(parcel, 3, idToken);
        k2.a_2.D0(parcel, 4, email);
        k2.a_2.D0(parcel, 5, displayName);
        k2.a_2.C0(parcel, 6, photoUrl, flags);
        k2.a_2.D0(parcel, 7, serverAuthCode);
        k2.a_2.J0(parcel, 8, 8);
        parcel.writeLong(expirationTimeSecs);
        k2.a_2.D0(parcel, 9, obfuscatedIdentifier);
        k2.a_2.F0(parcel, 10, grantedScopes);
        k2.a_2.D0(parcel, 11, givenName);
        k2.a_2.D0(parcel, 12, familyName);
        k2.a_2.I0(parcel, start);
    }
}
