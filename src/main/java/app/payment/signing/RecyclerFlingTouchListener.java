package app.payment.signing;

import a.b.h.h.r1;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.DashboardActivity;

import java.util.ArrayList;
import java.util.List;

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

        // These are MotionEvent codes: 1 is ACTION_UP, 2 is ACTION_MOVE and 3 is ACTION_CANCEL.
        switch (event.getAction()) {
            case 3:
                a.swipeRefresh.setEnabled(true);
                break;
            case 2:
                a.swipeRefresh.setEnabled(false);
                break;
            case 1:
                a.swipeRefresh.setEnabled(true);
        }

        if (event.getAction() == 1) {
            // attach the snap helper to the balance list
            r1 snapHelper = a.snapHelper;
            RecyclerView balanceList = a.balanceList;
            RecyclerView attached = snapHelper.a;
            // The attach step runs only when the helper is bound to a different list, so repeating
            // it on every release is harmless.
            if (attached != balanceList) {
                // Unbinds the previous list first: its scroll listener is removed and its fling
                // listener is cleared.
                if (attached != null) {
                    RecyclerView.p scrollListener = snapHelper.c;
                    List<RecyclerView.p> scrollListeners = attached.h0;
                    if (scrollListeners != null) {
                        scrollListeners.remove(scrollListener);
                    }
                    snapHelper.a.setOnFlingListener(null);
                }
                snapHelper.a = balanceList;
                if (balanceList != null) {
                    // A fling listener already set on the balance list by another owner makes this
                    // throw IllegalStateException.
                    if (balanceList.getOnFlingListener() != null) {
                        throw new IllegalStateException("An instance of OnFlingListener already set.");
                    }
                    RecyclerView target = snapHelper.a;
                    RecyclerView.p scrollListener = snapHelper.c;
                    // The scroll-listener list is created on first use.
                    if (target.h0 == null) {
                        target.h0 = new ArrayList<>();
                    }
                    target.h0.add(scrollListener);
                    snapHelper.a.setOnFlingListener(snapHelper);
                    snapHelper.b = new Scroller(snapHelper.a.getContext(), new DecelerateInterpolator());
                    snapHelper.c();
                }
            }
        }

        // Returning false leaves the event to the list, so scrolling still works.
        return false;
    }

    public RecyclerFlingTouchListener(final DashboardActivity activity) {
        this.activity = activity;
    }
}
