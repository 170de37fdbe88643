package com.xiaomi.gamecenter.sdk.support;

public class MethodCall {
    public Object[] args;
    public Object target;


    public MethodCall(Object[] args, Object target, boolean isStatic, int methodId, Class[] paramTypes, Class returnType) {
        this.args = args;
        this.target = target;
    }


}
