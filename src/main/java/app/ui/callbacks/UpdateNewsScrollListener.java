/*
 * Recolors the update-news back button on every scroll change. It turns gray once the scroll
 * position passes the card height minus the button height and is white otherwise. The three
 * offsets are recomputed from the current view heights and stored on the activity each time.
 */
package app.ui.callbacks;

import android.graphics.Color;
import android.view.View;

import com.allevel.tembanking.ui.menu.UpdateNewsActivity;

public final class UpdateNewsScrollListener implements View.OnScrollChangeListener
{
    public final UpdateNewsActivity activity;

    public UpdateNewsScrollListener(UpdateNewsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onScrollChange(final View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        // scrollY describes the currently visible top pixel

        // calculate variables
        activity.scrollTopOffset = activity.backButton.getHeight();
        activity.scrollMidOffset = activity.cardView.getHeight();
        // For example, a 600 px card and a 100 px button give 500, so a scroll position of 501
        // turns the button gray and 500 keeps it white.
        activity.scrollBottomOffset = activity.scrollMidOffset - activity.scrollTopOffset;

        // change back button
        activity.backButton.setColorFilter(activity.scrollView.getScrollY() > activity.scrollBottomOffset
                ? Color.GRAY
                : Color.WHITE);
    }
}
