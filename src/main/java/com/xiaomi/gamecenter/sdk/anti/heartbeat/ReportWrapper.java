/*
 * Parcelable envelope that sends a report type code together with its ReportRecord across a
 * Parcel. writeToParcel writes the type and then the nested record. The Parcel constructor reads
 * them back in that order, using ReportRecord's class loader to find its CREATOR. Both directions
 * first go through PatchDispatcher, which may replace the local body.
 */
package com.xiaomi.gamecenter.sdk.anti.heartbeat;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public class ReportWrapper implements Parcelable {

    public static Invoker patchInvoker;

    /**
     * TYPE_OFFLINE is 0, which is also the type a wrapper made by the no-argument constructor
     * holds.
     */
    public final static int TYPE_ONLINE = 1;
    public final static int TYPE_TICK = 2;
    public final static int TYPE_OFFLINE = 0;

    private int type;
    /**
     * Set only by the constructors; there are no setters, so a wrapper's contents do not change
     * after it is built.
     */
    private ReportRecord record;

    public ReportWrapper() {

    }

    public ReportWrapper(int type, ReportRecord record) {
        this.type = type;
        this.record = record;
    }

    public ReportWrapper(Parcel in) {
        this.type = in.readInt();
        // The class loader lets the Parcel locate ReportRecord.CREATOR for the nested record.
        this.record = in.readParcelable(ReportRecord.class.getClassLoader());
    }

    public int getType() {
        return type;
    }

    public ReportRecord getRecord() {
        return record;
    }

    public static final Parcelable.Creator<ReportWrapper> CREATOR
            = new Parcelable.Creator<ReportWrapper>() {
        public static Invoker patchInvoker;

        public ReportWrapper createFromParcel(Parcel in) {
            DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{in}, this, patchInvoker, false, 483,
                    new Class[]{Parcel.class}, ReportWrapper.class);
            if (dispatchResult.handled) {
                return (ReportWrapper) dispatchResult.result;
            }
            return new ReportWrapper(in);
        }

        public ReportWrapper[] newArray(int size) {
            return new ReportWrapper[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (PatchDispatcher.dispatch(new Object[]{dest, flags}, this, patchInvoker, false, 482,
                new Class[]{Parcel.class, int.class}, void.class).handled) {
            return;
        }

        dest.writeInt(type);
        // The flags are passed through so the nested record is written under the same conditions
        // as the wrapper.
        dest.writeParcelable(record, flags);

    }
}
