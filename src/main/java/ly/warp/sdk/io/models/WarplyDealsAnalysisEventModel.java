package ly.warp.sdk.io.models;

/**
 * Posted on the EventBus when the wallet's deals banner is pressed.
 */
public class WarplyDealsAnalysisEventModel {

    /**
     * Starts false, so an event posted without setPressed(true) reads as not pressed.
     */
    private boolean pressed = false;

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

}
