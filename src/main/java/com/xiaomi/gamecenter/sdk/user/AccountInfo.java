/*
 * Caches the logged-in account for each AccountType. fromJson parses a server JSON response into
 * an AccountInfo, makes it the static current account, and writes the raw JSON to a per-type file
 * in the app's files directory. The file is encrypted with CipherUtils under
 * AppConstants.cipherKey. load and loadByToken read that file back, decrypt it and pass it through
 * fromJson again, which also rewrites the file. All these paths share the static currentAccount:
 * load returns it after reading, and sets it to null when no file exists. toJson writes the
 * instance fields, including keys that fromJson does not read.
 */
package com.xiaomi.gamecenter.sdk.user;

import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.reqs.AppConstants;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.utils.AccountType;
import com.xiaomi.gamecenter.sdk.utils.AccountManager;
import com.xiaomi.gamecenter.sdk.utils.CipherUtils;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountInfo {
	// Hook consulted by PatchDispatcher before each method body runs.
	public static Invoker dispatchInfo;
	/**
	 * Last account parsed by fromJson. If a cache file exists but cannot be read or parsed, this
	 * keeps whatever value it held before.
	 */
	private static AccountInfo currentAccount;

	private int resultCode;
	private long userId;
	private String serviceToken;
	private String securityKey;
	private String passToken;
	private String nickname;
	private String avatarUrl;
	private int sex;
	private int loginStatus;
	private boolean hasInnerNickname;
	private boolean hasInnerAvatar;
	private boolean hasInnerSex;
	private boolean isSetGuide;

	public static AccountInfo load(AccountType accountType) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{accountType}, null, dispatchInfo, true, 947, new Class[]{AccountType.class}, AccountInfo.class);
        if (dispatchResult.handled) {
            return (AccountInfo) dispatchResult.result;
        }
        // This can be null only when the dispatcher supplies the result. Otherwise a File object
        // is always built, and the exists check decides the outcome.
        File cacheFile = getCacheFile(accountType);

        if (cacheFile != null && cacheFile.exists()) {
            // Sets currentAccount indirectly, through fromJson.
            loadFromFile(accountType);
        } else
            currentAccount = null;
        return currentAccount;
    }

    public static AccountInfo loadByToken(String serviceToken) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{serviceToken}, null, dispatchInfo, true, 946, new Class[]{String.class}, AccountInfo.class);
        if (dispatchResult.handled) {
            return (AccountInfo) dispatchResult.result;
        }
        // A null or empty token returns null without touching the cache or currentAccount.
        if (TextUtils.isEmpty(serviceToken)) {
            return null;
        }

        // AccountManager maps the token to the account type whose cache file is then loaded.
        AccountType accountType = AccountManager.getInstance().getAccountType(
                serviceToken);
        return load(accountType);
    }

    public static AccountInfo fromJson(String jsonString, AccountType accountType) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{jsonString, accountType}, null, dispatchInfo, true, 949, new Class[]{String.class, AccountType.class}, AccountInfo.class);
        if (dispatchResult.handled) {
            return (AccountInfo) dispatchResult.result;
        }
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        AccountInfo accountInfo;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            accountInfo = new AccountInfo();
            // The opt getters return 0 or "" for missing keys, so absent fields become zeros and
            // empty strings rather than null.
            accountInfo.resultCode = jsonObject.optInt("retCode");
            accountInfo.userId = jsonObject.optLong("uuid");
            accountInfo.serviceToken = jsonObject.optString("serviceToken");
            accountInfo.securityKey = jsonObject.optString("securityKey");
            accountInfo.passToken = jsonObject.optString("passToken");

            accountInfo.nickname = jsonObject.optString("nickname");
            accountInfo.avatarUrl = jsonObject.optString("headimgurl");
            accountInfo.sex = jsonObject.optInt("sex");
            // Flags are true exactly when the server sent a non-empty headimgurl or nickname.
            accountInfo.hasInnerAvatar = !TextUtils.isEmpty(accountInfo.avatarUrl);
            accountInfo.hasInnerNickname = !TextUtils.isEmpty(accountInfo.nickname);

            // currentAccount is assigned before saving. saveToFile catches its own errors, so a
            // write failure still returns the parsed account.
            currentAccount = accountInfo;
            saveToFile(jsonString, accountType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return accountInfo;
    }

    public static void loadFromFile(AccountType accountType) {
        if (PatchDispatcher.dispatch(new Object[]{accountType}, null, dispatchInfo, true, 952, new Class[]{AccountType.class}, void.class).handled) {
            return;
        }
        File cacheFile = getCacheFile(accountType);
        // Unlike load, there is no null check here, so the file must be non-null.
        if (!cacheFile.exists())
            return;

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(cacheFile, "r");
            // The buffer is sized to the whole file length, so the entire file is read in one
            // buffer.
            byte[] encrypted = new byte[(int) raf.length()];
            raf.read(encrypted);

            byte[] decrypted = CipherUtils.decrypt(encrypted,
                    AppConstants.cipherKey.getBytes());

            String jsonStr = new String(decrypted, "utf-8");
            // Parsing here also re-encrypts and rewrites the same content to the cache file.
            fromJson(jsonStr, accountType);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
    		// If opening failed, raf is null. The resulting exception from close is caught and
    		// ignored, as are any other close errors.
    		try {
				raf.close();
			} catch (Exception e) {
			}
    	}
    }

    private static void saveToFile(String jsonString, AccountType accountType) {
        if (PatchDispatcher.dispatch(new Object[]{jsonString, accountType}, null, dispatchInfo, true, 950, new Class[]{String.class, AccountType.class}, void.class).handled) {
            return;
        }

        File cacheFile = getCacheFile(accountType);
        if (cacheFile == null)
            return;
        RandomAccessFile raf = null;
        try {
            byte[] encrypted = CipherUtils.encrypt(jsonString.getBytes("utf-8"),
                    AppConstants.cipherKey.getBytes());
            raf = new RandomAccessFile(cacheFile, "rw");
            raf.write(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
    		try {
				raf.close();
			} catch (Exception e) {
			}
    	}
    }

    private static File getCacheFile(AccountType accountType) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{accountType}, null, dispatchInfo, true, 951, new Class[]{AccountType.class}, File.class);
        if (dispatchResult.handled) {
            return (File) dispatchResult.result;
        }
        // The name depends on the enum ordinal: ordinal 2 gives filePrefix + "milink_2".
        // Reordering AccountType points each type at a different file.
        String fileName = AppConstants.filePrefix + "milink_" + accountType.ordinal();
        // Needs GameSdk.getContext() to be set before any load or save.
        return new File(GameSdk.getContext().getFilesDir(), fileName);
    }

    public String toJson() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], this, dispatchInfo, false, 945, new Class[0], String.class);
        if (dispatchResult.handled) {
            return (String) dispatchResult.result;
        }
        // JSONObject.put with a null value removes the key, so a null token or nickname is simply
        // absent from the output.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("retCode", resultCode);
            jsonObject.put("uuid", userId);
            jsonObject.put("serviceToken", serviceToken);
            jsonObject.put("securityKey", securityKey);
            jsonObject.put("passToken", passToken);

            jsonObject.put("nickname", nickname);
            jsonObject.put("headimgurl", avatarUrl);
            jsonObject.put("sex", sex);

            jsonObject.put("loginStatus", loginStatus);
            jsonObject.put("hasInnerAvatar", hasInnerAvatar);
            jsonObject.put("hasInnerNickname", hasInnerNickname);
            jsonObject.put("hasInnerSex", hasInnerSex);
            jsonObject.put("isSetGuide", isSetGuide);        
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public long getUuid() {
        return userId;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
