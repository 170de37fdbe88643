/*
 * Parcelable error value whose only state is an error code, a sub-code and a message.
 * writeToParcel writes the three fields in the same order the Parcel constructor reads them, so
 * the two must change together. CREATOR rebuilds instances through createFromParcel, which calls
 * create, which calls the constructor; newArray likewise goes through createArray. Several methods
 * first offer the call to PatchDispatcher and return its result when it is marked handled.
 */
package com.xiaomi.gamecenter.sdk.error;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public class AdcError implements Parcelable {
    public static Invoker patchInvoker;
    final int errorCode;
    final int subErrorCode;
    final String message;

    /**
     * Reads an int, an int, then a string. This order must match writeToParcel, or the fields will
     * be misread.
     */
    public AdcError(Parcel parcel) {
        this.errorCode = parcel.readInt();
        this.subErrorCode = parcel.readInt();
        this.message = parcel.readString();
    }

    public int describeContents() {
        // 0 means the parcel contains no special objects such as file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        if (PatchDispatcher.dispatch(new Object[]{dest, flags}, this, patchInvoker, false, 350, new Class[]{Parcel.class, Integer.TYPE}, Void.TYPE).handled) {
            return;
        }
        dest.writeInt(this.errorCode);
        dest.writeInt(this.subErrorCode);
        dest.writeString(this.message);
    }

    /**
     * The Creator is raw, so the typed create and createArray are reached only through the
     * Object-returning createFromParcel and newArray.
     */
    public static final Creator<AdcError> CREATOR = new Creator() {
        public static Invoker patchInvoker;

        public AdcError[] createArray(int size) {
            return new AdcError[size];
        }

        public AdcError create(Parcel source) {
            DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{source}, this, patchInvoker, false, 352, new Class[]{Parcel.class}, AdcError.class);
            return dispatchResult.handled ? (AdcError) dispatchResult.result : new AdcError(source);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{source}, this, patchInvoker, false, 354, new Class[]{Parcel.class}, Object.class);
            return dispatchResult.handled ? dispatchResult.result : create(source);
        }

        @Override
        public Object[] newArray(int size) {
            DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{size}, this, patchInvoker, false, 353, new Class[]{Integer.TYPE}, Object[].class);
            return dispatchResult.handled ? (Object[]) dispatchResult.result : createArray(size);
        }
    };


    public String toString() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], this, patchInvoker, false, 351, new Class[0], String.class);
        // Example: code 1, sub-code 2 and message x give MiAdcError{errorCode=1, subErrorCode='2',
        // message='x'}. The sub-code is quoted even though it is an int.
        return dispatchResult.handled ? (String) dispatchResult.result : "MiAdcError{errorCode=" + this.errorCode + ", subErrorCode='" + this.subErrorCode + '\'' + ", message='" + this.message + '\'' + '}';
    }
}
