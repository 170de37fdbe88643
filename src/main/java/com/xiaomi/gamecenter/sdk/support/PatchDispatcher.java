package com.xiaomi.gamecenter.sdk.support;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PatchDispatcher {

    private static CopyOnWriteArrayList<HookInterceptor> hooks = new CopyOnWriteArrayList<HookInterceptor>();
    private static ThreadLocal<HookInterceptor> currentHook = new ThreadLocal<HookInterceptor>();
    private static boolean disabled = false;
    private static final Set<String> blacklist = new HashSet<String>();


    public static Object invoke(Object[] args, Object target, Invoker invoker, boolean isStatic, int methodId,
                                Class[] paramTypes, Class returnType) {
        if (invoker == null) {
            HookInterceptor hook = currentHook.get();
            currentHook.remove();
            if (hook != null) {
                notifyHooks(hook.getName());
                return hook.invoke(new MethodCall(args, target, isStatic, methodId, paramTypes, returnType));
            }
            return null;
        }
        String key = buildKey(isStatic, methodId);
        if (!TextUtils.isEmpty(key)) {
            notifyHooks("patch execute ,other extension will be ignore ");
            return invoker.invokeObject(key, buildArgs(args, target, isStatic));
        }
        return null;
    }

    private static String buildKey(boolean isStatic, int methodId) {
        String key = "";
        try {
            key = "::" + isStatic + ":" + methodId;
        } catch (Exception e) {

        }
        return key;
    }

    private static Object[] buildArgs(Object[] args, Object target, boolean isStatic) {
        if (args == null) {
            return null;
        }
        int numArgs = args.length;
        Object[] localArgs;
        if (isStatic) {
            localArgs = new Object[numArgs];
        } else {
            localArgs = new Object[numArgs + 1]; //for 'this'
        }
        int index = 0;
        for (index = 0; index < numArgs; ++index) {
            localArgs[index] = args[index];
        }
        if (!isStatic) {
            localArgs[index] = target;
        }

        return localArgs;
    }

    private static boolean isBlacklisted(String key) {
        return blacklist.contains(key);
    }

    /**
     * Returns true when the call is taken over by a patch or by a registered hook.
     */
    public static boolean tryIntercept(Object[] args, Object target, Invoker invoker, boolean isStatic, int methodId,
                                       Class[] paramTypes, Class returnType) {
        if (disabled || isBlacklisted(String.valueOf(methodId))) {
            return false;
        }

        if (invoker == null) {
            if (hooks != null && !hooks.isEmpty()) {
                for (HookInterceptor hook : hooks) {
                    if (hook.matches(new MethodCall(args, target, isStatic, methodId, paramTypes, returnType))) {
                        currentHook.set(hook);
                        return true;
                    }
                }
            }
            return false;
        }
        String key = buildKey(isStatic, methodId);
        if (!TextUtils.isEmpty(key)) {
            Object[] localArgs = buildArgs(args, target, isStatic);
            try {
                return invoker.invokeBoolean(key, localArgs);
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    private static void notifyHooks(String message) {
        if (hooks == null) {
            return;
        }
        for (HookInterceptor hook : hooks) {
            hook.onLog(message);
        }
    }

    public static DispatchResult dispatch(Object[] args, Object target, Invoker invoker, boolean isStatic, int methodId,
                                          Class[] paramTypes, Class returnType) {
        DispatchResult result = new DispatchResult();
        if (tryIntercept(args, target, invoker, isStatic, methodId,
                paramTypes, returnType)) {
            result.handled = true;
            result.result = invoke(args, target, invoker, isStatic, methodId,
                    paramTypes, returnType);
        }
        return result;
    }


    public static void setDisabled(boolean disabled) {
        PatchDispatcher.disabled = disabled;
    }
}
