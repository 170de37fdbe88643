package com.xiaomi.gamecenter.sdk.utils;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public class DisplayUtils {
    public static Invoker patchRedirect;

    public static int dip2px(Context context, float dp) {
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{context, dp}, null, patchRedirect, true, 751, new Class[]{Context.class, float.class}, int.class);
        if (r.handled) {
            return (Integer) r.result;
        }
        // Adding 0.5 rounds to nearest: 10 dp at density 2.75 is 27.5 + 0.5, which gives 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
