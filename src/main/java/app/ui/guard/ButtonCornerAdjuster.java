/*
 * Switches a button between a flat, edge-to-edge look and an inset, rounded look by editing its
 * existing layout params and background drawable in place.
 */
package app.ui.guard;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.widget.Button;

import com.allevel.tembanking.ui.LoginActivity;

public class ButtonCornerAdjuster {
    public GradientDrawable background;
    public ConstraintLayout.LayoutParams layoutParams;
    public Button button;
    public Context context;

    public ButtonCornerAdjuster(Button button, Context context) {
        this.button = button;
        this.context = context;

        // These casts require the button to sit in a ConstraintLayout and to have a
        // GradientDrawable background; otherwise the constructor throws ClassCastException.
        layoutParams = (ConstraintLayout.LayoutParams) button.getLayoutParams();
        background = (GradientDrawable) this.button.getBackground();
    }

    public void setFlatStyle(boolean flatStyle) {
        if (flatStyle) {
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
            layoutParams.bottomMargin = 0;
            button.setLayoutParams(layoutParams);
            background.setCornerRadius(0);
        } else {
            // Rounded style uses 30 dp side margins, a 40 dp bottom margin and an 8 dp corner
            // radius, each converted to pixels for this context.
            layoutParams.setMarginStart(LoginActivity.dpToPx(30, context));
            layoutParams.setMarginEnd(LoginActivity.dpToPx( 30, context));
            layoutParams.bottomMargin = LoginActivity.dpToPx( 40, context);
            button.setLayoutParams(layoutParams);
            background.setCornerRadius(LoginActivity.dpToPx( 8, context));
        }
        button.setBackground(background);
    }
}
