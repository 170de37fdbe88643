/*
 * Holds state shared by app-state watchers: the top package name, which subclasses write, and the
 * listener given to setListener. getListener offers the call to PatchDispatcher first, then throws
 * IllegalStateException if no listener was set. setListener must therefore run before any change
 * is reported.
 */
package com.xiaomi.gamecenter.sdk.anti.appstate;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public abstract class BaseAppStateWatcher implements AppStateWatcher {
    public static Invoker sDispatcher;
    /**
     * ServiceWatcher sets this on foreground events and clears it to null on background events.
     */
    protected String topPackage;
    private AppStateListener listener;

    public BaseAppStateWatcher(Context context) {
        context.getApplicationContext();
    }

    @Override
    public void setListener(AppStateListener listener) {
        this.listener = listener;
    }

    @Override
    public String getTopPackage() {
        return topPackage;
    }

    public AppStateListener getListener() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], this, sDispatcher, false, 394, new Class[0], AppStateListener.class);
        if (dispatchResult.handled) {
            return (AppStateListener) dispatchResult.result;
        }
        if (listener == null) {
            throw new IllegalStateException("should call setAppStateListener() before use it!");
        }
        return listener;
    }
}
