/*
 * Resets the dashboard's four status cards (sent, sign, transmit, VEU) to a neutral state: each
 * card's inner view gets the light gray background and each card's content becomes invisible.
 * Every view is looked up by id on each run, and the results are used without a null check, so
 * each id must exist in the activity's current layout.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.DashboardActivity;

public class ResetCardColorsRunnable implements Runnable {
    public final DashboardActivity activity;

    public ResetCardColorsRunnable(DashboardActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        // Context.getColor(int) requires API level 23 or newer.
        activity.findViewById(R.id.cardView_inner_sent).setBackgroundColor(
                activity.getColor(
                        R.color.colorLightGray
                )
        );
        activity.findViewById(R.id.cardView_inner_sign).setBackgroundColor(
                activity.getColor(
                        R.color.colorLightGray
                )
        );
        activity.findViewById(R.id.cardView_inner_transmit).setBackgroundColor(
                activity.getColor(
                        R.color.colorLightGray
                )
        );
        activity.findViewById(R.id.cardView_inner_veu).setBackgroundColor(
                activity.getColor(
                        R.color.colorLightGray
                )
        );

        // INVISIBLE hides the content but keeps its space, so the card sizes stay the same.
        activity.findViewById(R.id.card_content_sent).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.card_content_sign).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.card_content_transmit).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.card_content_veu).setVisibility(View.INVISIBLE);
    }
}
