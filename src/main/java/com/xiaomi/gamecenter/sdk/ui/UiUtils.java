/*
 * Maps a link's scheme to one of five SchemeType values. getSchemeType offers the call to
 * PatchDispatcher before parsing.
 */
package com.xiaomi.gamecenter.sdk.ui;

import android.net.Uri;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public class UiUtils {

    public static Invoker patchRedirect;

    public enum SchemeType {
        GAMECENTER, MIBICENTER, HTTP, MIGAMESDK, OTHER
    }

    /** Chooses by the URL's scheme, ignoring case; null or an unknown scheme gives OTHER. */
    public static SchemeType getSchemeType(String url) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{url}, null, patchRedirect, true, 3302,
                new Class[]{String.class}, SchemeType.class);
        if (result.handled) {
            return (SchemeType) result.result;
        }
        // Uri.parse gives no scheme for text without one, such as a bare path, which falls to
        // OTHER just like a null url.
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        if (scheme == null) {
            return SchemeType.OTHER;
        }
        // Lowercasing makes the match ignore case, so a scheme HTTPS becomes https and gives HTTP.
        // GAMECENTER comes from the migamecenter scheme, not from one named gamecenter.
        switch (scheme.toLowerCase()) {
            case "migamecenter":
                return SchemeType.GAMECENTER;
            case "mibicenter":
                return SchemeType.MIBICENTER;
            case "http":
            case "https":
                return SchemeType.HTTP;
            case "migamesdk":
                return SchemeType.MIGAMESDK;
            default:
                return SchemeType.OTHER;
        }
    }
}
