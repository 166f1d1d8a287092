package ly.warp.sdk.io.models;

/**
 * Posted on the EventBus when the campaign web view turns the steps shortcut on or off.
 */
public class WarplyPacingEventModel {

    /**
     * Starts false, so an event posted without setVisible(true) reads as hidden.
     */
    private boolean visible = false;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
