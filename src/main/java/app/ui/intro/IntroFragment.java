/*
 * Builds one intro page from the introPageNumber argument. Page 0 is a welcome page with a shimmer
 * and two fading titles, and page 4 is a closing page whose texts and start button fade in one
 * after another. Any other non-negative number uses the screen layout with an image, title and
 * description. Fades are chained through animation listeners: each one reveals the next hidden
 * view when the previous fade ends, and the last step of page 4 goes to IntroCompletedListener.
 */
package app.ui.intro;

import android.support.v4.app.Fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbLog;

public class IntroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // A missing argument falls back to -1, so an absent number and a negative one both end in
        // the error branch, and the fragment gets no view.
        int pageNumber = getArguments().getInt("introPageNumber", -1);
        if (pageNumber < 0)
        {
            TbLog.logError("invalid page number");
            return null;
        }

        View result = null;

        if (pageNumber == 0)
        {
            result = inflater.inflate( R.layout.fragment_intro_welcome_page, container, false);
            ShimmerFrameLayout shimmerFrameLayout = result.findViewById(R.id.intro_shimmerFrameLayout);
            // One shimmer sweep takes 2500 ms, with the mask turned clockwise 180 degrees, and it
            // starts on its own once shown.
            shimmerFrameLayout.setDuration(2500);
            shimmerFrameLayout.setAngle(ShimmerFrameLayout.MaskAngle.CW_180);
            shimmerFrameLayout.setAutoStart(true);

            TextView title01 = result.findViewById(R.id.intro_welcome_part01_textView);
            TextView title02 = result.findViewById(R.id.intro_welcome_part02_textView);

            //set animation sequence
            final AlphaAnimation animation1 = new AlphaAnimation(0.0f,1.0f);
            animation1.setDuration(1000);
            final AlphaAnimation animation2 = new AlphaAnimation(0.0f,1.0f);
            animation2.setDuration(1000);

            //set title02 invisible
            title02.setVisibility(View.INVISIBLE);
            // title02 stays hidden until animation1 on title01 ends. The listener then makes it
            // visible and fades it in with animation2, so it never appears before its own fade.
            animation1.setAnimationListener(new ShowTextOnFadeEnd(this, title02, animation2));

            title01.startAnimation(animation1);

        }
        else if (pageNumber == 4)
        {
            result = inflater.inflate( R.layout.fragment_intro_last_page, container, false);
            TextView description01 = result.findViewById(R.id.setup_done_explanation_textView);
            TextView description02 = result.findViewById(R.id.setup_done_explanation_textView2);
            TextView description03 = result.findViewById(R.id.description_textView);
            Button startButton = result.findViewById(R.id.intro_start_button);

            //set animation sequence
            final AlphaAnimation animation1 = new AlphaAnimation(0.0f,1.0f);
            animation1.setDuration(1000);
            final AlphaAnimation animation2 = new AlphaAnimation(0.0f,1.0f);
            animation2.setDuration(1000);
            final AlphaAnimation animation3 = new AlphaAnimation(0.0f,1.0f);
            animation3.setDuration(1000);

            //set description03 and the start button invisible
            description03.setVisibility(View.INVISIBLE);
            // description03 and the button start hidden, and each one is revealed by the listener
            // of the fade before it.
            startButton.setVisibility(View.INVISIBLE);
            animation1.setAnimationListener(new ShowSubtitleOnFadeEnd(this, description03, animation2));
            animation2.setAnimationListener(new ShowButtonOnFadeEnd(this, startButton, animation3));
            // The order is: animation1 ends and description03 fades in with animation2; that ends
            // and the start button fades in with animation3; that ends and IntroCompletedListener
            // runs.
            animation3.setAnimationListener(new IntroCompletedListener(this));

            // description01 and description02 share animation1, so they fade in together, and that
            // one animation's listener drives the rest of the chain.
            description01.startAnimation(animation1);
            description02.startAnimation(animation1);

        }
        else
        {
            result = inflater.inflate( R.layout.fragment_intro_screen_page, container, false);

            result.findViewById(R.id.intro_screen_imageView).setBackgroundColor(Color.WHITE);
            ImageView screenImage = result.findViewById(R.id.intro_screen_imageView);
            TextView title = result.findViewById(R.id.intro_title_textView);
            TextView description = result.findViewById(R.id.intro_description_textView);
            // A locale string such as en_US or en_GB starts with en and picks the English
            // screenshot. Any other language gets the default image.
            String systemLanguage = getResources().getConfiguration().locale.toString();


            switch (pageNumber)
            {
                case 1:
                    screenImage.setImageResource(systemLanguage.startsWith("en") ? R.drawable.intro_screen_03_eng : R.drawable.intro_screen_03);
                    title.setText(R.string.IntroScreen1_Title_Android);
                    description.setText(R.string.IntroScreen1_Description);
                    break;
                case 2:
                    screenImage.setImageResource(systemLanguage.startsWith("en") ? R.drawable.intro_screen_00_eng : R.drawable.intro_screen_00);
                    title.setText(R.string.IntroScreen2_Title_Android);
                    description.setText(R.string.IntroScreen2_Description);
                    break;
                case 3:
                    screenImage.setImageResource(systemLanguage.startsWith("en") ? R.drawable.intro_screen_02_eng : R.drawable.intro_screen_02);
                    title.setText(R.string.IntroScreen3_Title_Android);
                    description.setText(R.string.IntroScreen3_Description);
                    break;
                default:
                    // Only numbers above 4 reach this case. The screen layout is kept, but the
                    // image, title and description stay as the layout defines them.
                    TbLog.logError("no screen image for page number " + pageNumber);
            }

            // Line breaks are removed from whichever title was set, with no space put in their
            // place, so "Step\nTwo" becomes "StepTwo".
            title.setText(title.getText().toString().replace("\n",""));

        }




        return result;
    }


}
