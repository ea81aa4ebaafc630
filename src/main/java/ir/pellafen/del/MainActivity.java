/*
 * Base activity that the app's screens extend. onCreate creates an AuthHandler with this activity
 * as both context and LoginListener, sets up the shared image loader, and relaxes the main
 * thread's StrictMode policy. Subclasses set their own layout and then call setActionEvents, which
 * wires whichever drawer and toolbar views that layout contains and calls rebuildAct to match the
 * login controls to the session. Login and logout replies come back through afterResponse, which
 * reruns rebuildAct. The static backFrags stack holds the fragment positions that displayView
 * replays when a subclass handles back.
 */
package ir.pellafen.del;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import ir.pellafen.del.auth.AuthHandler;
import ir.pellafen.del.auth.EditProfile;
import ir.pellafen.del.auth.EditProfileAct;
import ir.pellafen.del.auth.LoginListener;
import ir.pellafen.del.auth.SessionManager;
import ir.pellafen.del.dialog.SearchDialog;
import ir.pellafen.del.dialog.SettingsDialog;
import ir.pellafen.del.fav_list.FavsActivity;
import ir.pellafen.del.other_page.AboutHandler;
import ir.pellafen.del.other_page.ContactHandler;
import ir.pellafen.del.other_page.OtherAppHandler;
import ir.pellafen.del.post_page.UserPostsActivity;
import ir.pellafen.del.user_pages.UsersActivity;
import ir.pellafen.del.utils.ShareUtils;

import java.util.Stack;

@SuppressWarnings("deprecation") public class MainActivity extends FragmentActivity implements LoginListener {
	/**
	 * Static, so every MainActivity subclass instance shares one stack; pushBackStack keeps each
	 * position at most once with the newest on top, and 0 resets it.
	 */
	protected static Stack<Integer>		backFrags	= new Stack<Integer>();
	/**
	 * Picks the slide direction in displayView; the only case that builds a fragment sets it to
	 * false before it is read.
	 */
	public static boolean				fromRight	= false;
	protected AuthHandler				auth;
	/**
	 * Lets the anonymous click listeners pass this activity as a Context.
	 */
	MainActivity						oInstance;

