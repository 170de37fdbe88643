/*
 * Checks that SessionInfo, FaultInfo, RoleInfo and NoticeInfo survive a write to and read from a
 * Parcel, and how FaultInfo and NoticeInfo read their JSON. roundTrip writes a value, rewinds,
 * rebuilds it with the given creator and recycles the parcel. The tests then compare getters on
 * the copy. The NoticeInfo cases feed one config to each notice type and check which fields each
 * type keeps.
 */
package com.xiaomi.gamecenter.sdk.protocol.result;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.entry.RoleInfo;
import com.xiaomi.gamecenter.sdk.notice.fault.FaultInfo;
import com.xiaomi.gamecenter.sdk.user2.SessionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parcel round trips and JSON parsing of the IPC models. */
@RunWith(RobolectricTestRunner.class)
public class ParcelModelsTest {

    /**
     * The creator is passed separately because the Parcelable interface exposes no CREATOR. The
     * unchecked cast relies on that creator building a T.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<?> creator) {
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        p.setDataPosition(0);
        @SuppressWarnings("unchecked") T copy = (T) creator.createFromParcel(p);
        p.recycle();
        return copy;
    }

    @Test
    public void sessionFaultAndRoleRoundTrip() throws Exception {
        // Values are written in the order SessionInfo's creator reads them. The object read here
        // is then round-tripped again, so its write order must match its read order.
        Parcel p = Parcel.obtain();
        p.writeInt(1); p.writeLong(99L); p.writeString("sid"); p.writeString("u"); p.writeString(null);
        p.writeString(null); p.writeString("tk"); p.writeInt(2); p.writeInt(3);
        p.writeByte((byte) 1); p.writeByte((byte) 0); p.writeByte((byte) 1); p.writeByte((byte) 0);
        p.writeString("ex"); p.writeString("o-1");
        p.setDataPosition(0);
        SessionInfo copy = roundTrip(SessionInfo.CREATOR.createFromParcel(p), SessionInfo.CREATOR);
        assertEquals(99L, copy.getExpireTime());
        assertEquals("sid", copy.getSessionId());
        assertEquals("tk", copy.getTicket());
        assertEquals("ex", copy.getExtra());
        assertEquals("o-1", copy.getOpenId());

        FaultInfo fault = roundTrip(FaultInfo.fromJson(new JSONObject("{\"retCode\":5,\"title\":\"t\",\"content\":\"c\",\"url\":\"u\"}")), FaultInfo.CREATOR);
        assertEquals(5, fault.getRetCode());
        assertEquals("t", fault.getTitle());
        assertEquals("c", fault.getContent());
        assertEquals("u", fault.getUrl());
        // A JSON object with no retCode gives -1.
        assertEquals(-1, FaultInfo.fromJson(new JSONObject("{}")).getRetCode());

        RoleInfo role = roundTrip(new RoleInfo("{\"roleId\":\"r1\"}"), RoleInfo.CREATOR);
        assertEquals("r1", role.toJson().getString("roleId"));
    }

    /**
     * Builds the notice JSON with notice_id "n" plus the type, noticeConfigType set to the type,
     * and config inserted as raw JSON.
     */
    private static NoticeInfo notice(int type, String config) throws Exception {
        return new NoticeInfo(new JSONObject("{\"notice_id\":\"n" + type + "\",\"noticeConfigType\":" + type + ",\"config\":" + config + "}"));
    }

    @Test
    public void noticeFillsOnlyItsTypeFields() throws Exception {
        String cfg = "{\"NoticeTitle\":\"T\",\"NoticeContent\":\"C\",\"ImagePortraitURL\":\"p\",\"PortraitWidth\":7,"
                + "\"ButtonText\":\"B\",\"ButtonActionURL\":\"a\"}";
        // Type 0 keeps the title but no portrait fields.
        NoticeInfo text = roundTrip(notice(0, cfg), NoticeInfo.CREATOR);
        assertEquals("n0", text.getNoticeId());
        assertEquals("T", text.getTitle());
        assertNull(text.getPortraitUrl());

        // Type 1 keeps the portrait URL and width but no title.
        NoticeInfo image = roundTrip(notice(1, cfg), NoticeInfo.CREATOR);
        assertEquals(1, image.getConfigType());
        assertEquals("p", image.getPortraitUrl());
        assertEquals(7, image.getPortraitWidth());
        assertNull(image.getTitle());

        // Type 2 fills the popup title from NoticeTitle, plus the button text, and leaves the
        // plain title null.
        NoticeInfo popup = roundTrip(notice(2, cfg), NoticeInfo.CREATOR);
        assertEquals("T", popup.getPopupTitle());
        assertEquals("B", popup.getButtonText());
        assertNull(popup.getTitle());

        // An unknown type keeps its number but fills none of the type fields.
        NoticeInfo unknown = roundTrip(notice(5, cfg), NoticeInfo.CREATOR);
        assertEquals(5, unknown.getConfigType());
        assertNull(unknown.getTitle());
        assertNull(unknown.getPopupTitle());
        // A null JSON object gives a null notice id without throwing.
        assertNull(new NoticeInfo((JSONObject) null).getNoticeId());
    }
}
