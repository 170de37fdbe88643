/*
 * Receives a notice's close for reporting, together with the autoClose flag.
 */
package com.xiaomi.gamecenter.sdk.ui.notice.listener;

import com.xiaomi.gamecenter.sdk.protocol.result.NoticeInfo;

public interface NoticeReportListener {
    void reportClose(NoticeInfo info, boolean autoClose);
}
