/*
 * Opens UpdateNewsActivity from a MoreMenuActivity with a shared-element scene transition. The
 * given news card is the shared view, under a transition name read from a string resource.
 */
package app.payment.signing;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.MoreMenuActivity;
import com.allevel.tembanking.ui.menu.UpdateNewsActivity;

public final class NewsClickListener implements View.OnClickListener {
    public final MoreMenuActivity activity;
    public final CardView newsCard;

    public NewsClickListener(MoreMenuActivity activity, CardView newsCard) {
        this.activity = activity;
        this.newsCard = newsCard;
    }

    @Override
    public final void onClick(View view) {
        Activity host = activity;
        // makeSceneTransitionAnimation pairs newsCard with that name, so a view in the started
        // activity with the same transition name animates out of the card.
        host.startActivity(new Intent(host, UpdateNewsActivity.class),
                ActivityOptions.makeSceneTransitionAnimation(host, newsCard, host.getString(R.string.MoreMenu_News_Top)).toBundle());
    }
}
