package com.xiaomi.gamecenter.sdk.ui.popup.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * Shows a client-side notice to the user: a toast of the content, prefixed by the title when one
 * is given.
 */
public class MessageNotifier {

    public static Invoker patchRedirect;

    public static void show(Context ctx, String content, String title) {
        if (PatchDispatcher.dispatch(new Object[]{ctx, content, title}, null, patchRedirect, true, 3306,
                new Class[]{Context.class, String.class, String.class}, Void.TYPE).handled) {
            return;
        }
        // A null or empty title shows the content alone; title "Pay" with content "done" shows
        // "Pay: done".
        String text = TextUtils.isEmpty(title) ? content : title + ": " + content;
        // A Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }
}
