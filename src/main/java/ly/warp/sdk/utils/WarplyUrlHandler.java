package ly.warp.sdk.utils;

import android.content.Context;

/**
 * Handles the links of a WarpView page that the host app wants to open itself.
 */
public interface WarplyUrlHandler {

    /**
     * True for the links the host app opens itself through handleUrl.
     */
    boolean canHandleUrl(String url);

    void handleUrl(Context context, String url);
}
