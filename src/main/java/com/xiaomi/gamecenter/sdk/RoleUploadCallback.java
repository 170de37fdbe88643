package com.xiaomi.gamecenter.sdk;

/** The outcome of a role upload: success, or failure -122 (server refused) / -124 (no answer). */
public interface RoleUploadCallback {
    void onSuccess();

    /**
     * code is one of the failure values listed in the type comment.
     */
    void onFailure(int code);
}
