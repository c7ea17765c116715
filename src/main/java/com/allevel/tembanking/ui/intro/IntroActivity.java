package com.allevel.tembanking.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import app.ui.intro.IntroFragment;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.QuitAppActivity;
import com.allevel.tembanking.ui.setup.LicenseAcceptActivity;
import com.allevel.tembanking.widget.PageIndicator;

/**
 * Activity used to show the user a short introduction describing some features of the app.
 * Users can swipe through the different pages of the introduction or tap the start button to continue.
 * The page adapter for the ViewPager is included in this Activity directly.
 */
public class IntroActivity extends FragmentActivity {

	/**
	 * Back quits the app instead of returning to an earlier screen.
	 */
	@Override
	public void onBackPressed() {
		// Quit the app.
		QuitAppActivity.startQuitActivity(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);

		// Prevent screenshots and screen recording of this activity
		int flags = WindowManager.LayoutParams.FLAG_SECURE;
		getWindow().setFlags(flags, flags);

		PageAdapter pageAdapter = new PageAdapter(getSupportFragmentManager());
		ViewPager viewPager     = (ViewPager) findViewById(R.id.intro_viewPager);
		viewPager.setAdapter(pageAdapter);

		PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.intro_pageIndicator);
		pageIndicator.setViewPager(viewPager);
	}

	/**
	 * Callback for the start button
	 *
	 * @param button - unused
	 */
	@SuppressWarnings("UnusedParameters")
	public void tappedStart(View button) {
		startActivity(new Intent(IntroActivity.this, LicenseAcceptActivity.class));
		// Finishing removes the intro from the back stack, so Back on the license screen does not
		// return here.
		finish();
	}

	/**
	 * PageAdapter to provide UI for the pages presented by the ViewPager.
	 * The actual UI is managed by IntroFragments.
	 */
	public class PageAdapter extends FragmentPagerAdapter {

		/**
		 * Create a new PageAdapter
		 *
		 * @param fm - The FragmentManager for interacting with Fragments associated with this activity.
		 */
		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Fixed page count, so getItem is only asked for positions 0 to 4.
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "no title needed";
		}

		/**
		 * Get the fragment associated with the given page.
		 *
		 * @param position - The index of the requested page.
		 * @return The fragment for the requested position.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment   = new IntroFragment();
			Bundle fragmentArgs = new Bundle();
			// Each IntroFragment reads its page from the "introPageNumber" argument, 0 to 4.
			// Arguments are kept when the system recreates the fragment, unlike constructor
			// parameters.
			fragmentArgs.putInt("introPageNumber", position);

			fragment.setArguments(fragmentArgs);

			return fragment;
		}
	}
}
