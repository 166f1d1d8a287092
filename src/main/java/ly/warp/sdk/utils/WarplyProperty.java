/*
 * Reads SDK settings for the host app from a properties file in its assets and from the package's
 * manifest through PackageManager. Every public getter reopens and reparses the properties file on
 * each call, so nothing is cached and edits to the asset are seen by the next call. The UI getters
 * take a resource name from that file and look it up in the app's own package. When the name is
 * empty or unknown, they fall back to the theme's primary color, the launcher icon, a system star
 * drawable or the default notification sound.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ly.warp.sdk.R;

public class WarplyProperty {
    public static final String PROPERTIES_FILE = "warply.properties";

    /**
     * Property names as they must be written in the assets file; the UI keys hold resource names,
     * not ids.
     */
    public static final String KEY_UUID = "Uuid";
    public static final String KEY_DEBUG = "Debug";
    public static final String KEY_SEND_PACKAGES = "SendPackages";
    public static final String KEY_WEB_ACTION_HANDLER = "WebActionHandler";
    public static final String KEY_PROGRESS_COLOR = "ProgressColor";
    public static final String KEY_PROGRESS_DRAWABLE = "ProgressDrawable";
    public static final String KEY_PUSH_COLOR = "PushColor";
    public static final String KEY_PUSH_ICON = "PushIcon";
    public static final String KEY_PUSH_SOUND = "PushSound";
    public static final String KEY_LANGUAGE = "Language";
    public static final String KEY_MERCHANT_ID = "MerchantId";
    public static final String KEY_LOGIN_TYPE = "LoginType";
    public static final String KEY_DL_URL_SCHEME = "DL_URL_SCHEME";
    public static final String KEY_BASE_URL = "BaseURL";
    public static final String KEY_VERIFY_URL = "VerifyURL";

    /**
     * Loads the whole asset file for one lookup. It returns null when the file lacks the key and
     * "" when the file cannot be opened or read, so callers must treat both as unset.
     */
    private static String getWarplyProperty(Context context, String key) {
        try {
            Properties properties = new Properties();
            AssetManager assetManager = context.getResources().getAssets();
            try (InputStream inputStream = assetManager.open(PROPERTIES_FILE)) {
                properties.load(inputStream);
            }
            return properties.getProperty(key);
        } catch (IOException e) {
            WarpUtils.log(e.getMessage());
            return "";
        }
    }

    @Nullable
    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.log("Metadata fail", e);
            return null;
        }
    }

    private static String getStringMetadata(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // A missing Bundle gives "", while a Bundle without the key gives null.
        return null != metaData ? metaData.getString(key) : "";
    }

    private static boolean getBooleanMetadata(Context context, String key, boolean defaultValue) {
        Bundle metaData = getMetaData(context);
        return null != metaData ? metaData.getBoolean(key, defaultValue) : defaultValue;
    }

    private static int getIntMetadata(Context context, String key, int defaultValue) {
        Bundle metaData = getMetaData(context);
        return null != metaData ? metaData.getInt(key, defaultValue) : defaultValue;
    }

    @NonNull
    private static Drawable getLauncherIcon(Context context, Drawable defaultIcon) {
        // Only a failed package lookup uses defaultIcon; otherwise the drawable comes from the
        // app's manifest icon.
        int drawableRes;
        Drawable drawable;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            drawableRes = applicationInfo.icon;
            drawable = ContextCompat.getDrawable(context, drawableRes);
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.log("Metadata fail", e);
            drawable = defaultIcon;
        }

        return drawable;
    }

    private static int getPrimaryColor(Context context, int defaultColor) {
        int primaryColor;

        try {
            TypedValue typedValue = new TypedValue();
            // The TypedValue is freshly created, so its data field is 0 and that is what is passed
            // as the style resource.
            TypedArray typedArray = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimary});
            // Falls back to defaultColor when the theme does not resolve the primary color
            // attribute.
            primaryColor = typedArray.getColor(0, defaultColor);
            typedArray.recycle();
        } catch (UnsupportedOperationException ex) {
            WarpUtils.log(ex.getMessage());
            primaryColor = defaultColor;
        }

        return primaryColor;
    }

    //region Public methods

    public static String getCustomPushServiceClassName(Context context) {
        PackageInfo packageInfo;

        try {
            packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if(packageInfo != null) {
                ServiceInfo[] serviceInfos = packageInfo.services;
                if(serviceInfos != null && serviceInfos.length > 0) {
                    for (ServiceInfo serviceInfo : serviceInfos) {
                        // Matches a service whose manifest label is exactly this text and returns
                        // its class name. The method returns null when no service matches or the
                        // package lookup fails.
                        if (!TextUtils.isEmpty(serviceInfo.nonLocalizedLabel) && "warply_custom_gcm_intent_service".equals(serviceInfo.nonLocalizedLabel)) {
                            return serviceInfo.name;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.log(e.getMessage());
        }

        return null;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.log(e.getMessage());
        }

        // 0 marks a failed lookup, so callers cannot tell it from a real version code of 0.
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    public static boolean isInDevelopmentMode(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        boolean isDebuggable;

        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            // Masking keeps only the debuggable bit; a nonzero result means the app was built
            // debuggable.
            int debugFlag = applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE;
            applicationInfo.flags = debugFlag;
            isDebuggable = 0 != debugFlag;
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.log(e.getMessage());
            isDebuggable = false;
        }

        return isDebuggable;
    }

    //endregion

    //region Warply properties methods

    public static String getAppUuid(Context context) {
        return getWarplyProperty(context, KEY_UUID);
    }

    public static String getLanguage(Context context) {
        return getWarplyProperty(context, KEY_LANGUAGE);
    }

    public static String getMerchantId(Context context) {
        // String.valueOf turns an absent key into the text "null", so unlike the other getters
        // this one never returns null.
        return String.valueOf(getWarplyProperty(context, KEY_MERCHANT_ID));
    }

    public static String getLoginType(Context context) {
        return getWarplyProperty(context, KEY_LOGIN_TYPE);
    }

    public static String getDlUrlScheme(Context context) {
        return getWarplyProperty(context, KEY_DL_URL_SCHEME);
    }

    public static boolean isDebugMode(Context context) {
        // Boolean.parseBoolean is true only for "true" in any letter case; null, "" or any other
        // value give false.
        return Boolean.parseBoolean(getWarplyProperty(context, KEY_DEBUG));
    }

    public static String getBaseUrl(Context context) {
        return getWarplyProperty(context, KEY_BASE_URL);
    }

    public static String getVerifyUrl(Context context) {
        return getWarplyProperty(context, KEY_VERIFY_URL);
    }

    public static boolean isSendPackages(Context context) {
        // Same parsing as isDebugMode: anything but "true" disables sending packages.
        return Boolean.parseBoolean(getWarplyProperty(context, KEY_SEND_PACKAGES));
    }

    public static String getWebActionListenerClassName(Context context) {
        return getWarplyProperty(context, KEY_WEB_ACTION_HANDLER);
    }
    //endregion

    //region Progress/Loading UI methods

    public static int getProgressColor(Context context) {
        String progressColor = getWarplyProperty(context, KEY_PROGRESS_COLOR);
        int resId;

        // An empty or absent property skips the lookup; getIdentifier returns 0 for an unknown
        // name, hence the resId > 0 test.
        if (!TextUtils.isEmpty(progressColor)) {
            resId = context.getResources().getIdentifier(progressColor, "color", context.getPackageName());

            if (resId > 0)
                return ContextCompat.getColor(context, resId);
        }

        //  creating default color and material primary color
        int color = Color.parseColor("#384047");
        int materialPrimary = getPrimaryColor(context, color);
        // The theme color is rejected when it is 0 (transparent) or -1 (opaque white 0xFFFFFFFF).
        // For example, a theme whose primary is white still gets the default grey here.
        return materialPrimary != -1 && materialPrimary != 0 ? materialPrimary : color;
    }

    @NonNull
    public static Drawable getProgressDrawable(Context context) {
        String progressDrawable = getWarplyProperty(context, KEY_PROGRESS_DRAWABLE);
        int resId;

        if (!TextUtils.isEmpty(progressDrawable)) {
            resId = context.getResources().getIdentifier(progressDrawable, "drawable", context.getPackageName());

            if (resId > 0)
                return ContextCompat.getDrawable(context, resId);
        }

        // The Warply logo is built on every call but only shown when the launcher icon lookup
        // fails.
        Drawable warplyDrawable =
                new BitmapDrawable(context.getResources(), WarpUtils.getWarplyLogo());
        return getLauncherIcon(context, warplyDrawable);
    }

    //endregion

    //region Push UI

    public static int getPushColor(Context context) {
        String pushColor = getWarplyProperty(context, KEY_PUSH_COLOR);
        int resId;

        if (!TextUtils.isEmpty(pushColor)) {
            resId = context.getResources().getIdentifier(pushColor, "color", context.getPackageName());

            // Resolved by name in the app's package, as with the progress color, so a name that
            // has no matching color resource falls through to the theme color.
            if (resId > 0)
                return ContextCompat.getColor(context, resId);
        }

        //  creating default color and material primary color
        int color = Color.parseColor("#384047");
        int materialPrimary = getPrimaryColor(context, color);
        return materialPrimary != -1 && materialPrimary != 0 ? materialPrimary : color;
    }

    @DrawableRes
    public static int getPushIconResId(Context context) {
        String pushIcon = getWarplyProperty(context, KEY_PUSH_ICON);
        int resId;

        if (!TextUtils.isEmpty(pushIcon)) {
            // Returns the resource id rather than a Drawable, for callers that need an icon id.
            resId = context.getResources().getIdentifier(pushIcon, "drawable", context.getPackageName());

            if (resId > 0)
                return resId;
        }

        //  default system drawable
        return android.R.drawable.btn_star;
    }

    public static Uri getPushSoundUri(Context context) {
        String pushSound = getWarplyProperty(context, KEY_PUSH_SOUND);
        int resId;

        if (!TextUtils.isEmpty(pushSound)) {
            // The name must match a file in the app's raw resources.
            resId = context.getResources().getIdentifier(pushSound, "raw", context.getPackageName());

            if (resId > 0)
                return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + resId);
        }

        // An empty or unmatched sound name falls back to the device's default notification sound.
        return Settings.System.DEFAULT_NOTIFICATION_URI;
    }

    //endregion

}
