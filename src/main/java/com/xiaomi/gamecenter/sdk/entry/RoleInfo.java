/*
 * Keeps the role data as raw JSON text and parses it only when toJson is called, so invalid text
 * fails there with JSONException rather than on construction. Parcelling writes and reads that one
 * string, so the text round-trips unchanged.
 */
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** The game's role data, kept as the role JSON text the game passes. */
public class RoleInfo implements Parcelable {
    public static final Parcelable.Creator<RoleInfo> CREATOR = new Parcelable.Creator<RoleInfo>() {
        @Override
        public RoleInfo createFromParcel(Parcel source) {
            return new RoleInfo(source.readString());
        }

        @Override
        public RoleInfo[] newArray(int size) {
            return new RoleInfo[size];
        }
    };

    private final String json;

    public RoleInfo(String json) {
        this.json = json;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with createFromParcel, which reads back exactly this one string.
        dest.writeString(json);
    }
}
