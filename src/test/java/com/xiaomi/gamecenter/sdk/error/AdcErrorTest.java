/*
 * Builds an AdcError from a hand-written parcel holding int 3, int 4 and string "m". It writes
 * that error to a second parcel, reads it back and compares the copy's toString. It also checks
 * that CREATOR.newArray returns the requested length.
 */
package com.xiaomi.gamecenter.sdk.error;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdcErrorTest {

    @Test
    public void parcelRoundTripKeepsAllFields() {
        Parcel in = Parcel.obtain();
        in.writeInt(3);
        in.writeInt(4);
        in.writeString("m");
        // Writing leaves the position at the end, so rewinding to 0 lets the creator read from the
        // first int.
        in.setDataPosition(0);
        AdcError error = (AdcError) AdcError.CREATOR.createFromParcel(in);

        Parcel out = Parcel.obtain();
        error.writeToParcel(out, 0);
        out.setDataPosition(0);
        AdcError copy = (AdcError) AdcError.CREATOR.createFromParcel(out);

        assertEquals("MiAdcError{errorCode=3, subErrorCode='4', message='m'}", copy.toString());
        assertEquals(2, AdcError.CREATOR.newArray(2).length);
    }
}
