/*
 * A hook with one object-returning and one boolean-returning call, each keyed by a property string
 * plus arguments.
 */
package com.xiaomi.gamecenter.sdk.support;

public interface Invoker {

    Object invokeObject(String property, Object[] params);

    boolean invokeBoolean(String property, Object[] params);

}
