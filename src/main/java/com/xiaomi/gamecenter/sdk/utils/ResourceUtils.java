package com.xiaomi.gamecenter.sdk.utils;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * Looks resources up by name in the package the context reports (0 when there is none).
 */
public class ResourceUtils {
    public static Invoker patchRedirect;

    /**
     * getIdentifier returns 0 for an unknown name, so callers must check before using the id.
     */
    private static int lookup(Context ctx, String name, String type) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    public static int getLayoutId(Context ctx, String name) {
        // Each lookup has its own patch index (740 to 743); a patch answer replaces the lookup.
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{ctx, name}, null, patchRedirect, true, 740, new Class[]{Context.class, String.class}, int.class);
        if (r.handled) {
            return (Integer) r.result;
        }
        return lookup(ctx, name, "layout");
    }

    public static int getId(Context ctx, String name) {
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{ctx, name}, null, patchRedirect, true, 741, new Class[]{Context.class, String.class}, int.class);
        if (r.handled) {
            return (Integer) r.result;
        }
        return lookup(ctx, name, "id");
    }

    public static String getString(Context ctx, String name) {
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{ctx, name}, null, patchRedirect, true, 742, new Class[]{Context.class, String.class}, String.class);
        if (r.handled) {
            return (String) r.result;
        }
        // An unknown name gives id 0, and getString(0) throws Resources.NotFoundException.
        return ctx.getString(lookup(ctx, name, "string"));
    }

    public static int getDimenId(Context ctx, String name) {
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{ctx, name}, null, patchRedirect, true, 743, new Class[]{Context.class, String.class}, int.class);
        if (r.handled) {
            return (Integer) r.result;
        }
        return lookup(ctx, name, "dimen");
    }
}
