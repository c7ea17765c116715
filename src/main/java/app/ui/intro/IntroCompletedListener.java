package app.ui.intro;

import android.view.animation.Animation;

/**
 * Listens to the last fade of the intro's last page, the start button's. Nothing follows it.
 */
public class IntroCompletedListener implements Animation.AnimationListener {

    public IntroCompletedListener(IntroFragment introFragment) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
