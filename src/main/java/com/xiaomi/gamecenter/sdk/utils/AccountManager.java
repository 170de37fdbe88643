package com.xiaomi.gamecenter.sdk.utils;

/** Maps an account id (uid, token or app id) to its account type; never null. */
public class AccountManager {
    /**
     * Created when the class loads, so getInstance needs no lock and every caller gets the same
     * instance.
     */
    private static final AccountManager INSTANCE = new AccountManager();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /** Nothing registers other types, so every id has the default type. */
    public AccountType getAccountType(String id) {
        return AccountType.DEFAULT;
    }
}
