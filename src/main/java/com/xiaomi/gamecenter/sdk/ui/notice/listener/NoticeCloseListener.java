/*
 * Told when a notice closes, with the notice and the autoClose flag.
 */
package com.xiaomi.gamecenter.sdk.ui.notice.listener;

import com.xiaomi.gamecenter.sdk.protocol.result.NoticeInfo;

public interface NoticeCloseListener {
    void onClose(NoticeInfo info, boolean autoClose);
}
