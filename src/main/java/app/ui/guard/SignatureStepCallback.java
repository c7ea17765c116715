package app.ui.guard;

/**
 * Adds nothing to StepCallback; implementers supply only its two methods.
 */
public interface SignatureStepCallback extends StepCallback {

}
