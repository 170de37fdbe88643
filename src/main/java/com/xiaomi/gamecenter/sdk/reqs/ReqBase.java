/*
 * Base for request classes: it signs outgoing data and turns an encrypted HTTP response into JSON.
 * Each method is first offered to PatchDispatcher, and a handled result is returned in its place.
 */
package com.xiaomi.gamecenter.sdk.reqs;

import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.request.HttpResponse;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.utils.Base64Util;
import com.xiaomi.gamecenter.sdk.utils.CipherUtils;
import com.xiaomi.gamecenter.sdk.utils.SignUtils;

import org.json.JSONObject;

public class ReqBase {
    public static Invoker dispatcher;

    private static final String TAG = Logger.TAG_PREFIX + ".ReqBase";

    public ReqBase() {
    }

    public String encrypt(byte[] data, String salt) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{data, salt}, this, dispatcher, false, 1013, new Class[]{byte[].class, String.class}, String.class);
        if (result.handled) {
            return (String) result.result;
        } else {
            try {
                // A null salt is signed as an empty string; any exception is printed and null is
                // returned.
                return SignUtils.sign(data, salt == null ? "" : salt);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    public JSONObject parseResponse(HttpResponse response) {

        DispatchResult result = PatchDispatcher.dispatch(new Object[]{response}, this, dispatcher, false, 1014, new Class[]{HttpResponse.class}, JSONObject.class);
        if (result.handled) {
            return (JSONObject) result.result;
        } else {
            try {
                // Decoding runs as UTF-8 text, then Base64 decoding, then decryption with
                // REQUEST_KEY, then UTF-8 JSON text. A failure at any step, including a null
                // response, is printed and yields null.
                byte[] rawData = response.getBody();
                byte[] base64Data = Base64Util.decode(new String(rawData, "UTF-8"));
                byte[] jsonData = CipherUtils.decrypt(base64Data, AppConstants.REQUEST_KEY.getBytes());
                String jsonStr = new String(jsonData, "UTF-8");
                // The decrypted JSON is logged under a menu-info label for every caller of this
                // method.
                Logger.log(TAG, "Menu Info response = " + jsonStr);

                return new JSONObject(jsonStr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }
}
