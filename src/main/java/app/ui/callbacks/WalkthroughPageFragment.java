/*
 * Fragment that builds one walkthrough pager page from its "introPageNumber" argument. It inflates
 * the page layout, picks an English or default image according to the configuration locale, and
 * sets an HTML-formatted description. Pages 0 to 2 are filled in. A negative or missing number
 * gives no view, and a larger number gives the layout without a chosen image or text.
 */
package app.ui.callbacks;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbLog;

public class WalkthroughPageFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // retrieve page number
        int pageNumber = this.getArguments().getInt("introPageNumber", -1);
        // -1 is the default for a missing key, so a missing argument and a negative number both
        // log an error and return null, which leaves the page with no view.
        if (pageNumber < 0)
        {
            TbLog.logError("invalid page number");
            return null;
        }

        // inflate the layout containing the subview for this pager page
        View result = inflater.inflate(R.layout.fragment_walkthrough_screen_page, container, false);

        // set a white background and look up the image and text views for this page
        result.findViewById(R.id.intro_screen_imageView).setBackgroundColor(Color.WHITE);
        ImageView imageView = result.findViewById(R.id.intro_screen_imageView);
        TextView textview = result.findViewById(R.id.intro_description_textView);

        // check the configuration language to load the matching image
        String language = this.getResources().getConfiguration().locale.toString();

        // choose an appropriate image and describe it with a text
        int descriptionId;
        // Page order: 0 shows image 03 with the cockpit text, 1 shows image 00 with the accounts
        // text, and 2 shows image 02 with the sign-files text.
        switch (pageNumber)
        {
            case 0:
                imageView.setImageResource(language.startsWith("en")
                        ? R.drawable.intro_screen_03_eng
                        : R.drawable.intro_screen_03);
                descriptionId = R.string.TourPageItem_Cockpit_Description;
                break;

            case 1:
                imageView.setImageResource(language.startsWith("en")
                        ? R.drawable.intro_screen_00_eng
                        : R.drawable.intro_screen_00);
                descriptionId = R.string.TourPageItem_Accounts_Description;
                break;

            case 2:
                imageView.setImageResource(language.startsWith("en")
                        ? R.drawable.intro_screen_02_eng
                        : R.drawable.intro_screen_02);
                descriptionId = R.string.TourPageItem_SignFiles_Description;
                break;

            default:
                TbLog.logError("no screen image for page number " + pageNumber);
                // Returns the inflated layout unchanged apart from the white background, because
                // descriptionId is not set on this path.
                return result;
        }
        textview.setText(Html.fromHtml(getString(descriptionId)));

        return result;
    }
}
