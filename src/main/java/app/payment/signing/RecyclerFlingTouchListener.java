package app.payment.signing;

import android.view.MotionEvent;
import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.DashboardActivity;

/**
 * Turns pull-to-refresh off while the balance list moves and back on when the touch ends or is
 * cancelled. On release it also attaches the snap helper to the balance list.
 */
public final class RecyclerFlingTouchListener implements View.OnTouchListener {
    public final DashboardActivity activity;

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        DashboardActivity a = this.activity;
        // swipeRefresh is looked up again on every touch event.
        a.swipeRefresh = a.findViewById(R.id.swiperefresh);

        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                a.swipeRefresh.setEnabled(true);
                break;
            case MotionEvent.ACTION_MOVE:
                a.swipeRefresh.setEnabled(false);
                break;
            case MotionEvent.ACTION_UP:
                a.swipeRefresh.setEnabled(true);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // attach the snap helper to the balance list; attaching to the same list again does
            // nothing, so repeating it on every release is harmless.
            a.snapHelper.attachToRecyclerView(a.balanceList);
        }

        // Returning false leaves the event to the list, so scrolling still works.
        return false;
    }

    public RecyclerFlingTouchListener(final DashboardActivity activity) {
        this.activity = activity;
    }
}
