package com.allevel.tembanking.ui.menu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.widget.ImageView;

import app.ui.LoggedInActivity;
import app.ui.callbacks.WalkthroughAnimationListener;
import app.ui.callbacks.WalkthroughFinishClickListener;
import app.ui.callbacks.WalkthroughPageFragment;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.widget.PageIndicator;

/**
 * Three-page walkthrough with a page indicator. It opens with the same 300 ms radius-to-0 card
 * animation as the update news screen.
 */
public class WalkthroughActivity extends LoggedInActivity {

	public ImageView backButton;
	public CardView cardView;
	public float cardRadius;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(locked){
			return;
		}
		setContentView(R.layout.activity_walkthrough);

		//get views
		backButton = (ImageView)findViewById(R.id.imageViewBackButton);
		cardView = (CardView) findViewById(R.id.cardView_walkthrough_layout);

		// Read before the animator is built, because the animation starts from this value.
		cardRadius = cardView.getRadius();

		backButton.setColorFilter(Color.WHITE);

		// Animate from the card radius down to 0
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(cardRadius, 0);
		valueAnimator.setDuration(300).addUpdateListener(new WalkthroughAnimationListener(this));
		valueAnimator.start();

		//add click listeners
		findViewById(R.id.imageViewBackButton).setOnClickListener(new WalkthroughFinishClickListener(this));

		//setup PagerAdapter
		WalkthroughPagerAdapter adapter = new WalkthroughPagerAdapter(getSupportFragmentManager());

		//the ViewPager
		ViewPager viewPager = (ViewPager)findViewById(R.id.intro_viewPager);
		viewPager.setAdapter(adapter);

		//the Indicator
		PageIndicator pageIndicator = (PageIndicator)findViewById(R.id.intro_pageIndicator);
		pageIndicator.setViewPager(viewPager);


	}


	//PagerAdapter
	public class WalkthroughPagerAdapter extends FragmentPagerAdapter{
		//total number of pages. It is used also for the page indicator size
		public final int NUM_PAGES = 3;


		public WalkthroughPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		/**
		 * Returns NUM_PAGES, so changing that constant changes the page count the pager and
		 * indicator see.
		 */
		@Override
		public int getCount() {
			return NUM_PAGES;
		}


		@Override
		public CharSequence getPageTitle(int position) {
			//hide the tab title bar text. We don't have one.
			return "no title needed";
		}


		/**
		 * A new WalkthroughPageFragment is built on every call. The position, 0 to NUM_PAGES-1, is
		 * passed under "introPageNumber", and the fragment must read that same key.
		 */
		@Override
		public Fragment getItem(int position) {
			//create new fragment here
			Fragment fragment;
			fragment = new WalkthroughPageFragment();

			//Pass page number to the fragment
			Bundle arguments = new Bundle();
			arguments.putInt("introPageNumber", position);
			fragment.setArguments(arguments);

			return fragment;
		}
	}
}
