package ly.warp.sdk.io.callbacks;

/**
 * Receives the outcome of an SDK call: the parsed result, or an error code (the body's status, an
 * HTTP status such as 401, or -1 when no answer came). Called on the main thread.
 */
public interface CallbackReceiver<T> {

    /**
     * Runs on the main thread, so views can be touched here directly.
     */
    void onSuccess(T result);

    void onFailure(int errorCode);
}
