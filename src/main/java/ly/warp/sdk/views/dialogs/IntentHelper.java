package ly.warp.sdk.views.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class IntentHelper {
  private IntentHelper() {
  }

  /**
   * A null package name gives a null Uri instead of a market link.
   */
  static Uri getGooglePlay(String packageName) {
    return packageName != null
            ? Uri.parse("market://details?id=" + packageName)
            : null;
  }

  private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

  static Intent createIntentForGooglePlay(Context context) {
    Intent intentGooglePlay = new Intent(Intent.ACTION_VIEW, getGooglePlay(context.getPackageName()));
    // Restricting the intent to the Play Store package means no other app can handle it.
    intentGooglePlay.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
    return intentGooglePlay;
  }
}
