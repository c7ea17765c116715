package app.ui.guard;

/**
 * Reports one of two outcomes, onAccepted or onRejected.
 */
public interface OverlayCallback {

    void onAccepted();

    void onRejected();
}
