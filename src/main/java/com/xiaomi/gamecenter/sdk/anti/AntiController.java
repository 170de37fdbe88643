package com.xiaomi.gamecenter.sdk.anti;

/**
 * Remembers whether the game is in the foreground, as AppStateManager last saw it.
 */
public class AntiController {
    private static final AntiController instance = new AntiController();
    /**
     * volatile so that a reader on another thread sees the latest write. It starts false, meaning
     * background, until onForeground.
     */
    private volatile boolean foreground;

    private AntiController() {
    }

    public static AntiController getInstance() {
        return instance;
    }

    public void onForeground() {
        foreground = true;
    }

    public void onBackground() {
        foreground = false;
    }

    public boolean isForeground() {
        return foreground;
    }
}
