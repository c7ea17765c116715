/*
 * Reveals a hidden text view once an earlier fade finishes. It sets the view VISIBLE so the
 * fade-in plays on a shown view, then starts the stored follow-up animation on it. this.animation
 * is needed because the callback's parameter has the same name.
 */
package app.ui.intro;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class ShowTextOnFadeEnd implements Animation.AnimationListener {
    public final AlphaAnimation animation;
    public final TextView view;

    public ShowTextOnFadeEnd(IntroFragment introFragment, TextView view, AlphaAnimation animation) {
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
