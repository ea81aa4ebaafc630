/*
 * Hosts the main screen: a ViewPager of five post-list pages under a row of tab headers, plus
 * startup work. onCreate checks login, requests app info (the reply returns through handleJSON to
 * offer an update), posts stats and shows a one-time changes dialog and tutorial before wiring
 * tabs and pager. Tab clicks move the pager, and page changes call selectTab, which animates
 * header heights using lastSelect. Back handling pops the parent's backFrags stack, then closes
 * the right drawer, then asks before exiting.
 */
package ir.pellafen.del;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import ir.pellafen.del.auth.SessionManager;
import ir.pellafen.del.dialog.OkDialog;
import ir.pellafen.del.dialog.OnNoClick;
import ir.pellafen.del.dialog.YesNoDialog;
import ir.pellafen.del.post_lists.DelListFrag;
import ir.pellafen.del.post_lists.HadisListFrag;
import ir.pellafen.del.post_lists.HotListFrag;
import ir.pellafen.del.post_lists.MonasebatListFrag;
import ir.pellafen.del.post_lists.TalkListFrag;
import ir.pellafen.del.posts.Post;
import ir.pellafen.del.posts.PostFragAdapter;
import ir.pellafen.del.settings.Settings;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.DownloadAppTask;
import ir.pellafen.del.tasks.GetJsonTask;
import ir.pellafen.del.tasks.SetStatOnWeb;
import ir.pellafen.del.utils.VersionTools;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstActivity extends MainActivity implements OnClickListener,
		Callback {

	/**
	 * Bundle key under which onSaveInstanceState stores the pager page and onCreate reads it back.
	 */
	public static final String PAGER_POS = "pager_pos";
	PostFragAdapter fragAdapter;
	ViewPager fragPager;

	View hot, del, talk, hadis, monasebat;
	/**
	 * Static reference set in onCreate; the anonymous dialogs, tasks and tutorial listener use it
	 * as their Context.
	 */
	public static FirstActivity oInstance;
	/**
	 * Tab whose header is currently tall; selectTab shrinks it before growing the new one. It
	 * starts as HOT_POS, so the first selectTab call shrinks the hot header even when another tab
	 * is restored.
	 */
	int lastSelect = PostFragAdapter.HOT_POS;
	/**
	 * Step counter for the tutorial overlay, advanced once per click on its views; 0 to 4 swap
	 * steps, 5 dismisses it.
	 */
	int tutorialState = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the current page lets a recreated activity reopen on the same tab instead of the
		// default one.
		outState.putInt(PAGER_POS, fragPager.getCurrentItem());
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before the tasks and dialogs below, which all receive oInstance.
		oInstance = this;
		setContentView(R.layout.main_activity);

		auth.checkLogin();

		// Request type 2 with "get"; this activity is the Callback, so the reply reaches
		// handleJSON and a failure reaches the empty onFailRequest.
		new GetJsonTask(oInstance, "app_info", FirstActivity.this,
				2, "get").execute();
		new SetStatOnWeb(oInstance).execute();
		// dialog feature v13
		if (Settings.getBoolean(oInstance,
				Settings.FIRST_LAUNCH_V13, true)) {

			OkDialog okDialog = new OkDialog(
					oInstance,
					"تغییرات این نسخه: \r\n "
							+ "\r\n"
							+ "* افزودن بخش های جدید بحث، حدیث، مناسبت و داغ به نرم افزار \r\n "
							+ "\r\n"
							+ "* تغییر کلی گرافیک نرم افزار \r\n "
							+ "\r\n"
							+ "* افزودن جستجو در میان افراد و پست ها \r\n "
							+ "\r\n"
							+ "* افزودن قسمت کاربران فعال به نرم افزار \r\n "
							+ "\r\n"
							+ "* افزودن امکان تغییر تنظیمات به نرم افزار \r\n "
							+ "\r\n"
							+ "* بروزرسانی نظرها هر چند لحظه یک بار \r\n "
							+ "\r\n"
							+ "* تغییر ترتیب نظرها به صورت نزولی \r\n "
							+ "\r\n"
							+ "* اضافه کردن امکان مشاهده تعداد پست ها و نظرات و آخرین فعالیت یک کاربر \r\n "
							+ "\r\n"
							+ "* رفع باگ ها و چندین تغییر جزئی \r\n ",
					14) {

				@Override
				public void onOkClick() {

				}
			};
			okDialog.show();

			// The flag is cleared right after show, so the dialog appears only on the first launch
			// that reads true.
			Settings.setBoolean(oInstance,
					Settings.FIRST_LAUNCH_V13, false);
		}

		// tutorial on first start
		if (Settings.getBoolean(oInstance,
				Settings.FIRST_TUTORIAL, true)) {

			startTutorial();
			Settings.setBoolean(oInstance,
					Settings.FIRST_TUTORIAL, false);
		}

		try {
			// Replaces the thread policy with one that permits everything, so main-thread calls
			// StrictMode would flag, such as network or disk access, are not reported or
			// penalized. Any exception here is swallowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception e) {
		}

		hot = findViewById(R.id.hot);
		del = findViewById(R.id.del);
		talk = findViewById(R.id.talk);
		hadis = findViewById(R.id.hadis);
		monasebat = findViewById(R.id.monasebat);

		hot.setOnClickListener(this);
		del.setOnClickListener(this);
		talk.setOnClickListener(this);
		hadis.setOnClickListener(this);
		monasebat.setOnClickListener(this);

		// Initialize the PostFragAdapter, and set it to use the pager
		fragAdapter = new PostFragAdapter(getSupportFragmentManager());
		fragPager = (ViewPager) findViewById(R.id.pager);

		fragPager.setAdapter(fragAdapter);

		// Set the number of pages that should be retained to either side of the
		// current page in the view hierarchy in an idle state. Pages beyond
		// this limit will be recreated from the PostFragAdapter when needed.

		fragPager.setOffscreenPageLimit(5);

		fragPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				prepareActivePage(position);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// The default tab from Settings applies on a fresh start; a saved state overrides it with
		// the page that was shown.
		int currentPos = Settings.getDefaultTab(oInstance);
		if (savedInstanceState != null) {
			currentPos = savedInstanceState.getInt(PAGER_POS);
		}
		fragPager.setCurrentItem(currentPos);

		// Sizes the header for the initial page directly rather than relying on the page listener.
		prepareActivePage(currentPos);
		setActionEvents();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean val = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first unwinds the parent's backFrags stack, redisplaying the popped view and
			// consuming the key.
			if (!backFrags.isEmpty()) {

				int pos = backFrags.pop();
				displayView(pos);

				val = true;
			} else if (getmDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
				getmDrawerLayout().closeDrawer(Gravity.RIGHT);
				// Returns false here, so the key is reported as not consumed even though the
				// drawer was closed.
				val = false;
			} else {
				Dialog yesNoDialog = null;
				// Once the user has chosen to rate, a plain exit confirmation is shown; until then
				// the dialog asks for a rating, where No exits and Yes records the choice and
				// opens the store page.
				if (Settings.isRateDeliver(this)) {
					yesNoDialog = new YesNoDialog(this,
							"آیا قصد خروج از نرم افزار را دارید؟") {

						@Override
						public void onYesClick() {
							FirstActivity.this.finish();

						}
					};
				} else
					yesNoDialog = new YesNoDialog(this,
							"به ما امتیاز دهید:", "الان", "بعدا",
							new OnNoClick() {

								@Override
								public void onNo() {
									FirstActivity.this.finish();

								}
							}) {

						@Override
						public void onYesClick() {
							Settings.setRateDeliver(oInstance);
							try {

								Intent intent = new Intent(
										Intent.ACTION_EDIT);
								// Opens this package's details page in a store app; if
								// startActivity throws, for example when that app is absent, the
								// exception is ignored and the activity stays open.
								intent.setData(Uri.parse("bazaar://details?id="
										+ getPackageName()));
								intent.setPackage("com.farsitel.bazaar");
								startActivity(intent);

							} catch (Exception e) {
							}
						}
					};

				yesNoDialog.show();
				val = true;
			}
		} else {
			// Other keys keep the parent behavior.
			val = super.onKeyDown(keyCode, event);
		}
		return val;
	}

	@Override
	public void onBackPressed() {

		if (!backFrags.isEmpty()) {

			int pos = backFrags.pop();
			displayView(pos);

		} else if (getmDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
			getmDrawerLayout().closeDrawer(Gravity.RIGHT);

		} else {
			Dialog yesNoDialog = null;
			if (Settings.isRateDeliver(this)) {
				yesNoDialog = new YesNoDialog(this,
						"آیا قصد خروج از نرم افزار را دارید؟") {

					@Override
					public void onYesClick() {
						FirstActivity.this.finish();

					}
				};
			} else
				yesNoDialog = new YesNoDialog(this,
						"به ما امتیاز دهید:", "الان", "بعدا", new OnNoClick() {

							@Override
							public void onNo() {
								FirstActivity.this.finish();

							}
						}) {

					@Override
					public void onYesClick() {
						Settings.setRateDeliver(oInstance);
						try {

							Intent intent = new Intent(Intent.ACTION_EDIT);
							intent.setData(Uri.parse("bazaar://details?id="
									+ getPackageName()));
							intent.setPackage("com.farsitel.bazaar");
							startActivity(intent);

						} catch (Exception e) {
						}
					}
				};

			yesNoDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Each header maps to its PostFragAdapter position; the smooth scroll fires
		// onPageSelected, which resizes the headers.
		switch (v.getId()) {
		case R.id.del:
			fragPager.setCurrentItem(PostFragAdapter.DEL_POS, true);

			break;

		case R.id.talk:
			fragPager.setCurrentItem(PostFragAdapter.TALK_POS, true);
			break;

		case R.id.hadis:
			fragPager.setCurrentItem(PostFragAdapter.HADIS_POS, true);
			break;
		case R.id.monasebat:
			fragPager.setCurrentItem(PostFragAdapter.MONASEBAT_POS, true);
			break;
		case R.id.hot:
			fragPager.setCurrentItem(PostFragAdapter.HOT_POS, true);
			break;
		}

	}

	public void prepareActivePage(int pos) {
		selectTab(pos);

	}

	/**
	 * Heights are dp times screen density; at density 2.0 the selected header gets 100 px and the
	 * previous one 80 px. The old header shrinks before the new one grows, and lastSelect is
	 * updated last so the next call knows which to shrink.
	 */
	public void selectTab(int position) {

		float scale = getResources().getDisplayMetrics().density;

		int h = (int) (50 * scale);
		int smallH = (int) (40 * scale);

		switch (lastSelect) {
		case PostFragAdapter.MONASEBAT_POS:
			setHeightOfView(monasebat, smallH);
			break;
		case PostFragAdapter.HADIS_POS:
			setHeightOfView(hadis, smallH);
			break;
		case PostFragAdapter.TALK_POS:
			setHeightOfView(talk, smallH);
			break;
		case PostFragAdapter.DEL_POS:
			setHeightOfView(del, smallH);
			break;
		case PostFragAdapter.HOT_POS:
			setHeightOfView(hot, smallH);
			break;

		}

		switch (position) {
		case PostFragAdapter.MONASEBAT_POS:
			setHeightOfView(monasebat, h);
			break;
		case PostFragAdapter.HADIS_POS:
			setHeightOfView(hadis, h);
			break;
		case PostFragAdapter.TALK_POS:
			setHeightOfView(talk, h);
			break;
		case PostFragAdapter.DEL_POS:
			setHeightOfView(del, h);
			break;
		case PostFragAdapter.HOT_POS:
			setHeightOfView(hot, h);
			break;

		}

		lastSelect = position;

	}

	/**
	 * Animates the LinearLayout height from its current value to value over 500 ms by resetting
	 * layout params each frame; from 80 to 100, diff is -20 and at half time the height is 80 -
	 * (-10) = 90. Nothing happens if the height already equals value, and the params must be
	 * LinearLayout.LayoutParams or the cast throws.
	 */
	private void setHeightOfView(final View view, final int value) {
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		if (lp.height != value) {
			final int initial = lp.height;
			final int diff = initial - value;
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {

					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view
							.getLayoutParams();

					lp.height = initial - (int) (diff * interpolatedTime);
					view.setLayoutParams(lp);
				}
			};

			a.setDuration(500);
			view.startAnimation(a);
		}
	}

	@Override
	public void handleJSON(String response, int requestType)
			throws JSONException, StringIndexOutOfBoundsException {

		// Keeps the text from the first "{" through the last "}", dropping surrounding non-JSON
		// text; if a brace is missing the indices make substring throw
		// StringIndexOutOfBoundsException, which this method declares. A missing v, s, c or l key
		// throws JSONException.
		JSONObject parser = new JSONObject(response.substring(
				response.indexOf("{"), response.lastIndexOf("}") + 1));

		final String version = parser.getString("v");
		String size = parser.getString("s");
		String changes = parser.getString("c");
		final String link = parser.getString("l");
		// The changes text is stored even when no update is offered.
		Settings.setLastChanges(oInstance, changes);
		try {
			String currentVersion = getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName.trim();
			String newVersion = version.trim();
			// The dialog appears only when VersionTools.isNewer reports the server version newer
			// than the installed versionName; Yes starts DownloadAppTask with the link and
			// version.
			if (VersionTools.isNewer(currentVersion, newVersion)) {
				YesNoDialog yes = new YesNoDialog(this,
						"نسخه جدید موجود است: \r\nنسخه " + version + "  با حجم  " + size
								+ " \r\n\r\nتغییرات:\r\n" + changes
								+ "\r\n آیا مایلید این بروزرسانی دانلود شود؟") {

					@Override
					public void onYesClick() {
						new DownloadAppTask(oInstance, link, version).execute();

					}
				};
				yes.show();
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailRequest(int requestType, GetJsonTask jsonTask) {

	}

	/**
	 * Passes the post to every list fragment class's static updateListData so all five tabs
	 * reflect the same change.
	 */
	public static void updateListData(Post post) {
		DelListFrag.updateListData(post);
		HadisListFrag.updateListData(post);
		HotListFrag.updateListData(post);
		MonasebatListFrag.updateListData(post);
		TalkListFrag.updateListData(post);
	}

	/**
	 * Inflates the tutorial layout over rLayout; main_step and next share one listener that steps
	 * from step1 to step6 by fading out the current step and fading in the next.
	 */
	private void startTutorial() {
		final ViewGroup mainLayout = (ViewGroup) findViewById(R.id.rLayout);

		final ViewGroup row = (ViewGroup) getLayoutInflater().inflate(
				R.layout.tutorial, mainLayout, false);

		mainLayout.addView(row);
		// for fade in
		Animation animFadein = AnimationUtils.loadAnimation(this,
				R.anim.fade_in);

		final View wait = row.findViewById(R.id.main_step);
		View next = row.findViewById(R.id.next);

		OnClickListener onClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tutorialState == 0) {

					Animation animFadein = AnimationUtils.loadAnimation(
							oInstance, R.anim.fade_in);

					Animation animFadeOut = AnimationUtils.loadAnimation(
							oInstance, R.anim.fade_out);

					View old = findViewById(R.id.step1);
					old.startAnimation(animFadeOut);

					View wait = findViewById(R.id.step2);
					wait.setVisibility(View.VISIBLE);
					wait.startAnimation(animFadein);

				} else if (tutorialState == 1) {

					Animation animFadein = AnimationUtils.loadAnimation(
							oInstance, R.anim.fade_in);

					Animation animFadeOut = AnimationUtils.loadAnimation(
							oInstance, R.anim.fade_out);

					View old = findViewById(R.id.step2);
					old.startAnimation(animFadeOut);

					View wait = findViewById(R.id.step3);
					wait.setVisibility(View.VISIBLE);
					wait.startAnimation(animFadein);

				} else if (tutorialState == 2) {

					Animation animFadein = AnimationUtils.loadAnimation(
							oInstance, R.anim.fade_in);

					Animation animFadeOut = AnimationUtils.loadAnimation(
							oInstance, R.anim.fade_out);

					View old = findViewById(R.id.step3);
					old.startAnimation(animFadeOut);

					View wait = findViewById(R.id.step4);
					wait.setVisibility(View.VISIBLE);
					wait.startAnimation(animFadein);

				} else if (tutorialState == 3) {

					Animation animFadein = AnimationUtils.loadAnimation(
							oInstance, R.anim.fade_in);

					Animation animFadeOut = AnimationUtils.loadAnimation(
							oInstance, R.anim.fade_out);

					View old = findViewById(R.id.step4);
					old.startAnimation(animFadeOut);

					View wait = findViewById(R.id.step5);
					wait.setVisibility(View.VISIBLE);
					wait.startAnimation(animFadein);

				} else if (tutorialState == 4) {

					Animation animFadein = AnimationUtils.loadAnimation(
							oInstance, R.anim.fade_in);

					Animation animFadeOut = AnimationUtils.loadAnimation(
							oInstance, R.anim.fade_out);

					View old = findViewById(R.id.step5);
					old.startAnimation(animFadeOut);

					View wait = findViewById(R.id.step6);
					wait.setVisibility(View.VISIBLE);
					wait.startAnimation(animFadein);

				} else if (tutorialState == 5) {
					// The final click removes the overlay and opens the right drawer; after 2000
					// ms it closes the drawer and opens the login page if SessionManager reports
					// no login.
					wait.setVisibility(View.GONE);
					mainLayout.removeView(row);

					getmDrawerLayout().openDrawer(Gravity.RIGHT);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getmDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
								getmDrawerLayout().closeDrawer(Gravity.RIGHT);
							}
							SessionManager sessionManager = new SessionManager(
									oInstance);
							if (!sessionManager.isLoggedIn())
								auth.loginPage();
						}
					}, 2000);

				}
				// Incremented on every click, including the last, so later clicks match no branch.
				tutorialState++;

			}
		};

		wait.setOnClickListener(onClick);
		next.setOnClickListener(onClick);

	}
}
