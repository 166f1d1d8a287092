package ly.warp.sdk.io.callbacks;

/**
 * A CallbackReceiver whose callbacks do nothing by default, so a subclass overrides only what it
 * needs.
 */
public abstract class SimpleCallbackReceiver<T> implements CallbackReceiver<T> {

    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onFailure(int errorCode) {
    }
}
