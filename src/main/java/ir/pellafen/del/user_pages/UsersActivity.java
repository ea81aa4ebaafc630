/*
 * Hosts the three user-list pages in a ViewPager with three header tabs whose heights animate to
 * mark the selected page. Tab clicks move the pager, and each page selection calls
 * prepareActivePage, which resizes the tabs; lastSelect records which tab was last grown so
 * selectTab knows which to shrink. The current page is saved in onSaveInstanceState and restored
 * on recreate, starting on the week page otherwise.
 */
package ir.pellafen.del.user_pages;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import ir.pellafen.del.MainActivity;
import ir.pellafen.del.R;

public class UsersActivity extends MainActivity implements View.OnClickListener {
	public static UsersActivity oInstance;
	UserFragAdapter fragAdapter;
	ViewPager fragPager;
	public static final String PAGER_POS = "pager_pos";
	View topAll;
	View topWeek;
	View topMonth;
	/**
	 * Starts at WEEK_TIME to match the default starting page.
	 */
	int lastSelect = UserFragAdapter.WEEK_TIME;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		oInstance = this;

		setContentView(R.layout.users_activity);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception e) {
		}
		topAll = findViewById(R.id.topAll);
		topWeek = findViewById(R.id.topWeek);
		topMonth = findViewById(R.id.topMonth);
		topAll.setOnClickListener(this);
		topWeek.setOnClickListener(this);
		topMonth.setOnClickListener(this);
		fragAdapter = new UserFragAdapter(getSupportFragmentManager());

		fragPager = (ViewPager) findViewById(R.id.pager);
		fragPager.setAdapter(fragAdapter);
		// With three pages, a limit of 3 keeps every page created and retained once built.
		fragPager.setOffscreenPageLimit(3);

		fragPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				prepareActivePage(pos);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		int pos = UserFragAdapter.WEEK_TIME;
		// getInt returns 0, the all-time page, if the key is missing.
		if (savedInstanceState != null)
			pos = savedInstanceState.getInt(PAGER_POS);
		fragPager.setCurrentItem(pos);
		// Sizes the tabs for the starting page directly rather than relying on the pager listener.
		prepareActivePage(pos);
		setActionEvents();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PAGER_POS, fragPager.getCurrentItem());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topAll:
			// Smooth scroll; the tab resize follows through onPageSelected.
			fragPager.setCurrentItem(UserFragAdapter.ALL_TIME, true);
			break;
		case R.id.topWeek:
			fragPager.setCurrentItem(UserFragAdapter.WEEK_TIME, true);
			break;
		case R.id.topMonth:
			fragPager.setCurrentItem(UserFragAdapter.MONTH_TIME, true);
			break;

		}
	}

	public void prepareActivePage(int pageNo) {
		selectTab(pageNo);
	}

	public void selectTab(int pos) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float d = metrics.density;
		// Heights are in dp converted to pixels and truncated: at density 1.5 the selected tab is
		// 75 px and the others 60 px.
		int selectedHeight = (int) (50 * d);
		int notSelectedHeight = (int) (40 * d);
		// Shrinks the previously grown tab first, then grows the tab for pos.
		switch (lastSelect) {
		case UserFragAdapter.ALL_TIME:
			setHeightOfView(topAll, notSelectedHeight);
			break;
		case UserFragAdapter.MONTH_TIME:
			setHeightOfView(topMonth, notSelectedHeight);
			break;
		case UserFragAdapter.WEEK_TIME:
			setHeightOfView(topWeek, notSelectedHeight);
			break;

		}
		switch (pos) {
		case UserFragAdapter.ALL_TIME:
			setHeightOfView(topAll, selectedHeight);
			break;
		case UserFragAdapter.MONTH_TIME:
			setHeightOfView(topMonth, selectedHeight);
			break;
		case UserFragAdapter.WEEK_TIME:
			setHeightOfView(topWeek, selectedHeight);
			break;

		}
		lastSelect = pos;
	}

	/**
	 * set height of view to the passed height with animation
	 * 
	 * @param view
	 * @param newHeight
	 */
	private void setHeightOfView(final View view, int newHeight) {
		final LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) view
				.getLayoutParams());
		// Skips the animation when the view already has the target height.
		if (params.height == newHeight)
			return;
		final int initial = params.height;
		// Positive when shrinking; growing from 80 to 100 px gives -20.
		final int diff = initial - newHeight;
		final Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) view
						.getLayoutParams());
				// Moves linearly from initial to the target: with initial 80 and diff -20, halfway
				// gives 80 - (-10) = 90 px.
				params.height = initial - (int) (diff * interpolatedTime);
				view.setLayoutParams(params);

			}
		};

		// The resize runs over 500 ms.
		animation.setDuration(500);
		view.startAnimation(animation);
	}

}
