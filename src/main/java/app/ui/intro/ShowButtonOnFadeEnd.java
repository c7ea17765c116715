/*
 * Listens to one fade. When that fade ends, it makes the hidden button visible and starts the next
 * fade on it. The stored animation is the next step, not the one that ended. The callback's
 * parameter has the same name as the field, so the code must use this.animation.
 */
package app.ui.intro;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

public class ShowButtonOnFadeEnd implements Animation.AnimationListener {
    public final AlphaAnimation animation;
    public final Button button;

    public ShowButtonOnFadeEnd(IntroFragment introFragment, Button button, AlphaAnimation animation) {
        this.button = button;
        this.animation = animation;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        button.setVisibility(View.VISIBLE);
        button.startAnimation(this.animation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
