// Stand-in for the vendor channel library (vendor.common.channel.core.util.ContextUtils), which
// can't be had here: without a channel-tagged package every app reports the default channel.
package vendor.common.channel.core.util;

import android.content.Context;

public class ContextUtils {
    public static final String DEFAULT_CHANNEL = "default";

    public static String getChannel(Context context) {
        return DEFAULT_CHANNEL;
    }
}
