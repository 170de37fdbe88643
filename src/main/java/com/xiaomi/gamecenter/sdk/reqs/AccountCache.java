/*
 * Keeps the signed-in account's token, session, uid and open id in memory and in one encrypted
 * file per account type. saveAccount parses the account JSON, makes the result the single
 * in-memory entry and writes the file. loadCache serves that entry when its type matches;
 * otherwise it reloads from the type's file, which readCacheFile decrypts and, when the stored
 * device id matches, feeds back through saveAccount. Each method first hands its call to
 * PatchDispatcher with its own id, and returns the dispatcher's result instead when that result is
 * marked handled.
 */
package com.xiaomi.gamecenter.sdk.reqs;

import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.utils.AccountManager;
import com.xiaomi.gamecenter.sdk.utils.AccountType;
import com.xiaomi.gamecenter.sdk.utils.CipherUtils;
import com.xiaomi.gamecenter.sdk.utils.PayUtil;
import com.xiaomi.gamecenter.sdk.support.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.json.JSONObject;

public final class AccountCache {
    public static Invoker dispatcher;
    /**
     * In-memory entry for the type held in cachedType; the two are always set and cleared
     * together, so only one account type is cached at a time.
     */
    private static AccountCache cached = null;
    String token;
    String uid;
    String session;
    long openId;
    private static AccountType cachedType = null;

