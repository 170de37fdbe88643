/*
 * Told about a popup message: onClose for its close control, onClick for the message itself.
 */
package com.xiaomi.gamecenter.sdk.ui.j.message;

import com.xiaomi.gamecenter.sdk.ui.popup.message.MessageModel.MessageInfo;

public interface MessageListener {
    void onClose(MessageInfo info);

    void onClick(MessageInfo info);
}
