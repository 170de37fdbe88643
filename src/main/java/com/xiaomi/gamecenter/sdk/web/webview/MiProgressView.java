package com.xiaomi.gamecenter.sdk.web.webview;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The horizontal page-load bar on top of SdkWebView (0..100).
 */
public class MiProgressView extends ProgressBar {

    public MiProgressView(Context context) {
        // The horizontal style gives a determinate bar; other styles would ignore progress.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }
}
