/*
 * Runs the account-area network requests end to end against a loopback stub server under
 * Robolectric. setUp nulls the GameSdk singleton, reinitialises it with app id "123456", starts
 * the stub and clears the session store and the default account cache, so every test begins with
 * no login state. Each test then seeds the login, session or account data it needs, fires a
 * request, and checks the decoded form the stub recorded (found with last) as well as the decoded
 * reply. Tests that reroute an endpoint put the stock account endpoints back in a finally block.
 * Role uploads finish on another thread, so upload waits on a latch and assertStat polls the log
 * for the stat that follows the callback.
 */
package com.xiaomi.gamecenter.sdk.reqs;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Parcel;
import android.util.Base64;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.RoleUploadCallback;
import com.xiaomi.gamecenter.sdk.entry.AppInfo2;
import com.xiaomi.gamecenter.sdk.entry.LevelInfo;
import com.xiaomi.gamecenter.sdk.entry.LoginInfo;
import com.xiaomi.gamecenter.sdk.entry.RoleInfo;
import com.xiaomi.gamecenter.sdk.entry.VipInfo;
import com.xiaomi.gamecenter.sdk.notice.fault.FaultInfo;
import com.xiaomi.gamecenter.sdk.notice.fault.FaultInfoFetcher;
import com.xiaomi.gamecenter.sdk.roleupload.RoleUploadManager;
import com.xiaomi.gamecenter.sdk.stat.ClientInfoBuilder;
import com.xiaomi.gamecenter.sdk.support.PrefsHelper;
import com.xiaomi.gamecenter.sdk.ui.account.store.SessionStore;
import com.xiaomi.gamecenter.sdk.ui.mifloat.menu.MenuInfo;
import com.xiaomi.gamecenter.sdk.user.AccountInfo;
import com.xiaomi.gamecenter.sdk.user.LevelInfoRequest;
import com.xiaomi.gamecenter.sdk.user.VipInfoRequest;
import com.xiaomi.gamecenter.sdk.user2.SessionInfo;
import com.xiaomi.gamecenter.sdk.utils.AccountType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stub.AccountEndpoints;
import stub.StubServer;

