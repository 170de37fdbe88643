package com.xiaomi.gamecenter.sdk.ui.popup.message;

/**
 * Messages shown by the in-game popup.
 */
public class MessageModel {

    /**
     * Immutable: each field is set once, in the constructor.
     */
    public static class MessageInfo {
        private final String id;
        private final String content;
        /**
         * Not checked, so -5 acts like 0; the id and content may be null.
         */
        private final int duration;

        /**
         * @param duration seconds the popup stays; 0 or less keeps it until closed
         */
        public MessageInfo(String id, String content, int duration) {
            this.id = id;
            this.content = content;
            this.duration = duration;
        }

        public String getId() {
            return id;
        }

        public String getContent() {
            return content;
        }

        public int getDuration() {
            return duration;
        }
    }
}
