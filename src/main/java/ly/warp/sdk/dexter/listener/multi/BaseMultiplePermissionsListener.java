/*
 * Supplies a Dexter multiple-permissions listener that ignores the result report and, when a
 * rationale would be shown, simply continues the request.
 */
package ly.warp.sdk.dexter.listener.multi;

import java.util.List;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

public class BaseMultiplePermissionsListener implements MultiplePermissionsListener {

  @Override
  public void onPermissionsChecked(MultiplePermissionsReport report) { }

  @Override
  public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                 PermissionToken token) {
    // Resumes the pending request so the system permission dialog appears without any in-app
    // explanation first.
    token.continuePermissionRequest();
  }
}
