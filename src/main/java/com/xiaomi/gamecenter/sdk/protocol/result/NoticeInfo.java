/*
 * Holds one notice read from server JSON. Its configType picks which of three field groups is
 * filled: 0 is text (title, content), 1 is image (URLs and sizes for each orientation) and 2 is
 * popup (title, content, button). writeToParcel and the Parcel constructor copy every field in one
 * fixed order so the object can cross a Parcel, and CREATOR rebuilds it on the other side. Each
 * Parcelable entry point first calls PatchDispatcher.dispatch and, when the returned result is
 * marked handled, uses that result instead of running its own code.
 */
package com.xiaomi.gamecenter.sdk.protocol.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import org.json.JSONObject;

//封装公告相关信息
//configType==0：文字公告
//configType==1：图片公告
//configType==2：弹窗公告
public class NoticeInfo implements Parcelable {
    /**
     * Passed to the dispatch call in writeToParcel; the creator below has its own separate field
     * of the same name for its calls.
     */
    public static Invoker patchRedirect;
    public static final Parcelable.Creator<NoticeInfo> CREATOR = new Parcelable.Creator<NoticeInfo>() {
        public static Invoker patchRedirect;
        @Override
        public NoticeInfo createFromParcel(Parcel source) {
            // Unless the result is handled, this delegates to fromParcel, which makes its own
            // dispatch check before calling the Parcel constructor, so the default path passes two
            // checks.
            DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{source}, this, patchRedirect, false, 1044, new Class[]{Parcel.class}, Object.class);
            return dispatchResult.handled ? (NoticeInfo) dispatchResult.result : fromParcel(source);
        }
        public NoticeInfo fromParcel(Parcel source) {
            DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{source}, this, patchRedirect, false, 1042, new Class[]{Parcel.class}, NoticeInfo.class);
            return dispatchResult.handled ? (NoticeInfo) dispatchResult.result : new NoticeInfo(source);
        }
        @Override
        public NoticeInfo[] newArray(int size) {
            // Falls back to newTypedArray, which returns an array of size null slots for the
            // caller to fill.
            DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{size}, this, patchRedirect, false, 1043, new Class[]{Integer.TYPE}, Object[].class);
            return dispatchResult.handled ? (NoticeInfo[]) dispatchResult.result : newTypedArray(size);
        }
        public NoticeInfo[] newTypedArray(int size) {
            return new NoticeInfo[size];
        }
    };
    private String noticeId;//公告的id
    private int configType; // 用来表示配置具体类型   0文字公告 1图片公告 2弹窗公告
    private String title; //公告标题，文字公告使用
    private String content;//公告内容，文字公告使用
    //图片公告时使用
    private String portraitUrl;//竖屏图片地址
    private String landscapeUrl; //横屏图片地址
    private String actionUrl;//点击跳转地址
    private String backupActionUrl;// 点击跳转备用地址
    private int portraitWidth;//竖屏图片的宽
    private int portraitHeight;//竖屏图片的高
    private int landscapeWidth;//横屏图片的宽
    private int landscapeHeight;//横屏图片的高
    //公告弹窗参数，弹窗公告使用，图片和文字公告，此项为空
    private String popupTitle;// 公告标题
    private String popupContent; // 公告内容
    private String buttonText; // 按钮文案
    private String buttonActionUrl; // 按钮跳转地址
    private String popupBackupActionUrl;// 点击跳转备用地址

    /**
     * Reads the 17 values in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field in one method but not the other shifts every later value, for example
     * reading an int where a string was written. A string that was written as null comes back as
     * null.
     */
    public NoticeInfo(Parcel in) {
        noticeId = in.readString();
        configType = in.readInt();
        title = in.readString();
        content = in.readString();
        portraitUrl = in.readString();
        landscapeUrl = in.readString();
        actionUrl = in.readString();
        backupActionUrl = in.readString();
        portraitWidth = in.readInt();
        portraitHeight = in.readInt();
        landscapeWidth = in.readInt();
        landscapeHeight = in.readInt();
        popupTitle = in.readString();
        popupContent = in.readString();
        buttonText = in.readString();
        buttonActionUrl = in.readString();
        popupBackupActionUrl = in.readString();
    }

    /**
     * With a null object every field keeps its default (strings null, ints 0), so configType reads
     * 0. With no "config" object only noticeId and configType are set. For missing keys, optString
     * and optInt give "" and 0, so a filled group holds empty strings rather than nulls.
     */
    public NoticeInfo(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        noticeId = jsonObject.optString("notice_id");
        configType = jsonObject.optInt("noticeConfigType");
        JSONObject configObj = jsonObject.optJSONObject("config");
        if (configObj == null) {
            return;
        }
        try {
            // Only the group named by configType is filled, and the other groups stay null or 0.
            // Any other value, such as 3, leaves all groups unset. Example: configType 1 with
            // "PortraitWidth" missing gives portraitWidth 0, while landscapeUrl is still read from
            // its own key.
            if (configType == 0) {
                title = configObj.optString("NoticeTitle");
                content = configObj.optString("NoticeContent");
            } else if (configType == 1) {
                portraitUrl = configObj.optString("ImagePortraitURL");
                landscapeUrl = configObj.optString("ImageLandscapeURL");
                actionUrl = configObj.optString("ImageActionURL");
                backupActionUrl = configObj.optString("BackupActionURL");
                portraitWidth = configObj.optInt("PortraitWidth");
                portraitHeight = configObj.optInt("PortraitHeight");
                landscapeWidth = configObj.optInt("LandscapeWidth");
                landscapeHeight = configObj.optInt("LandscapeHeight");
            } else if (configType == 2) {
                // Reads the same NoticeTitle and NoticeContent keys as type 0 but stores them in
                // the popup fields, so getTitle and getContent return null for a popup notice.
                popupTitle = configObj.optString("NoticeTitle");
                popupContent = configObj.optString("NoticeContent");
                buttonText = configObj.optString("ButtonText");
                buttonActionUrl = configObj.optString("ButtonActionURL");
                popupBackupActionUrl = configObj.optString("BackupActionURL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getNoticeId() {
        return noticeId;
    }

    public int getConfigType() {
        return configType;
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

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public String getLandscapeUrl() {
        return landscapeUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public int getPortraitWidth() {
        return portraitWidth;
    }

    public int getPortraitHeight() {
        return portraitHeight;
    }

    public int getLandscapeWidth() {
        return landscapeWidth;
    }

    public int getLandscapeHeight() {
        return landscapeHeight;
    }

    public String getPopupTitle() {
        return popupTitle;
    }

    public String getPopupContent() {
        return popupContent;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getButtonActionUrl() {
        return buttonActionUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // When the result is handled, the method returns before writing anything, so none of the
        // default layout below is written.
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{dest, flags}, this, patchRedirect, false, 1041, new Class[]{Parcel.class, Integer.TYPE}, Void.TYPE);
        if (dispatchResult.handled) {
            return;
        }
        // Must match the Parcel constructor one for one. Every string and int is written whatever
        // configType is, so all 17 values are always present, including those of unused groups.
        dest.writeString(noticeId);
        dest.writeInt(configType);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(portraitUrl);
        dest.writeString(landscapeUrl);
        dest.writeString(actionUrl);
        dest.writeString(backupActionUrl);
        dest.writeInt(portraitWidth);
        dest.writeInt(portraitHeight);
        dest.writeInt(landscapeWidth);
        dest.writeInt(landscapeHeight);
        dest.writeString(popupTitle);
        dest.writeString(popupContent);
        dest.writeString(buttonText);
        dest.writeString(buttonActionUrl);
        dest.writeString(popupBackupActionUrl);
    }
}
