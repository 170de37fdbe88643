/*
 * Parcelable result of one time report for a package: return and limit codes, total, left and used
 * milliseconds, timestamps, a reported flag and fuid. TimeReportUploader fills one from a server
 * response, and ReportWrapper carries it across a Parcel. The Parcel constructor and writeToParcel
 * must keep the same field order. CREATOR rebuilds instances through that constructor unless
 * PatchDispatcher handles the call.
 */
package com.xiaomi.gamecenter.sdk.anti.heartbeat;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public class ReportRecord implements Parcelable {

    public static Invoker patchInvoker;

    private int retCode;
    private long leftMillis;
    private String packageName;
    /**
     * TimeReportUploader derives this as totalMillis minus leftMillis rather than reading it from
     * the server.
     */
    private long usedMillis;
    private long serverTimeStamp;
    /**
     * Filled from System.nanoTime() divided by one million, a monotonic reading, so it compares
     * only with other readings from the same clock and not with wall time.
     */
    private long reportTimeMs;
    private boolean reported;
    private long totalMillis;
    private int limitType;
    private long fuid;

    public ReportRecord() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: an int, a string, five longs, a byte, an
     * int and a long. Reordering either side shifts every later field.
     */
    public ReportRecord(Parcel in) {
        this.retCode = in.readInt();
        this.packageName = in.readString();
        this.leftMillis = in.readLong();
        this.usedMillis = in.readLong();
        this.totalMillis = in.readLong();
        this.serverTimeStamp = in.readLong();
        this.reportTimeMs = in.readLong();
        // Any non-zero byte reads as true, matching the 1/0 written below.
        this.reported = in.readByte() != 0;
        this.limitType = in.readInt();
        this.fuid = in.readLong();
    }

    /**
     * Only the package is set, so the numeric fields start at 0 and reported starts false.
     */
    public ReportRecord(String packageName) {
        this.packageName = packageName;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setLeftMillis(long leftMillis) {
        this.leftMillis = leftMillis;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // If the dispatcher handles the call, nothing is written here, and the reading side must
        // match whatever it wrote.
        if (PatchDispatcher.dispatch(new Object[]{dest, flags}, this, patchInvoker, false, 486,
                new Class[]{Parcel.class, int.class}, void.class).handled) {
            return;
        }

        dest.writeInt(retCode);
        dest.writeString(packageName);
        dest.writeLong(leftMillis);
        dest.writeLong(usedMillis);
        dest.writeLong(totalMillis);
        dest.writeLong(serverTimeStamp);
        dest.writeLong(reportTimeMs);
        // A Parcel has no boolean write here, so the flag travels as byte 1 or 0.
        dest.writeByte((byte) (reported ? 1 : 0));
        dest.writeInt(limitType);
        dest.writeLong(fuid);
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public long getLeftMillis() {
        return leftMillis;
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }

    public void setUsedMillis(long usedMillis) {
        this.usedMillis = usedMillis;
    }

    public long getUsedMillis() {
        return usedMillis;
    }

    public void setServerTimeStamp(long serverTimeStamp) {
        this.serverTimeStamp = serverTimeStamp;
    }

    public long getServerTimeStamp() {
        return serverTimeStamp;
    }

    public void setReportTimeMs(long reportTimeMs) {
        this.reportTimeMs = reportTimeMs;
    }

    public long getReportTimeMs() {
        return reportTimeMs;
    }

    public void setTotalMillis(long totalMillis) {
        this.totalMillis = totalMillis;
    }

    public void setFuid(long fuid) {
        this.fuid = fuid;
    }

    public int getLimitType() {
        return limitType;
    }

    public long getTotalMillis() {
        return totalMillis;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getFuid() {
        return fuid;
    }


    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel,
     * including when ReportWrapper reads its nested record.
     */
    public static final Parcelable.Creator<ReportRecord> CREATOR
            = new Parcelable.Creator<ReportRecord>() {
        public static Invoker patchInvoker;

        public ReportRecord createFromParcel(Parcel in) {
            DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{in}, this, patchInvoker, false, 487,
                    new Class[]{Parcel.class}, ReportRecord.class);
            if (dispatchResult.handled) {
                return (ReportRecord) dispatchResult.result;
            }
            return new ReportRecord(in);
        }

        // The array starts with every slot null.
        public ReportRecord[] newArray(int size) {
            return new ReportRecord[size];
        }
    };

}
