package com.xiaomi.gamecenter.sdk.utils;

/** The kind of account; its ordinal is part of the account file names. */
public enum AccountType {
    /**
     * Keep DEFAULT first: moving it changes its ordinal and so the account file names.
     */
    DEFAULT
}