/** The account-area requests, each run from its start against the loopback stub. */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest {
    /**
     * Path of the role-upload endpoint, used both to find the recorded request and to override its
     * route.
     */
    private static final String ROLE_PATH = "/migc-sdk-account/role-info/upload";
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the private static instance field drops the SDK state an earlier test left, so
        // the init call below starts from scratch.
        Field f = GameSdk.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        GameSdk.init(app, "123456", "appkey");
        server = StubServer.start();
        // Both stores are cleared because several tests depend on no token being present;
        // roleUploadFailureCodes needs neither a session nor an account file.
        SessionStore.getInstance().setSessionInfo(null);
        AccountCache.clearCache(AccountType.DEFAULT);
    }

    /**
     * Walks every recorded request and keeps overwriting found, so the latest one with exactly
     * this path wins; it is null if none matched, and the form() call that follows would then
     * throw.
     */
    private StubServer.Request last(String path) {
        StubServer.Request found = null;
        for (StubServer.Request r : server.requests()) {
            if (r.path.equals(path)) found = r;
        }
        return found;
    }

    /**
     * Builds a SessionInfo by writing its fields into a Parcel in the order SessionInfo.CREATOR
     * reads them: sessionId is the third value, ticket the seventh, extra the fourteenth and "o-1"
     * the last, so a reordering here shifts every later field.
     */
    static SessionInfo session(String sessionId, String ticket, String extra) {
        Parcel p = Parcel.obtain();
        p.writeInt(1); p.writeLong(0); p.writeString(sessionId); p.writeString("user"); p.writeString(null);
        p.writeString(null); p.writeString(ticket); p.writeInt(0); p.writeInt(0);
        p.writeByte((byte) 0); p.writeByte((byte) 1); p.writeByte((byte) 0); p.writeByte((byte) 0);
        p.writeString(extra); p.writeString("o-1");
        // The read must start at the beginning of the parcel; without the rewind it would start
        // after the last written value.
        p.setDataPosition(0);
        return SessionInfo.CREATOR.createFromParcel(p);
    }

    @Test
    public void initRequestSendsSignedParamsAndDecodesAnswer() throws Exception {
        // The stub echoes the decoded request fields in its answer, so the assertions below check
        // what the SDK sent as well as how it decoded the reply.
        JSONObject answer = new ReqInit(app, GameSdk.getInstance().getAppInfo()).requestMenuInfo();
        assertEquals(200, answer.getInt("retCode"));
        assertEquals("123456", answer.getString("devAppId"));
        assertEquals(app.getPackageName(), answer.getString("packageName"));
        assertEquals("default", answer.getString("firstChannel"));
        // The whole parameter string travels in the single form field "p"; decodeP reverses it
        // with AppConstants.REQUEST_KEY to give the key=value string the contains checks run on.
        String params = AccountEndpoints.decodeP(last("/migc-sdk-init/accountInit").form().get("p"), AppConstants.REQUEST_KEY);
        // empty IMEI is sent as "", no security centre -> 0, no service package -> no extraSDKVersion
        assertTrue(params, params.contains("&imei=&sdkVersion=SDK_MI_SP_3.4.3&"));
        assertTrue(params, params.contains("&safeCenterVer=0&isMulti=1"));
        assertFalse(params.contains("extraSDKVersion"));

        // a reply that is not the encrypted form -> null
        server.route("POST", "account.example", "/migc-sdk-init/accountInit", r -> StubServer.Response.text(200, "<" + r.path + ">"));
        try {
            assertNull(new ReqInit(app, GameSdk.getInstance().getAppInfo()).requestMenuInfo());
        } finally {
            // Puts the normal accountInit route back even if the assertion fails, so later
            // requests in the same server get regular answers.
            AccountEndpoints.install(server);
        }
    }

    /** The stat is reported on the upload thread just after the callback. */
    private static void assertStat(String expected) throws InterruptedException {
        // Checks every 50 ms for up to 100 rounds (about 5 seconds) for a StatReporter log line
        // equal to expected, and fails the test if it never appears.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatReporter")) {
                if (item.msg.equals(expected)) return;
            }
            Thread.sleep(50);
        }
        fail("no stat " + expected);
    }

    private int upload(RoleInfo role) throws Exception {
        // Integer.MIN_VALUE marks that no callback has run; success stores 1 and failure stores
        // its code, and either one releases the latch.
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        CountDownLatch done = new CountDownLatch(1);
        RoleUploadManager.getInstance().uploadRole(GameSdk.getInstance().getAppInfo(), role, new RoleUploadCallback() {
            public void onSuccess() { result.set(1); done.countDown(); }
            public void onFailure(int code) { result.set(code); done.countDown(); }
        });
        // Waits at most 20 seconds for either callback, then returns 1 or the failure code.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void roleUploadSucceedsWithAccountToken() throws Exception {
        // The login info supplies fuid "1001" and openId "o-1", which appear in the sent payload
        // below.
        GameSdk.getInstance().getAppInfo().setLoginInfo(new LoginInfo("1001", "o-1", "sess", "tok"));
        // Writing the account file gives the upload the serviceToken "st" that it sends as token.
        AccountInfo.fromJson("{\"serviceToken\":\"st\"}", AccountType.DEFAULT);
        assertEquals(1, upload(new RoleInfo("{\"roleId\":\"r1\"}")));
        assertStat("stat code=2328 extra=null");
        // The role payload is decoded with a different key than the init request, and it is a JSON
        // object, not a key=value string.
        JSONObject sent = new JSONObject(AccountEndpoints.decodeP(last(ROLE_PATH).form().get("p"), "REPLACE_WITH_KEY"));
        assertEquals("r1", sent.getString("roleId"));
        assertEquals("1001", sent.getString("fuid"));
        assertEquals("o-1", sent.getString("openId"));
        assertEquals("123456", sent.getString("appId"));
        assertEquals("st", sent.getString("token"));
        assertEquals("mioauthjar", sent.getString("source"));
    }

    @Test
    public void roleUploadPrefersSessionTicketAndUsesCachedAccount() throws Exception {
        GameSdk.getInstance().getAppInfo().setLoginInfo(new LoginInfo("1001", "o-1", "sess", "tok"));
        AccountInfo.fromJson("{\"serviceToken\":\"st\"}", AccountType.DEFAULT);
        // With a session ticket and a cached account both present, the ticket replaces the
        // serviceToken "st", and the cached uid 2002 and openId 88 replace the login info's fuid
        // and openId.
        SessionStore.getInstance().setSessionInfo(session("sid", "ticket-1", null));
        AccountCache.saveAccount("{\"uid\":\"2002\"}", 88, AccountType.DEFAULT);
        assertEquals(1, upload(new RoleInfo("{\"roleId\":\"r2\"}")));
        JSONObject sent = new JSONObject(AccountEndpoints.decodeP(last(ROLE_PATH).form().get("p"), "REPLACE_WITH_KEY"));
        assertEquals("ticket-1", sent.getString("token"));
        assertEquals("2002", sent.getString("fuid"));
        assertEquals("88", sent.getString("openId"));
    }

    @Test
    public void roleUploadFailureCodes() throws Exception {
        GameSdk.getInstance().getAppInfo().setLoginInfo(new LoginInfo("1001", "o-1", "sess", "tok"));
        // no session and no account file: the token is left out, the server refuses -> -122
        assertEquals(-122, upload(new RoleInfo("{\"roleId\":\"r1\"}")));
        // The failure stat carries the HTTP status 401 as its extra.
        assertStat("stat code=2329 extra=401");
        assertFalse(new JSONObject(AccountEndpoints.decodeP(last(ROLE_PATH).form().get("p"), "REPLACE_WITH_KEY")).has("token"));
        // a reply without code -> -124
        server.route("POST", "account.example", ROLE_PATH, r -> StubServer.Response.ok("{\"path\":\"" + r.path + "\"}"));
        try {
            assertEquals(-124, upload(new RoleInfo("{\"roleId\":\"r1\"}")));
            assertStat("stat code=2340 extra=null");
        } finally {
            AccountEndpoints.install(server);
        }
    }

    @Test
    public void vipAndLevelInfo() throws Exception {
        // Registers fuid 1001 with token "st" on the stub; the stub answers with a kind field and
        // echoes the fuid.
        AccountEndpoints.registerUser("1001", "st");
        VipInfo vip = VipInfoRequest.fetchVipInfo(app, 1001, "st");
        assertEquals("vip", vip.getData().getString("kind"));
        assertEquals("1001", vip.getData().getString("fuid"));
        LevelInfo level = LevelInfoRequest.fetchLevelInfo(app, 1001, "st");
        assertEquals("level", level.getData().getString("kind"));
        // code other than 200 -> null
        assertNull(VipInfoRequest.fetchVipInfo(app, 1001, "other"));
        assertNull(LevelInfoRequest.fetchLevelInfo(app, 1001, "other"));
    }

    @Test
    public void floatMenuIsCachedOnlyOnSuccess() throws Exception {
        // The stub names the first menu entry after the app id; on success the raw reply is stored
        // Base64-encoded in prefs under "menu_" plus the app id.
        MenuInfo menu = new MiFloatMenuConfig(app, new AppInfo2("123456", "k")).fetchMenu();
        assertEquals("menu_123456", menu.getJson().getJSONArray("menuList").getJSONObject(0).getString("name"));
        String cached = new String(Base64.decode(PrefsHelper.getString(app, "menu_123456"), Base64.DEFAULT));
        assertEquals(200, new JSONObject(cached).getInt("errCode"));
        // errCode 400: the menu is returned but not cached
        MenuInfo bad = new MiFloatMenuConfig(app, new AppInfo2("abc", "k")).fetchMenu();
        assertEquals(400, bad.getJson().getInt("errCode"));
        // PrefsHelper gives "" here because nothing was stored for app id "abc".
        assertEquals("", PrefsHelper.getString(app, "menu_abc"));
        // Without an AppInfo there is nothing to request with, and fetchMenu returns null.
        assertNull(new MiFloatMenuConfig(app, null).fetchMenu());
    }

    @Test
    public void faultNotice() {
        // The stub builds the title from the app id and echoes the SDK version and type it
        // received as the content.
        FaultInfo info = new FaultInfoFetcher(app, new AppInfo2("123456", "k")).fetch();
        assertEquals(200, info.getRetCode());
        assertEquals("Notice for 123456", info.getTitle());
        assertEquals("sdkVersion=SDK_MI_SP_3.4.3 sdkType=2", info.getContent());
        // HTTP 400 leaves an empty body -> null
        assertNull(new FaultInfoFetcher(app, new AppInfo2("", "k")).fetch());
        // A null AppInfo also gives null.
        assertNull(new FaultInfoFetcher(app, null).fetch());
    }

    @Test
    public void clientInfoJson() throws Exception {
        // The login info supplies fuid 1001, and the session supplies sessionId "sid-9", which the
        // stat block uses both as sessionId and as unionId, with "ex" as extra.
        GameSdk.getInstance().getAppInfo().setLoginInfo(new LoginInfo("1001", "o-1", "sess", "tok"));
        SessionStore.getInstance().setSessionInfo(session("sid-9", "t", "ex"));
        JSONObject json = new JSONObject(ClientInfoBuilder.buildInfoJson(app));
        assertEquals(123456L, json.getLong("devAppId"));
        assertEquals(1001L, json.getLong("fuid"));
        assertEquals(2, json.getInt("sdkType"));
        assertEquals("default", json.getString("channel"));
        assertFalse(json.has("oaid")); // empty oaid is left out
        JSONObject stat = json.getJSONObject("statInfo");
        assertEquals("sid-9", stat.getString("sessionId"));
        assertEquals("sid-9", stat.getString("unionId"));
        assertEquals("ex", stat.getString("extra"));
        assertEquals("1001", stat.getString("fuid"));
        assertFalse(stat.getString("ua").isEmpty());
        assertEquals("OTHER", stat.getString("os")); // no MIUI properties on the test device
    }
}