    /**
     * Looks up the account type of the uid PayUtil reports as current and loads that type's cache,
     * so the result is null when that type has no stored account.
     */
    public static AccountCache getCurrent () {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{}, null, dispatcher, true, 1025, new Class[]{}, AccountCache.class);
        if (result.handled) {
            return (AccountCache)result.result;
        } else {
            AccountType type = AccountManager.getInstance().getAccountType(PayUtil.getUid());

            return loadCache(type);
        }
    }

    public static AccountCache loadCacheByUid(String uid) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{uid}, null, dispatcher, true, 1024, new Class[]{String.class}, AccountCache.class);
        if (result.handled) {
            return (AccountCache)result.result;
        } else {
            // An empty or null uid yields null before AccountManager is consulted, and the
            // in-memory cache is left untouched.
            if (TextUtils.isEmpty(uid)) {
                return null;
            } else {
                AccountType type = AccountManager.getInstance().getAccountType(uid);

                return loadCache(type);
            }
        }
    }

    public static AccountCache loadCache(AccountType type) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{type}, null, dispatcher, true, 1026, new Class[]{AccountType.class}, AccountCache.class);
        if (result.handled) {
            return (AccountCache)result.result;
        } else {
            // Fast path: when the in-memory entry was stored for the same type, compared by
            // ordinal, it is reused without reading the file.
            if (cachedType != null && cached != null && cachedType.ordinal() == type.ordinal()) {
                return cached;
            } else {
                File cacheFile = getCacheFile(type);

                if (cacheFile != null && cacheFile.exists()) {
                    // readCacheFile fills cached through saveAccount when the file is valid;
                    // otherwise cached may still hold another type's account, which is not returned.
                    readCacheFile(type);
                } else {
                    // No file for this type means no stored account, so the in-memory entry is
                    // dropped even if it belonged to another type.
                    cached = null;
                    cachedType = null;
                }

                // Example: type A is cached, B is requested, and B's file holds another device's
                // id; readCacheFile leaves cachedType as A, so null is returned.
                return cachedType == type ? cached : null;
            }
        }
    }

    /**
     * Deletes the type's file and empties the in-memory pair whatever type it holds, so clearing
     * one type also drops a cached entry of another type.
     */
    public static void clearCache(AccountType type) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{type}, null, dispatcher, true, 1028, new Class[]{AccountType.class}, void.class);
        if (result.handled) {
            return;
        } else {
            File cacheFile = getCacheFile(type);

            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
            }

            cached = null;
            cachedType = null;
        }
    }

    /**
     * Reached both from outside callers and from readCacheFile, so a load from disk also rewrites
     * the type's file.
     */
    public static AccountCache saveAccount(String json, long openId, AccountType type) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{json, openId, type}, null, dispatcher, true, 1027, new Class[]{String.class, long.class, AccountType.class}, AccountCache.class);
        if (result.handled) {
            return (AccountCache)result.result;
        } else {
            // Empty or null JSON returns null and leaves the cache and the file as they are.
            if (TextUtils.isEmpty(json)) {
                return null;
            } else {
                AccountCache cache = null;

                try {
                    // The instance is created before parsing, so malformed JSON prints the
                    // exception and returns an AccountCache with all fields unset, while the
                    // stored cache and file stay unchanged.
                    cache = new AccountCache();
                    JSONObject jsInfo = new JSONObject(json);
                    cache.token = jsInfo.optString(AppConstants.KEY_TOKEN);
                    // The optString results on these lines are discarded; only token, session, uid
                    // and openId are kept.
                    cache.session = jsInfo.optString(AppConstants.sessionKey);
                    cache.uid = jsInfo.optString(AppConstants.uidKey);
                    jsInfo.optString(AppConstants.nickNameKey);
                    jsInfo.optString(AppConstants.KEY_TYPE);
                    if (jsInfo.has(AppConstants.KEY_OPTIONAL_INFO)) {
                        jsInfo.optString(AppConstants.KEY_OPTIONAL_INFO);
                    }

                    jsInfo.optLong(AppConstants.tKey);
                    cache.openId = openId;
                    // The in-memory pair is updated before the file write, and writeCacheFile
                    // catches its own errors, so the entry stays cached even if the write fails.
                    cached = cache;
                    cachedType = type;
                    writeCacheFile(json, openId, type);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return cache;
            }
        }
    }

    private static File getCacheFile(AccountType accountType) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{accountType}, null, dispatcher, true, 1031, new Class[]{AccountType.class}, File.class);
        if (result.handled) {
            return (File)result.result;
        } else {
            // One file per account type, keyed by ordinal: for ordinal 2 the name is filePrefix
            // followed by type_2, in the app's files directory. Reordering the AccountType
            // constants would point types at other files.
            String path = AppConstants.filePrefix + "type_" + accountType.ordinal();
            return new File(GameSdk.getContext().getFilesDir(), path);
        }
    }

    private static void writeCacheFile(String accountJson, long openId, AccountType type) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{accountJson, openId, type}, null, dispatcher, true, 1030, new Class[]{String.class, long.class, AccountType.class}, void.class);
        if (result.handled) {
            return;
        } else {
            File file = getCacheFile(type);
            if (file == null) {
                return;
            } else {
                // Record layout is device id, account JSON and open id, each followed by the
                // separator. For openId 42 the text ends with the separator, 42 and a final
                // separator, and split later drops the trailing empty field.
                String fileContent = DeviceUtils.getDeviceId(GameSdk.getContext()) + AppConstants.separator + accountJson + AppConstants.separator + openId + AppConstants.separator;

                FileOutputStream fileOutputStream = null;
                try {
                    // The whole record is encrypted with cipherKey and replaces any earlier file
                    // for this type.
                    byte [] encryptedBytes = CipherUtils.encrypt(fileContent.getBytes(), AppConstants.cipherKey.getBytes());
                    fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(encryptedBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fileOutputStream.close();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }

        }

    }

    /**
    * @description  读取文件中的用户缓存信息
    */
    public static void readCacheFile(AccountType type) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{type}, null, dispatcher, true, 1032, new Class[]{AccountType.class}, void.class);
        if (result.handled) {
            return;
        } else {
            File file = getCacheFile(type);

            if (file != null && file.exists()) {
                RandomAccessFile accessFile = null;
                try {
                    accessFile = new RandomAccessFile(file, "r");
                    byte[] buf = new byte[(int) accessFile.length()];
                    accessFile.read(buf);
                    byte[] resultBytes = CipherUtils.decrypt(buf, AppConstants.cipherKey.getBytes());
                    String decryptedText = new String(resultBytes);
                    // split treats the separator as a regular expression; a record in the layout
                    // written by writeCacheFile gives three parts.
                    String[] parts = decryptedText.split(AppConstants.separator);
                    String localDeviceId = DeviceUtils.getDeviceId(GameSdk.getContext());
                    // A record written on another device is ignored: nothing is loaded, and the
                    // file is neither cleared nor changed.
                    if (parts[0].equals(localDeviceId)) {
                        if (parts.length > 2) {
                            saveAccount(parts[1], Long.parseLong(parts[2]), type);
                        } else {
                            // A record from this device that lacks either the JSON or the open id
                            // is treated as unusable and removed.
                            clearCache(type);
                        }
                    }
                } catch (Exception e) {
                    // Decrypt, parse and I/O failures are only printed, so the file and the
                    // in-memory entry stay as they were.
                    e.printStackTrace();
                } finally {
                    try {
                        accessFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public String getSession() {
        return session;
    }

    public Long getOpenId () {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{}, this, dispatcher, false, 1033, new Class[]{}, Long.class);
        if (result.handled) {
            return (Long)result.result;
        } else {
            return openId;
        }
    }
}