	@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.GINGERBREAD) @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		oInstance = this;

		// Request code 0 is handed back unchanged in afterResponse.
		auth = new AuthHandler(oInstance, this, 0);

		// Images are cached in memory and on disk, loader threads run two below normal priority,
		// and LIFO order loads the most recently requested image first.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).defaultDisplayImageOptions(defaultOptions).tasksProcessingOrder(QueueProcessingType.LIFO).build();

		ImageLoader.getInstance().init(config);

		// permitAll lifts StrictMode's main-thread checks, such as network access on the UI
		// thread. The SDK check and the catch keep older platforms from failing here, and any
		// exception is ignored.
		try {
			int sdk = Build.VERSION.SDK_INT;
			if (sdk >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		} catch ( Exception ex ) {

		}

	}

	/**
	 * Rereads the session each call. Logged in shows profileLayout and logout and hides login;
	 * logged out does the reverse. Views missing from the current layout are skipped.
	 */
	public void rebuildAct() {
		if ( new SessionManager(oInstance).isLoggedIn() ) {
			if ( findViewById(R.id.login) != null ) {
				findViewById(R.id.login).setVisibility(View.GONE);
			}
			if ( findViewById(R.id.profileLayout) != null ) {
				findViewById(R.id.profileLayout).setVisibility(View.VISIBLE);
			}
			if ( findViewById(R.id.logout) != null ) {
				findViewById(R.id.logout).setVisibility(View.VISIBLE);
			}
		} else {
			if ( findViewById(R.id.login) != null ) {
				findViewById(R.id.login).setVisibility(View.VISIBLE);
			}
			if ( findViewById(R.id.profileLayout) != null ) {
				findViewById(R.id.profileLayout).setVisibility(View.GONE);
			}
			if ( findViewById(R.id.logout) != null ) {
				findViewById(R.id.logout).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Must run after setContentView, because every lookup searches the current layout. Views the
	 * layout lacks get no listener.
	 */
	protected void setActionEvents() {

		rebuildAct();

		if ( findViewById(R.id.login) != null ) {
			findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// If the session is already logged in, the login view only refreshes
					// visibility instead of opening the dialog.
					if ( !auth.session.isLoggedIn() ) {
						auth.loginPage();
					} else {
						rebuildAct();
					}
				}
			});
		}

		if ( findViewById(R.id.logout) != null ) {
			findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if ( auth.session.isLoggedIn() ) {
						// logout only opens a confirmation dialog, so this rebuildAct shows the
						// unchanged state. The real refresh comes later through afterResponse,
						// once the logout reply is handled.
						auth.logout();
						rebuildAct();
					} else {
						rebuildAct();
					}
				}
			});
		}

		if ( findViewById(R.id.search) != null ) {
			findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					SearchDialog.getInstance(oInstance).show();
				}
			});
		}

		if ( findViewById(R.id.settings) != null ) {
			findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					SettingsDialog.getInstance(oInstance).show();
				}
			});
		}

		if ( findViewById(R.id.users) != null ) {
			findViewById(R.id.users).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Intent i = new Intent(oInstance, UsersActivity.class);
					startActivity(i);
				}
			});
		}

		if ( findViewById(R.id.favs) != null ) {
			findViewById(R.id.favs).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Intent i = new Intent(oInstance, FavsActivity.class);
					startActivity(i);
				}
			});
		}

		if ( findViewById(R.id.profileLayout) != null ) {
			findViewById(R.id.profileLayout).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Intent i = new Intent(oInstance, UserPostsActivity.class);
					// Reads the session user; rebuildAct only shows this view while logged in.
					i.putExtra("username", auth.session.getUser().username);
					startActivity(i);
				}
			});
		}

		if ( findViewById(R.id.edit_profile) != null ) {
			findViewById(R.id.edit_profile).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					startActivity(new Intent(oInstance, EditProfileAct.class));
				}
			});
		}

		if ( findViewById(R.id.share) != null ) {
			findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					ShareUtils.SendText(oInstance, "نرم افزار زیبای \"دلنوشته\" را در کافه بازار ببین: \r\n" + "https://cafebazaar.ir/app/ir.pellafen.del/");
				}
			});
		}

		if ( findViewById(R.id.home) != null ) {
			findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {

					// Compares class simple names. Inside FirstActivity the home button only
					// closes the right drawer. Elsewhere it starts FirstActivity with CLEAR_TOP,
					// which drops activities above an existing FirstActivity in the task, and then
					// finishes this one.
					if ( MainActivity.this.getClass().getSimpleName().equals("FirstActivity") ) {
						if ( getmDrawerLayout().isDrawerOpen(Gravity.RIGHT) ) {
							getmDrawerLayout().closeDrawer(Gravity.RIGHT);
						}
					} else {
						Intent i = new Intent(oInstance, FirstActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}

				}
			});
		}

		if ( findViewById(R.id.contact) != null ) {
			// The contact, about and other-app entries get no listener when the running subclass
			// is the page they would open.
			if ( !getClass().getSimpleName().equals("ContactAct") ) {
				findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// The drawer is closed before the page's handler is shown over it.
						if ( getmDrawerLayout().isDrawerOpen(Gravity.RIGHT) ) {
							getmDrawerLayout().closeDrawer(Gravity.RIGHT);
						}
						new ContactHandler(oInstance).show();
					}
				});
			}
		}

		if ( findViewById(R.id.about) != null ) {
			if ( !getClass().getSimpleName().equals("AboutAct") ) {
				findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if ( getmDrawerLayout().isDrawerOpen(Gravity.RIGHT) ) {
							getmDrawerLayout().closeDrawer(Gravity.RIGHT);
						}
						new AboutHandler(oInstance).show();
					}
				});
			}
		}

		if ( findViewById(R.id.other_app) != null ) {
			if ( !getClass().getSimpleName().equals("OtherAppAct") ) {
				findViewById(R.id.other_app).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if ( getmDrawerLayout().isDrawerOpen(Gravity.RIGHT) ) {
							getmDrawerLayout().closeDrawer(Gravity.RIGHT);
						}
						new OtherAppHandler(oInstance).show();
					}
				});
			}
		}

		try {
			// Shows the trimmed versionName in bold. A NameNotFoundException is only printed,
			// leaving the text unset.
			TextView vText = (TextView) findViewById(R.id.version_text);
			vText.setText(Html.fromHtml("<b> نسخه " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName.trim() + "</b>"));

		} catch ( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}

		// Toggles the right-side drawer open or closed.
		if ( findViewById(R.id.action_right_menu) != null ) {
			findViewById(R.id.action_right_menu).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if ( getmDrawerLayout().isDrawerOpen(Gravity.RIGHT) ) {
						getmDrawerLayout().closeDrawer(Gravity.RIGHT);
					} else {
						getmDrawerLayout().openDrawer(Gravity.RIGHT);
					}
				}
			});

		}

	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {

		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Displaying fragment view for selected nav drawer list item
	 * */
	protected void displayView(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		// Only position 1 builds a fragment, EditProfile. Any other position leaves fragment null,
		// so nothing is replaced and the error is logged.
		switch ( position ) {
			case 1:
				// at position->1 display the EditProfile fragment
				fragment = new EditProfile();
				fromRight = false;
				break;
			default:
				break;

		}

		if ( fragment != null ) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// true slides the new fragment in from the right; false slides it in from the left.
			if ( fromRight ) {
				// animation transaction
				fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
						.replace(R.id.frame_container, fragment).commit();
			} else {
				// animation transaction
				fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.replace(R.id.frame_container, fragment).commit();
			}

			// Closes the drawer holding the slider menu, when the layout has a drawer.
			if ( getmDrawerLayout() != null ) {
				getmDrawerLayout().closeDrawer(getSliderMenu());
			}

		} else {
			// error in creating fragment
			Log.e("MainActivity", "Error in creating fragment");
		}
	}

	/**
	 * Does nothing, so titles set through this call are not applied.
	 */
	@Override public void setTitle(CharSequence title) {
	}

	/**
	 * Results from started activities are ignored.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Looked up in the current content view on every call; returns null when the layout has no
	 * drawer_layout.
	 */
	public DrawerLayout getmDrawerLayout() {
		return (DrawerLayout) findViewById(R.id.drawer_layout);
	}

	public ScrollView getSliderMenu() {
		return (ScrollView) findViewById(R.id.list_slidermenu);
	}

	/**
	 * Example: with the stack [0, 3, 5], pushing 3 removes it and pushes it again, giving [0, 5,
	 * 3]. Pushing 0 from any state gives [0]. Comparing back with 0 unboxes it, so a null argument
	 * throws NullPointerException.
	 */
	public static void pushBackStack(Integer back) {
		if ( back == 0 ) {
			MainActivity.backFrags.clear();
			MainActivity.backFrags.push(0);
		} else if ( MainActivity.backFrags.contains(back) ) {
			// back is an Integer, so this resolves to remove(Object) and removes the value rather
			// than an index.
			MainActivity.backFrags.remove(back);
			MainActivity.backFrags.push(back);
		} else {
			MainActivity.backFrags.push(back);
		}
	}

	/**
	 * AuthHandler calls this after a login or logout reply or a cancelled dialog. isLogin is not
	 * used; rebuildAct rereads the session.
	 */
	@Override public void afterResponse(boolean isLogin, int requestCode) {
		rebuildAct();
	}

}
