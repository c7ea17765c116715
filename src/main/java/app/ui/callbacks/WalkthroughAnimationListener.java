/*
 * Animator listener that sets the walkthrough card's corner radius to each animated value. The
 * animator must produce floats, because an integer value would fail the cast and throw.
 */
package app.ui.callbacks;

import android.animation.ValueAnimator;

import com.allevel.tembanking.ui.menu.WalkthroughActivity;

public final class WalkthroughAnimationListener implements ValueAnimator.AnimatorUpdateListener
{
    public final WalkthroughActivity activity;

    public WalkthroughAnimationListener(WalkthroughActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation)
    {
        float value = (float) animation.getAnimatedValue();

        // animate elements
        activity.cardView.setRadius(value);
    }
}
