/*
 * Keeps a single in-game popup message inside the current activity's content frame. Callers hand
 * work to a main-looper handler: what 1000 carries a MessageInfo to show, and what 1001 removes
 * the popup. This means view changes run on the UI thread whatever thread enqueues them.
 * attachToActivity must run before any message can appear, because showPopup returns while
 * contentFrame is null. setContext must run before the first show, since the MessageView and the
 * click notification both use that context. Every method except setContext first calls
 * PatchDispatcher.dispatch and returns at once, skipping its own body, when the result is marked
 * handled.
 */
package com.xiaomi.gamecenter.sdk.ui.j.message;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.ui.popup.message.MessageModel.MessageInfo;
import com.xiaomi.gamecenter.sdk.ui.popup.report.MessageTracker;
import com.xiaomi.gamecenter.sdk.ui.popup.util.MessageNotifier;
import com.xiaomi.gamecenter.sdk.ui.popup.util.WindowUtils;

/**
 * 游戏内弹窗消息管理器。
 */
public class MessagePopupManager {

    /**
     * Handed to each PatchDispatcher.dispatch call made by the outer class's own methods.
     */
    public static Invoker patchRedirect;

    /**
     * volatile so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile MessagePopupManager instance;
    private Context context;

    /**
     * Bound to the main looper in the constructor, so showing, timed dismissal and removal are
     * serialized on the UI thread.
     */
    private MessageHandler uiHandler;
    /**
     * Content frame of the most recently attached activity; while it is null, showPopup does
     * nothing.
     */
    private FrameLayout contentFrame;
    /**
     * The one reused popup view: created lazily by showPopup and set back to null by removePopup.
     */
    private MessageView popupView;
    private View rootView;

    private MessagePopupManager() {
        this.uiHandler = new MessageHandler(Looper.getMainLooper());
    }

    /**
     * Returns the dispatched object when handled. Otherwise it creates the instance lazily,
     * checking null again under the class lock so two racing threads build only one.
     */
    public static MessagePopupManager getInstance() {
        DispatchResult result = PatchDispatcher.dispatch(new Object[0], null, patchRedirect, true, 1515, new Class[0], MessagePopupManager.class);
        if (result.handled) {
            return (MessagePopupManager) result.result;
        }
        if (instance == null) {
            synchronized (MessagePopupManager.class) {
                if (instance == null) {
                    instance = new MessagePopupManager();
                }
            }
        }
        return instance;
    }

