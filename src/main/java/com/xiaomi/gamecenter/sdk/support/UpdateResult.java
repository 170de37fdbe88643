package com.xiaomi.gamecenter.sdk.support;

public class UpdateResult {

    public boolean success;
    public int code;
    public String message;

}
