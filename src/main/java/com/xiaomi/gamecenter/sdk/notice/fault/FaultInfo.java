/*
 * Carries one fault notice (a return code, a title, content and a link) built from a JSON object
 * or read from a Parcel, and written back to a Parcel. The Parcel constructor and writeToParcel
 * must keep the same field order: one int, then three strings. Most methods first hand their
 * arguments to PatchDispatcher.dispatch with the matching static invoker. They run their own body
 * only when the returned DispatchResult is not handled.
 */
package com.xiaomi.gamecenter.sdk.notice.fault;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import org.json.JSONObject;

/**
 * 故障信息
 */
public class FaultInfo implements Parcelable {
    /**
     * Static hook shared by all instances and passed to each dispatch call in this class except
     * those inside CREATOR, which reads its own invoker field.
     */
    public static Invoker invoker;
    public static final Creator<FaultInfo> CREATOR = new Creator() {

        public static Invoker invoker;

        // Falls back to the Parcel constructor when the dispatch is not handled; createFromParcel
        // reaches this only after its own dispatch check, so a read can be taken over at either
        // level.
        public FaultInfo createFaultInfo(Parcel in) {
            DispatchResult result = PatchDispatcher.dispatch(new Object[]{in}, this, invoker, false, 1037, new Class[]{Parcel.class}, FaultInfo.class);
            if (result.handled) {
                return (FaultInfo) result.result;
            }
            return new FaultInfo(in);
        }

        public FaultInfo[] createArray(int size) {
            return new FaultInfo[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            DispatchResult result = PatchDispatcher.dispatch(new Object[]{in}, this, invoker, false, 1039, new Class[]{Parcel.class}, Object.class);
            if (result.handled) {
                return result.result;
            }
            return createFaultInfo(in);
        }

        @Override
        public Object[] newArray(int size) {
            DispatchResult result = PatchDispatcher.dispatch(new Object[]{size}, this, invoker, false, 1038, new Class[]{int.class}, Object[].class);
            if (result.handled) {
                return (Object[]) result.result;
            }
            return createArray(size);
        }

    };
    private int retCode;
    private String title;
    private String content;
    private String url;

    public FaultInfo(Parcel in) {
        retCode = in.readInt();
        title = in.readString();
        content = in.readString();
        url = in.readString();
    }

    /**
     * A null object leaves the defaults: retCode 0 and all strings null. Otherwise a missing
     * retCode becomes -1 and a missing string key becomes empty, so {"title":"A"} gives retCode
     * -1, title A, and empty content and url.
     */
    public FaultInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        retCode = json.optInt("retCode", -1);
        title = json.optString("title");
        content = json.optString("content");
        url = json.optString("url");
    }


    /**
     * Unlike the constructor, which yields an all-default object for null, a null argument here
     * yields null.
     */
    public static FaultInfo fromJson(JSONObject json) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{json}, null, invoker, true, 1035, new Class[]{JSONObject.class}, FaultInfo.class);
        if (result.handled) {
            return (FaultInfo) result.result;
        }
        if (json == null) {
            return null;
        }
        return new FaultInfo(json);
    }

    public int getRetCode() {
        return retCode;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        DispatchResult result = PatchDispatcher.dispatch(new Object[0], this, invoker, false, 1036, new Class[0], String.class);
        if (result.handled) {
            return (String) result.result;
        }
        return "FaultInfo{" +
                "retCode=" + retCode +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (PatchDispatcher.dispatch(new Object[]{parcel, flags}, this, invoker, false, 1034, new Class[]{Parcel.class, int.class}, Void.TYPE).handled) {
            return;
        }
        // The order must match the reads in the Parcel constructor.
        parcel.writeInt(retCode);
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(url);
    }
}