    /**
     * Moves a live popup to a new activity. It detaches the popup from the old frame, looks up the
     * new window's android.R.id.content frame, and re-adds the popup through refreshPopup when
     * popups are enabled.
     */
    public void attachToActivity(Activity activity) {
        if (PatchDispatcher.dispatch(new Object[]{activity}, this, patchRedirect, false, 1516, new Class[]{Activity.class}, Void.TYPE).handled) {
            return;
        }
        if (contentFrame != null && popupView != null) {
            // 先卸载老的content frame上的popup view内容
            WindowUtils.detach(popupView);
        }
        rootView = activity.getWindow().getDecorView();
        contentFrame = rootView.findViewById(android.R.id.content);
        // 如果当前有弹窗，添加到新的布局中
        if (popupView != null && GameSdk.isPopupEnabled()) {
            refreshPopup();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void enqueueMessage(MessageInfo messageInfo) {
        if (PatchDispatcher.dispatch(new Object[]{messageInfo}, this, patchRedirect, false, 1518, new Class[]{MessageInfo.class}, Void.TYPE).handled) {
            return;
        }
        if (messageInfo == null) {
            return;
        }
        // Any queued show that has not run yet is dropped, so only the latest message appears. For
        // example, two calls made before the main thread runs show only the second.
        uiHandler.removeMessages(1000);
        uiHandler.obtainMessage(1000, messageInfo).sendToTarget();
    }

    public void refreshPopup() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1517, new Class[0], Void.TYPE).handled) {
            return;
        }
        // Posting to the frame defers the re-add to the UI thread; contentFrame must already be
        // set by attachToActivity.
        contentFrame.post(new Runnable() {
            public static Invoker patchRedirect;

            @Override
            public void run() {
                if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1526, new Class[0], Void.TYPE).handled) {
                    return;
                }
                // Checked when the runnable runs, because removePopup may have cleared the view
                // after the post.
                if (popupView != null) {
                    // A view can have only one parent, so it is detached before addView, which
                    // would otherwise throw.
                    WindowUtils.detach(popupView);
                    contentFrame.addView(popupView);
                }
            }
        });
    }

    public void requestDismiss() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1519, new Class[0], Void.TYPE).handled) {
            return;
        }
        // Goes through the handler, so removal happens on the UI thread after any message already
        // queued ahead of it.
        uiHandler.sendEmptyMessage(1001);
    }

    private void showPopup(MessageInfo messageInfo) {
        if (PatchDispatcher.dispatch(new Object[]{messageInfo}, this, patchRedirect, false, 1520, new Class[]{MessageInfo.class}, Void.TYPE).handled) {
            return;
        }
        if (contentFrame == null) {
            return;
        }
        // Built only once; later messages reuse the same view and only swap its MessageInfo.
        if (popupView == null) {
            popupView = new MessageView(context);
            popupView.setMiMsgListener(msgListener);
        }
        // Detaching and then adding places the view last in the current frame, which draws it on
        // top, even if it was already showing.
        WindowUtils.detach(popupView);
        contentFrame.addView(popupView);
        popupView.setMessageInfo(messageInfo);
        MessageTracker.trackShow(messageInfo.getId());

    }

    private void removePopup() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1521, new Class[0], Void.TYPE).handled) {
            return;
        }
        WindowUtils.detach(popupView);
        // Clearing the field makes the next show build a fresh view. It also keeps
        // attachToActivity and refreshPopup from re-adding a dismissed popup.
        popupView = null;
    }

    private MessageListener msgListener = new MessageListener() {
        public static Invoker patchRedirect;

        @Override
        public void onClose(MessageInfo messageInfo) {
            if (PatchDispatcher.dispatch(new Object[]{messageInfo}, this, patchRedirect, false, 1524, new Class[]{MessageInfo.class}, Void.TYPE).handled) {
                return;
            }
            uiHandler.sendEmptyMessage(1001);
            MessageTracker.trackClose(messageInfo.getId());
        }

        @Override
        public void onClick(MessageInfo messageInfo) {
            if (PatchDispatcher.dispatch(new Object[]{messageInfo}, this, patchRedirect, false, 1525, new Class[]{MessageInfo.class}, Void.TYPE).handled) {
                return;
            }
            try {
                String content = messageInfo.getContent();
                // Empty content ends the click with nothing shown, reported or dismissed.
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                // show客户端通知
                MessageNotifier.show(context, content, "");
                // 点击上报
                MessageTracker.trackClick(messageInfo.getId());
                // 弹窗消失
                uiHandler.sendEmptyMessage(1001);

            } catch (Exception e) {
                // Any exception is printed and swallowed, so a failure in the notifier also skips
                // the click report and the dismissal.
                e.printStackTrace();
            }
        }
    };

    public class MessageHandler extends Handler {
        public static Invoker patchRedirect;

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (PatchDispatcher.dispatch(new Object[]{msg}, this, patchRedirect, false, 1527, new Class[]{Message.class}, Void.TYPE).handled) {
                return;
            }
            super.handleMessage(msg);
            // Only 1000 and 1001 are acted on; any other what is ignored.
            switch (msg.what) {
                case 1000:
                    Object object = msg.obj;
                    // A show message with no payload, or one that is not a MessageInfo, changes
                    // nothing and starts no timer.
                    if (object == null) {
                        return;
                    }
                    if (object instanceof MessageInfo) {
                        MessageInfo messageInfo = (MessageInfo) object;
                        showPopup(messageInfo);
                        int duration = messageInfo.getDuration();
                        // Any earlier timer is cancelled. A positive duration, in seconds, then
                        // schedules an auto-dismiss. For example, duration 5 gives a 5000 ms delay.
                        // Zero or less keeps the popup until it is closed.
                        removeMessages(1001);
                        if (duration > 0) {
                            sendEmptyMessageDelayed(1001, duration * 1000);
                        }
                    }
                    break;
                case 1001:
                    removePopup();
                    break;
            }
        }
    }

}
