package ly.warp.sdk.io.callbacks;

/**
 * Told by utils/managers/WarplyHealthManager each time a step is counted.
 */
public interface WarplyHealthCallback {

    /**
     * Called for every counted step, so it can run often.
     */
    void onStepCount(long steps);
}
