/*
 * Opens the walkthrough screen from the more menu with a shared-element transition that starts
 * from the given card view.
 */
package app.payment.signing;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.MoreMenuActivity;
import com.allevel.tembanking.ui.menu.WalkthroughActivity;

public final class WalkthroughClickListener implements View.OnClickListener {

    public final MoreMenuActivity activity;
    public final CardView cardView;

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(this.activity, WalkthroughActivity.class);
        // The transition name comes from a string resource. It must match the shared view's name
        // in both screens, or no shared-element animation plays.
        Bundle options = ActivityOptions.makeSceneTransitionAnimation(this.activity, this.cardView, this.activity.getString(R.string.MoreMenu_Walkthrough_Top)).toBundle();
        this.activity.startActivity(intent, options);
    }

    public WalkthroughClickListener(MoreMenuActivity moreMenuActivity, CardView cardView) {
        this.activity = moreMenuActivity;
        this.cardView = cardView;
    }
}
