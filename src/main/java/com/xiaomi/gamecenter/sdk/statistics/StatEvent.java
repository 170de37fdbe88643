/*
 * A stat event with a numeric code and a free-text extra, built through Builder and read by
 * StatReporter.
 */
package com.xiaomi.gamecenter.sdk.statistics;

public class StatEvent {
    private final int code;
    private final String extra;

    private StatEvent(int code, String extra) {
        this.code = code;
        this.extra = extra;
    }

    public int getCode() {
        return code;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * A Builder without setCode gives code 0, and one without setExtra gives a null extra. Each
     * build call makes a new event from the current values.
     */
    public static class Builder {
        private int code;
        private String extra;

        public Builder setCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public StatEvent build() {
            return new StatEvent(code, extra);
        }
    }
}
