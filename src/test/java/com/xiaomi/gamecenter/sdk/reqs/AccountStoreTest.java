/*
 * Checks the two encrypted account files on disk and the environment-dependent URLs. AccountCache
 * writes the device id, the account JSON and the openId to a "type_" file, each value followed by
 * AppConstants.separator; AccountInfo writes the raw JSON to a "milink_" file. readPlain and
 * writePlain use the same CipherUtils calls and AppConstants.cipherKey, so the tests can inspect
 * and forge file contents directly. setUp reinitialises the SDK singleton and clears the default
 * cache, so the cache file is absent when each test starts.
 */
package com.xiaomi.gamecenter.sdk.reqs;

import static org.junit.Assert.*;

import android.app.Application;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.support.DeviceUtils;
import com.xiaomi.gamecenter.sdk.user.AccountInfo;
import com.xiaomi.gamecenter.sdk.utils.AccountType;
import com.xiaomi.gamecenter.sdk.utils.CipherUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The encrypted local account files: AccountCache and AccountInfo. */
@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    private static final String JSON = "{\"uid\":\"1001\",\"session\":\"s1\",\"token\":\"t1\"}";
    private static final String SEP = AppConstants.separator;
    private Application app;
    private File cacheFile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field f = GameSdk.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        GameSdk.init(app, "123456", "appkey");
        AccountCache.clearCache(AccountType.DEFAULT);
        // The name must match the file AccountCache itself writes: filePrefix, "type_" and the
        // ordinal of the account type.
        cacheFile = new File(app.getFilesDir(), AppConstants.filePrefix + "type_" + AccountType.DEFAULT.ordinal());
    }

    private String readPlain(File file) throws Exception {
        return new String(CipherUtils.decrypt(Files.readAllBytes(file.toPath()), AppConstants.cipherKey.getBytes()));
    }

    private void writePlain(File file, String plain) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(CipherUtils.encrypt(plain.getBytes(), AppConstants.cipherKey.getBytes()));
        }
    }

    @Test
    public void accountCacheSavesAndReloadsDeviceBoundFile() throws Exception {
        AccountCache saved = AccountCache.saveAccount(JSON, 77, AccountType.DEFAULT);
        assertEquals("1001", saved.getUid());
        assertEquals("t1", saved.getToken());
        assertEquals("s1", saved.getSession());
        String deviceId = DeviceUtils.getDeviceId(app);
        String plain = readPlain(cacheFile);
        // The stored plain text is the device id, the JSON and "77", each followed by the
        // separator, so the text ends with a separator.
        assertEquals(deviceId + SEP + JSON + SEP + 77 + SEP, plain);

        // drop memory and file, then put the file back: the account comes back from disk
        AccountCache.clearCache(AccountType.DEFAULT);
        // clearCache removes the file on disk as well as the in-memory copy.
        assertFalse(cacheFile.exists());
        assertNull(AccountCache.loadCacheByUid("1001"));
        writePlain(cacheFile, plain);
        // Nothing is held in memory now, so this lookup reads the restored file, matches uid
        // "1001" and parses the openId back to the Long 77.
        AccountCache loaded = AccountCache.loadCacheByUid("1001");
        assertEquals("1001", loaded.getUid());
        assertEquals(Long.valueOf(77), loaded.getOpenId());
        assertEquals("s1", loaded.getSession());
        // An empty uid is never found, and saving empty JSON creates no cache entry.
        assertNull(AccountCache.loadCacheByUid(""));
        assertNull(AccountCache.saveAccount("", 1, AccountType.DEFAULT));
    }

    @Test
    public void accountCacheIgnoresOtherDeviceAndDeletesShortFile() throws Exception {
        // A file written for another device id is not loaded but is left on disk.
        writePlain(cacheFile, "other-device" + SEP + JSON + SEP + 77 + SEP);
        assertNull(AccountCache.loadCache(AccountType.DEFAULT));
        assertTrue(cacheFile.exists());

        // The device id and JSON without the openId field make too short a record, and loading
        // deletes such a file.
        writePlain(cacheFile, DeviceUtils.getDeviceId(app) + SEP + JSON);
        assertNull(AccountCache.loadCache(AccountType.DEFAULT));
        assertFalse(cacheFile.exists());
    }

    @Test
    public void environmentUrlsFollowLogConfig() {
        try {
            // "staging" switches to the http staging hosts and "debug" to the https ones; the
            // finally block clears the property so later tests use the default.
            System.setProperty("gamesdk.env", "staging");
            assertEquals("http://account-staging.example/migc-sdk-init/accountInit", AccountUrls.accountInitUrl());
            assertTrue(AppConstants.realNameLandUrl().startsWith("http://web-staging.example/"));
            System.setProperty("gamesdk.env", "debug");
            assertEquals("https://account.example/migc-sdk-account/role-info/upload", AccountUrls.roleInfoUploadUrl());
        } finally {
            System.clearProperty("gamesdk.env");
        }
        // riskSafeUrl is checked with the property unset.
        assertTrue(AccountUrls.riskSafeUrl().startsWith("https://static-assets.example/"));
    }

    @Test
    public void accountInfoKeepsJsonInItsFile() throws Exception {
        // uuid 3150000000 is above Integer.MAX_VALUE (2147483647), so it survives only if it is
        // parsed and written as a long.
        String json = "{\"retCode\":0,\"uuid\":3150000000,\"serviceToken\":\"st\",\"nickname\":\"n\",\"headimgurl\":\"h\"}";
        AccountInfo info = AccountInfo.fromJson(json, AccountType.DEFAULT);
        assertEquals(3150000000L, info.getUuid()); // beyond the int range
        File file = new File(app.getFilesDir(), AppConstants.filePrefix + "milink_" + AccountType.DEFAULT.ordinal());
        // The file holds exactly the JSON it was given, with no device id or separators.
        assertEquals(json, readPlain(file));

        // loadByToken reads the file back and keeps it only if its serviceToken equals "st".
        AccountInfo loaded = AccountInfo.loadByToken("st");
        assertEquals("st", loaded.getServiceToken());
        assertEquals("n", loaded.getNickname());
        JSONObject out = new JSONObject(loaded.toJson());
        assertEquals(3150000000L, out.getLong("uuid"));
        assertEquals("h", out.getString("headimgurl"));
        // toJson also writes a hasInnerNickname flag, which is true for this account.
        assertTrue(out.getBoolean("hasInnerNickname"));

        assertNull(AccountInfo.loadByToken(""));
        assertNull(AccountInfo.fromJson("", AccountType.DEFAULT));
        // a shorter json written over a longer one still reads back (trailing bytes are ignored)
        AccountInfo.fromJson("{\"serviceToken\":\"x\"}", AccountType.DEFAULT);
        assertEquals("x", AccountInfo.load(AccountType.DEFAULT).getServiceToken());
        // With the file gone, load has nothing to read and returns null.
        file.delete();
        assertNull(AccountInfo.load(AccountType.DEFAULT));
    }
}
