package app.ui.guard;

/**
 * Adds nothing to OverlayCallback; implementers supply only its two methods.
 */
public interface OverlayListener extends OverlayCallback {

}
