/*
 * When the fade it listens to ends, it makes the text view visible and fades it in with the stored
 * animation. IntroFragment gives that animation its own listener to carry the chain on. The
 * callback's parameter shadows the field, hence this.animation.
 */
package app.ui.intro;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class ShowSubtitleOnFadeEnd implements Animation.AnimationListener {
    public final AlphaAnimation animation;
    public final TextView view;

    public ShowSubtitleOnFadeEnd(IntroFragment introFragment, TextView view, AlphaAnimation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(this.animation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
