/*
 * Payment-result data built from a JSON object or a Parcel, written back to a Parcel, and read
 * through getters. The Parcel constructor and writeToParcel use the same field order, so a PayInfo
 * survives a round trip. CREATOR supplies instances and arrays to the Parcel framework, and its
 * methods also consult PatchDispatcher first.
 */
package com.xiaomi.gamecenter.sdk.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import org.json.JSONObject;

public class PayInfo implements Parcelable {
    /**
     * createFromParcel goes through fromParcel to the Parcel constructor, and newArray goes
     * through createArray. Each step can be taken over by a handled dispatch.
     */
    public static final Creator<PayInfo> CREATOR = new Creator() {
        public static Invoker hookDispatcher;

        public PayInfo fromParcel(Parcel parcel) {
            DispatchResult result = PatchDispatcher.dispatch(new Object[]{parcel}, this, hookDispatcher, false, 2057, new Class[]{Parcel.class}, PayInfo.class);
            return result.handled ? (PayInfo) result.result : new PayInfo(parcel);
        }

        public PayInfo[] createArray(int size) {
            // Returns an array of nulls of the requested size, as the framework expects.
            return new PayInfo[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            DispatchResult result = PatchDispatcher.dispatch(new Object[]{parcel}, this, hookDispatcher, false, 2059, new Class[]{Parcel.class}, Object.class);
            return result.handled ? result.result : fromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            DispatchResult result = PatchDispatcher.dispatch(new Object[]{size}, this, hookDispatcher, false, 2058, new Class[]{Integer.TYPE}, Object[].class);
            return result.handled ? (Object[]) result.result : createArray(size);
        }
    };
    public static Invoker hookDispatcher;
    protected int confId;
    protected int errorCode;
    protected String extention;
    protected boolean isAdult;
    protected String bgUrl;
    protected String pid;
    /**
     * With the no-arg constructor, or a null JSON object, these stay empty strings while the int
     * fields stay 0.
     */
    protected String pi = "";
    protected String openSession = "";

    public PayInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads errorCode, isAdult, pid, bgUrl, extention, confId, pi and openSession in exactly the
     * order writeToParcel writes them. Changing either side alone shifts every later field.
     */
    public PayInfo(Parcel parcel) {
        boolean adult = false;
        this.errorCode = parcel.readInt();
        // Any nonzero byte counts as true. writeToParcel writes 1 or 0.
        if (parcel.readByte() != (byte) 0) {
            adult = true;
        }
        this.isAdult = adult;
        this.pid = parcel.readString();
        this.bgUrl = parcel.readString();
        this.extention = parcel.readString();
        this.confId = parcel.readInt();
        this.pi = parcel.readString();
        this.openSession = parcel.readString();
    }

    public PayInfo(JSONObject jsonObject) {
        if (jsonObject != null) {
            // Absent keys give -1 here and for confId, unlike the 0 left by the other
            // constructors.
            this.errorCode = jsonObject.optInt("errorCode", -1);
            if (jsonObject.has("isAdult")) {
                // When the key is missing, isAdult keeps its default of false.
                this.isAdult = jsonObject.optBoolean("isAdult", false);
            }
            // An absent key gives "" rather than null, as with the other optString calls.
            this.pid = jsonObject.optString("pid");
            this.bgUrl = jsonObject.optString("bgUrl");
            this.extention = jsonObject.optString("extention");
            this.confId = jsonObject.optInt("confId", -1);
            this.pi = jsonObject.optString("pi", "");
            this.openSession = jsonObject.optString("openSession");
        }
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public boolean isAdult() {
        return this.isAdult;
    }

    public int getConfId() {
        return this.confId;
    }

    public String getBgUrl() {
        return this.bgUrl;
    }

    public String getPi() {
        return this.pi;
    }

    public String getOpenSession() {
        return this.openSession;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (!PatchDispatcher.dispatch(new Object[]{parcel, flags}, this, hookDispatcher, false, 2056, new Class[]{Parcel.class, Integer.TYPE}, Void.TYPE).handled) {
            parcel.writeInt(this.errorCode);
            parcel.writeByte((byte) (this.isAdult ? 1 : 0));
            parcel.writeString(this.pid);
            parcel.writeString(this.bgUrl);
            parcel.writeString(this.extention);
            parcel.writeInt(this.confId);
            parcel.writeString(this.pi);
            parcel.writeString(this.openSession);
        }
    }
}
