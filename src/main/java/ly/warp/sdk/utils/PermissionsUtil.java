/*
 * Wraps one Dexter multi-permission request. The constructor fixes the permissions and falls back
 * to fine and coarse location when none are given. requestNeeded checks them against the current
 * grants, and requestPermissions asks for them and reports the outcome to the callback. The
 * callback may be null, in which case results and errors are dropped.
 */
package ly.warp.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;

import java.util.List;

import ly.warp.sdk.dexter.listener.multi.BaseMultiplePermissionsListener;

/**
 * Asks the user for runtime permissions through Dexter and reports the result; with no
 * permissions given it asks for the location ones.
 */
public class PermissionsUtil {

    /**
     * Receives the outcome of requestPermissions: granted only when every permission was granted,
     * denied with the refused responses otherwise, and error for Dexter's own errors.
     */
    public interface PermissionCallback {
        void onPermissionDenied(List<PermissionDeniedResponse> denied);

        void onPermissionsGranted();

        void onError(DexterError error);
    }

    private static final String[] DEFAULT_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private final Context mContext;
    private final PermissionCallback mCallback;
    private final String[] mPermissions;

    public PermissionsUtil(Context context, PermissionCallback callback, String... permissions) {
        mContext = context;
        mCallback = callback;
        // A null or empty varargs list means the location defaults; any other array is kept as
        // given.
        mPermissions = (permissions == null || permissions.length == 0) ? DEFAULT_PERMISSIONS : permissions;
    }

    /**
     * @return true when any of the permissions is not granted yet
     */
    public boolean requestNeeded() {
        // Stops at the first permission that is not granted, and returns false only when all of
        // them are granted.
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    public void requestPermissions() {
        Dexter.withContext(mContext)
                .withPermissions(mPermissions)
                .withListener(new BaseMultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (mCallback == null)
                            return;
                        // One refusal among several permissions takes the denied branch, which is
                        // handed only the refused responses.
                        if (report.areAllPermissionsGranted())
                            mCallback.onPermissionsGranted();
                        else
                            mCallback.onPermissionDenied(report.getDeniedPermissionResponses());
                    }
                })
                .withErrorListener(error -> {
                    // Errors are dropped when there is no callback, the same as results.
                    if (mCallback != null)
                        mCallback.onError(error);
                })
                .check();
    }
}
