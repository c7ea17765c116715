/*
 * Animator listener that sets the update-news card's corner radius to each animated value. The
 * animator must produce floats, because an integer value would fail the cast and throw.
 */
package app.ui.callbacks;

import android.animation.ValueAnimator;

import com.allevel.tembanking.ui.menu.UpdateNewsActivity;

public final class UpdateNewsAnimationListener implements ValueAnimator.AnimatorUpdateListener
{
    public final UpdateNewsActivity activity;

    public UpdateNewsAnimationListener(UpdateNewsActivity activity)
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
