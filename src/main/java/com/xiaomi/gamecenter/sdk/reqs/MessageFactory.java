/*
 * Uploads a game role through ReqUploadRoleInfo and reduces the JSON reply to its integer code.
 * The dispatcher can supply that code instead.
 */
package com.xiaomi.gamecenter.sdk.reqs;

import com.xiaomi.gamecenter.sdk.entry.AppInfo2;
import com.xiaomi.gamecenter.sdk.entry.RoleInfo;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.log.Logger;

import org.json.JSONObject;

public final class MessageFactory {
    public static Invoker dispatcher;

    public static int uploadGameRole(RoleInfo roleInfo, AppInfo2 appInfo) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[] { roleInfo, appInfo }, null, dispatcher, true, 999, new Class[] {
                RoleInfo.class, AppInfo2.class
            }, int.class);
        if (dispatchResult.handled)
            return ((Integer)dispatchResult.result).intValue();
        ReqUploadRoleInfo request = new ReqUploadRoleInfo(roleInfo, appInfo);
        JSONObject roleResponse = request.uploadRole();
        Logger.log("MessageFactory_uploadGameRole_ret::" + roleResponse);
        // A null reply and a reply without a code both return 0, so 0 covers both cases. A reply
        // of {"code":200} returns 200.
        if (roleResponse == null)
            return 0;
        return roleResponse.optInt("code", 0);
    }
}
