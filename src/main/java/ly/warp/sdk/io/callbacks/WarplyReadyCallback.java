package ly.warp.sdk.io.callbacks;

/**
 * Told by utils/WarplyInitializer, on the main thread, how the SDK start ended.
 */
public interface WarplyReadyCallback {

    /** The device is registered with the server. */
    void onWarplyReady();

    /** The device was not registered within the initializer's attempts. */
    void onWarplyInitTimeOut();

    /** The permissions asked by initWithPermissions were denied. */
    void onWarplyPermissionsDenied();
}
