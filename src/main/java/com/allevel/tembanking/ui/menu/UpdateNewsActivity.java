/*
 * Shows the "new in this version" screen for a logged-in user. It stores its key views and the
 * card's starting corner radius in public fields, so the scroll, animation and back-click callback
 * objects, which are all given this activity, can reach them. On creation it picks a German or
 * English image by locale, renders the HTML description and starts a 300 ms animation of the
 * corner radius down to 0.
 */
package com.allevel.tembanking.ui.menu;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.LoggedInActivity;
import app.ui.callbacks.UpdateNewsAnimationListener;
import app.ui.callbacks.UpdateNewsFinishClickListener;
import app.ui.callbacks.UpdateNewsScrollListener;

import com.allevel.sbusiness.R;

public class UpdateNewsActivity extends LoggedInActivity {

	public ImageView backButton;
	public ImageView newInThisVersionImage;
	public CardView cardView;
	public ScrollView scrollView;
	/**
	 * Public so that the callback objects holding this activity can read or set them; they are not
	 * assigned here.
	 */
	public int scrollTopOffset;
	public int scrollMidOffset;
	public int scrollBottomOffset;
	public float cardRadius;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (locked) {
			return;
		}
		setContentView(R.layout.activity_update_news);

		//get views
		backButton = (ImageView) findViewById(R.id.imageViewBackButton);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		cardView = (CardView) findViewById(R.id.cardView_updateNews_layout);
		newInThisVersionImage = (ImageView) findViewById(R.id.imageViewNewInThisVersion);

		// Read before the animator is built, because the animation starts from this value.
		cardRadius = cardView.getRadius();

		backButton.setColorFilter(Color.WHITE);

		// Show localized image for language
		String language = getResources().getConfiguration().locale.toString();
		// Locale strings such as "de_DE" or "de" select the German image; any other locale gets
		// the English one.
		if (language.startsWith("de")) {
			newInThisVersionImage.setImageResource(R.drawable.news_image_de);
		} else {
			newInThisVersionImage.setImageResource(R.drawable.news_image_en);
		}


		// Create Scroll Listener
		UpdateNewsScrollListener updateNewsScrollListener = new UpdateNewsScrollListener(this);
		scrollView.setOnScrollChangeListener(updateNewsScrollListener);


		TextView textViewDescription = (TextView) findViewById(R.id.textView_Description);
		String description = getString(R.string.UpdateNews_description);
		// The string resource contains HTML markup, which fromHtml turns into styled text.
		textViewDescription.setText(Html.fromHtml(description));

		// Example: a radius of 16 yields values running from 16 to 0 over 300 ms, each passed to
		// the update listener.
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(cardRadius, 0);
		valueAnimator.setDuration(300).addUpdateListener(new UpdateNewsAnimationListener(this));
		valueAnimator.start();

		//add click listeners
		findViewById(R.id.imageViewBackButton).setOnClickListener(new UpdateNewsFinishClickListener(this));
	}


}
