/*
 * Callback pair reporting whether a step was accepted or rejected.
 */
package app.ui.guard;

public interface StepCallback {

    void onAccepted();

    void onRejected();
}
