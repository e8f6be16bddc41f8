/*
 * Checks that Parcelable creators and ParcelStreamImpl read back exactly what was written.
 * roundTrip writes an object into a fresh Parcel, rewinds it and reads it with the given creator.
 * The last two tests build the parcel by hand: one checks that an unknown field is skipped, the
 * other that a field search stops at the end of the data. Binders are compared by identity,
 * because the assertions expect the very object written to come back.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import app.signin.GoogleSignInAccountCreator;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;

import location.internal.LocationRequestInternal;
import location.internal.LocationSettingsResultCreator;
import location.internal.LocationUpdateRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parcel code: safe-parcel creators (location/internal, app/signin) and ParcelStreamImpl. */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    @Test
    public void locationCreatorsReadBackWhatWasWritten() {
        LocationRequestInternal request = new LocationRequestInternal(new m0.r(),
                Arrays.asList(new d0.c(10042, "com.example.client")), "orientation");
        // Equality covers the whole request, so the creator must restore every field that equals
        // compares.
        assertEquals(request, roundTrip(request, LocationRequestInternal.CREATOR));

        Binder listener = new Binder();
        Binder callback = new Binder();
        LocationUpdateRequest update = roundTrip(new LocationUpdateRequest(2, request, listener, callback),
                LocationUpdateRequest.CREATOR);
        // Version 2 and both binders are read back. Each binder returns as an interface whose
        // asBinder gives the very object written.
        assertEquals(2, update.versionCode);
        assertEquals(request, update.request);
        assertSame(listener, update.deviceOrientationListener.asBinder());
        assertSame(callback, update.fusedLocationCallback.asBinder());

        PendingIntent intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("settings"), PendingIntent.FLAG_IMMUTABLE);
        // The arguments line up with the fields checked below: 3 is the operation, then come the
        // request, the listener, the pending intent, a null callback and the fused callback. The
        // null must come back as null.
        l0.o_2 data = roundTrip(new l0.o_2(3, new l0.m_2(), listener, intent, null, callback),
                new LocationSettingsResultCreator());
        assertEquals(3, data.operation);
        assertTrue(data.request != null);
        assertSame(listener, data.locationListener);
        assertEquals(intent, data.pendingIntent);
        assertNull(data.locationCallback);
        assertSame(callback, data.fusedLocationProviderCallback);
    }

    @Test
    public void signInCreatorReadsBackWhatWasWritten() {
        ArrayList<Scope> scopes = new ArrayList<>(Arrays.asList(new Scope("email"), new Scope("profile")));
        GoogleSignInAccount account = roundTrip(new GoogleSignInAccount(3, "id-1", "token", "a@b.example", "A B",
                Uri.parse("https://b.example/a.png"), "code", 1700000000L, "obf", scopes, "A", "B"),
                (Parcelable.Creator<GoogleSignInAccount>) new GoogleSignInAccountCreator());
        assertEquals(3, account.versionCode);
        // The strings are compared as one list, so a field read into another's place shows up as a
        // swap.
        assertEquals(Arrays.asList("id-1", "token", "a@b.example", "A B", "code", "obf", "A", "B"),
                Arrays.asList(account.id, account.idToken, account.email, account.displayName,
                        account.serverAuthCode, account.obfuscatedIdentifier, account.givenName, account.familyName));
        assertEquals(Uri.parse("https://b.example/a.png"), account.photoUrl);
        assertEquals(1700000000L, account.expirationTimeSecs);
        // Scopes keep their order, so the second one is profile.
        assertEquals("profile", account.grantedScopes.get(1).uri);
    }

    @Test
    public void unknownFieldIsSkipped() {
        Parcel parcel = Parcel.obtain();
        int start = k2.a_2.G0(parcel, 20293);
        // Field 40 comes first and is not one the creator reads. It must be passed over so that
        // fields 1 and 4 are still found.
        k2.a_2.D0(parcel, 40, "from a newer version");
        // Field 1's value 7 is written as a plain int right after J0, and it comes back as
        // versionCode.
        k2.a_2.J0(parcel, 1, 4);
        parcel.writeInt(7);
        k2.a_2.D0(parcel, 4, "a@b.example");
        k2.a_2.I0(parcel, start);
        // The 99 lies after the object, so reading it last proves the creator stopped exactly at
        // the object's end, neither short of it nor past it.
        parcel.writeInt(99);
        parcel.setDataPosition(0);

        GoogleSignInAccount account = (GoogleSignInAccount) new GoogleSignInAccountCreator().createFromParcel(parcel);
        assertEquals(7, account.versionCode);
        assertEquals("a@b.example", account.email);
        // Field 2 is never written, so id stays null.
        assertNull(account.id);
        assertEquals(99, parcel.readInt());
    }

    @Test
    public void versionedParcelReadsBackItsFields() throws InterruptedException {
        Parcel parcel = Parcel.obtain();
        ParcelStreamImpl out = new ParcelStreamImpl(parcel);
        // Fields 1 to 4 are written in order with their values. Field 3 carries a second, null
        // byte array after the first.
        out.beginField(1);
        out.writeInt(120);
        out.beginField(2);
        out.writeString("mmHg");
        out.beginField(3);
        out.writeByteArray(new byte[] {1, 2, 3});
        out.writeByteArray(null);
        out.beginField(4);
        out.writeParcelable(Uri.parse("content://b.example/1"));
        parcel.setDataPosition(0);

        // A field that isn't there is not found past the last one. The search runs aside, so one
        // that never ends fails here instead of hanging the run.
        boolean[] found = {true};
        // The result goes through a one-element array because the lambda cannot assign a local. It
        // starts true, so a search that never returns also fails the assertion.
        Thread search = new Thread(() -> found[0] = new ParcelStreamImpl(parcel).skipToField(5));
        // A daemon thread cannot keep the JVM alive if the search hangs, and join waits at most
        // twenty seconds.
        search.setDaemon(true);
        search.start();
        search.join(20000);
        assertFalse(search.isAlive() || found[0]);
        // The search moved the data position, so it is rewound before the real reads.
        parcel.setDataPosition(0);

        ParcelStreamImpl in = new ParcelStreamImpl(parcel);
        // Fields are sought forward only, 2 then 3 then 4, passing over field 1 unread.
        assertTrue(in.skipToField(2));
        assertEquals("mmHg", in.readString());
        assertTrue(in.skipToField(3));
        assertArrayEquals(new byte[] {1, 2, 3}, in.readByteArray());
        // The null written after the array comes back as null, not as an empty array.
        assertNull(in.readByteArray());
        assertTrue(in.skipToField(4));
        assertEquals(Uri.parse("content://b.example/1"), in.readParcelable());
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        // Flags are 0. The position is reset to 0 before reading, since writing leaves it at the
        // end.
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }
}
