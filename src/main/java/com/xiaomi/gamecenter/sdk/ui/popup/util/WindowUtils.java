package com.xiaomi.gamecenter.sdk.ui.popup.util;

import android.view.View;
import android.view.ViewGroup;

public class WindowUtils {

    /** Removes the view from its parent; a null view or one without a parent is left alone. */
    public static void detach(View v) {
        // A window's root view has a ViewParent that is not a ViewGroup, so it is left attached
        // here too.
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }
}
