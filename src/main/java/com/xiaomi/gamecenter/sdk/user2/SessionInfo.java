/*
 * Carries a login session (ids, ticket, expiry, user details and four flags) across a Parcel. Its
 * only constructor reads from a Parcel, and a few fields are exposed through getters while the
 * rest only travel with the object. writeToParcel and the Parcel constructor share one fixed field
 * order. writeToParcel and each CREATOR method first call PatchDispatcher.dispatch and use its
 * result when it is marked handled.
 */
package com.xiaomi.gamecenter.sdk.user2;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public class SessionInfo implements Parcelable {
    public static Invoker patchRedirect;
    public static final Parcelable.Creator<SessionInfo> CREATOR = new Parcelable.Creator<SessionInfo>() {
        public static Invoker patchRedirect;
        @Override
        public SessionInfo createFromParcel(Parcel source) {
            // The default path runs createFromParcel, then fromParcel, then new
            // SessionInfo(source), with a separate dispatch check at each of the first two steps.
            DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{source}, this, patchRedirect, false, 342, new Class[]{Parcel.class}, Object.class);
            return dispatchResult.handled ? (SessionInfo) dispatchResult.result : fromParcel(source);
        }

        public SessionInfo fromParcel(Parcel source) {
            DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{source}, this, patchRedirect, false, 340, new Class[]{Parcel.class}, SessionInfo.class);
            return dispatchResult.handled ? (SessionInfo) dispatchResult.result : new SessionInfo(source);
        }

        @Override
        public SessionInfo[] newArray(int size) {
            DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{size}, this, patchRedirect, false, 341, new Class[]{Integer.TYPE}, Object[].class);
            return dispatchResult.handled ? (SessionInfo[]) dispatchResult.result : newTypedArray(size);
        }

        public SessionInfo[] newTypedArray(int size) {
            return new SessionInfo[size];
        }
    };
    private int loginType;
    private long expireTime;
    private String sessionId;
    private String userName;
    private String phone;
    private String avatarUrl;
    private String ticket;
    private int status;
    private int level;
    /**
     * Each flag crosses the Parcel as a single byte, in the order declared here.
     */
    private boolean isRemembered, isAdult, isGuest, isBound;
    private String extra;
    /**
     * The only constructor replaces this empty default with whatever string was written, which is
     * null if null was written.
     */
    private String openId = "";

    /**
     * Must read the same 15 values in the same order as writeToParcel writes them. A mismatch
     * shifts every later value, for example reading a long where an int was written.
     */
    public SessionInfo(Parcel in) {
        loginType = in.readInt();
        expireTime = in.readLong();
        sessionId = in.readString();
        userName = in.readString();
        phone = in.readString();
        avatarUrl = in.readString();
        ticket = in.readString();
        status = in.readInt();
        level = in.readInt();
        // Any nonzero byte reads as true, so a written 1 becomes true and a written 0 becomes
        // false.
        isRemembered = in.readByte() != 0;
        isAdult = in.readByte() != 0;
        isGuest = in.readByte() != 0;
        isBound = in.readByte() != 0;
        extra = in.readString();
        openId = in.readString();
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTicket() {
        return ticket;
    }

    public String getOpenId() {
        return openId;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // When the result is handled, nothing is written by this method and the default layout
        // below is skipped.
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{dest, flags}, this, patchRedirect, false, 339, new Class[]{Parcel.class, Integer.TYPE}, Void.TYPE);
        if (dispatchResult.handled) {
            return;
        }
        dest.writeInt(loginType);
        dest.writeLong(expireTime);
        dest.writeString(sessionId);
        dest.writeString(userName);
        dest.writeString(phone);
        dest.writeString(avatarUrl);
        dest.writeString(ticket);
        dest.writeInt(status);
        dest.writeInt(level);
        // Each flag becomes 1 or 0, matching the != 0 test in the constructor. Dropping or
        // reordering a flag here would shift extra and openId when they are read back.
        dest.writeByte(isRemembered ? (byte) 1 : (byte) 0);
        dest.writeByte(isAdult ? (byte) 1 : (byte) 0);
        dest.writeByte(isGuest ? (byte) 1 : (byte) 0);
        dest.writeByte(isBound ? (byte) 1 : (byte) 0);
        dest.writeString(extra);
        dest.writeString(openId);
    }
}
