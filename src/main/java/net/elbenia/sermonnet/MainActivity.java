/*
 * Hosts the app's one content container and its navigation drawer. onCreate opens the first
 * screen, which is a pushed episode, a studio page or a search page. It then builds the toolbar,
 * the drawer menu and the first-run tutorial, and refreshes subscription data and the launcher
 * badge. Every screen change goes through setCurrentFragment, which replaces whatever sits in
 * R.id.container. The drawer is either a fixed list of eight rows or, for a custom studio, a list
 * built from the JSON in BuildConfig.CUSTOM_STUDIO_CONFIG. Each drawer state change re-syncs the
 * New badge, the donation row and the blog, live and events rows with the studio's current data.
 */
package net.elbenia.sermonnet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.elbenia.sermonnet.adapter.NavigationMenuAdapter;
import net.elbenia.sermonnet.model.Episode;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.model.SubscribeStudio;
import net.elbenia.sermonnet.ui.BaseActivity;
import net.elbenia.sermonnet.ui.fragments.AboutFragment;
import net.elbenia.sermonnet.ui.fragments.EpisodeFragment;
import net.elbenia.sermonnet.ui.fragments.EventsListFragment;
import net.elbenia.sermonnet.ui.fragments.LiveBroadcastsFragment;
import net.elbenia.sermonnet.ui.fragments.NewFragment;
import net.elbenia.sermonnet.ui.fragments.PlaylistSearchFragment;
import net.elbenia.sermonnet.ui.fragments.RSSViewer;
import net.elbenia.sermonnet.ui.fragments.SearchFragment;
import net.elbenia.sermonnet.ui.fragments.SettingsFragment;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;
import net.elbenia.sermonnet.ui.fragments.SubscriptionFragment;
import net.elbenia.sermonnet.ui.fragments.WebViewer;
import net.elbenia.sermonnet.utils.FontManager;
import net.elbenia.sermonnet.utils.services.RegistrationIntentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	public  FontManager fontManager = new FontManager();
	/**
	 * Set in onCreate, so getInstance() returns the most recently created MainActivity.
	 */
	private static MainActivity instance;
	/**
	 * Static, so the tutorial shows at most once per process, even when the activity is recreated.
	 */
	private static boolean isTutorialShowed = false;
	/**
	 * Wall-clock time in ms of the last back press on the root screen. It is 0 until the first
	 * press, so the first press can never exit.
	 */
	private static long lastBackPressTime;
	/**
	 * Loaded in onCreate and reloaded on every drawer state change. The blog row reads its RSS
	 * link and artwork from it. It stays null when Studio.fromId finds no studio.
	 */
	private Studio customStudio;

	private Tracker analyticsTracker;
	/**
	 * Holds the drawer rows. Rows are located by title or icon resource rather than fixed
	 * positions, because the blog, live and events rows can be inserted or removed later.
	 */
	private NavigationMenuAdapter menuAdapter;
	private DrawerLayout drawerlayout;
	private LinearLayout drawerContainer;

	/**
	 * The first screen is chosen before the toolbar and drawer are built, and the subscription
	 * refresh runs last, after the drawer rows exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// From here on, getInstance() hands out this activity.
		instance = this;

		SermonApplication application = (SermonApplication) getApplication();
		analyticsTracker = application.getDefaultTracker();
		// The studio is loaded on every create, also after a restore or from a push notification,
		// because the blog item reads customStudio later.
		if (isCustomStudio()) {
			customStudio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
		}

		// Build the first screen only on a fresh start, where a push notification places its episode
		// instead. After a restore the FragmentManager puts back the old container fragment, so
		// neither may replace it here and throw that state away.
		if (savedInstanceState == null && getSupportFragmentManager().getBackStackEntryCount() == 0 && !isFromPushNotification()) {
			// start fragment by settings
			if (!isCustomStudio()) {
				// A subscribed user starts on the default studio's page. Otherwise the search page
				// opens as if menu row 0 had been picked.
				if (isSubscribed()) {
					long studioId = net.elbenia.sermonnet.model.SubscribeStudio.getDefaultStudioId();
					Fragment fragment = new StudioFragment();
					Bundle bundle = new Bundle();
					bundle.putLong("STUDIO_ID", studioId);
					fragment.setArguments(bundle);

					setCurrentFragment(fragment, false);
				}
				else {
					Fragment fragment = new SearchFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("MENU_POSITION", 0);
					fragment.setArguments(bundle);

					setCurrentFragment(fragment, false);
				}
			}
			else {
				// A custom studio build opens its own studio page, keyed by the build-time id.
				long studioId = BuildConfig.CUSTOM_STUDIO_ID;
				Fragment fragment = new StudioFragment();
				Bundle bundle = new Bundle();
				bundle.putLong("STUDIO_ID", studioId);
				fragment.setArguments(bundle);

				setCurrentFragment(fragment, false);
			}
		}

		initToolBar();
		initNavigationView();
		setupTutorialView();

		// Refresh needs the settings_refresh preference (default true) and a studio to follow. The
		// launcher badge is updated only when settings_show_badge is also on, which defaults to
		// true as well.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref.getBoolean("settings_refresh", true) && (isSubscribed() || isCustomStudio())) {
			// refresh subscribed channels
			SubscribeStudio.cacheSubscribedStudios();
			updateSubscribedChannelsData();
			if (pref.getBoolean("settings_show_badge", true)) {
				// to update counter on the app icon
				setUpBadgeData();
			}
		}

		// Started on every onCreate, including recreations after rotation.
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}

	/**
	 * A default studio id of -1 counts as no subscription.
	 */
	private boolean isSubscribed() {
		return SubscribeStudio.getDefaultStudioId() != -1;
	}

	/**
	 * Adds nothing beyond what BaseActivity provides.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds the drawer rows and wires two listeners. The badge count for the New or postings row
	 * comes from BADGE_TOTAL_NEW_EPISODE in this activity's private preferences, and is 0 when
	 * unset.
	 */
	private void initNavigationView() {
		drawerlayout = findViewById(R.id.drawerLayout);
		drawerContainer = findViewById(R.id.navigation);
		ListView drawerList = findViewById(R.id.navigation_list);

		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		int newSubsEpisodes = pref.getInt("BADGE_TOTAL_NEW_EPISODE", 0);

		menuAdapter = new NavigationMenuAdapter(this);

		if (!isCustomStudio()) {
			// Fixed layout with positions 0 to 7. Only the New row at 3 carries a badge.
			menuAdapter.addMenuItem(0, R.string.menu_sermons, R.drawable.menu_sermons, 0);
			menuAdapter.addMenuItem(1, R.string.menu_ministries, R.drawable.menu_home, 0);
			menuAdapter.addMenuItem(2, R.string.menu_subscribed_channels, R.drawable.menu_subscribed_channels, 0);
			menuAdapter.addMenuItem(3, R.string.menu_new, R.drawable.menu_new, newSubsEpisodes);
			menuAdapter.addMenuItem(4, R.string.menu_live_broadcasts, R.drawable.menu_live_broadcasts, 0);
			menuAdapter.addMenuItem(5, R.string.menu_bible, R.drawable.menu_bible, 0);
			menuAdapter.addMenuItem(6, R.string.menu_settings, R.drawable.menu_settings, 0);
			menuAdapter.addMenuItem(7, R.string.menu_about, R.drawable.menu_about, 0);
		}
		else {
			// elementIndex counts only the rows actually added, so skipped entries leave no gaps.
			// For example, items [ministry, foo, blog] put ministry at 0 and blog at 1.
			int elementIndex = 0;
			final JSONArray menu = parseCustomMenuConfig();

			// A config that fails to parse yields null. Both null and an empty items array fall
			// back to the default list of eight rows.
			if (menu != null && menu.length() > 0) {
				for (int i = 0; i < menu.length(); i++) {
					try {
						JSONObject menuEntry = menu.getJSONObject(i);
						String menuItem = menuEntry.getString("key");
						String menuTitle = menuEntry.getString("title");

						// Keys outside these eight cases add no row. The icon chosen here matters,
						// because custom-menu clicks are matched by icon resource, not by title.
						switch (menuItem) {
							// Ministry
							case "ministry":
								menuAdapter.addMenuItem(elementIndex++, menuTitle, R.drawable.menu_home, 0);
								break;
							//Search
							case "postings":
								menuAdapter.addMenuItem(elementIndex++, menuTitle, R.drawable.ic_search_white_24dp, newSubsEpisodes);
								break;
							//Blog
							case "blog":
								menuAdapter.addMenuItem(elementIndex++, menuTitle, R.drawable.ic_rss_feed_white_24dp, 0);
								break;
							//Live streaming
							case "lives":
								menuAdapter.addMenuItem(elementIndex++, menuTitle, R.drawable.menu_live_broadcasts, 0);
								break;
							//About & links
							case "about":
								menuAdapter.addMenuItem(elementIndex++, menuTitle, R.drawable.menu_about, 0);
								break;
							//Events
							case "events":
								menuAdapter.addMenuItem(elementIndex++, menuTitle, R.drawable.ic_date_range_white_24dp, 0);
								break;
							//Bible
							case "bible":
								menuAdapter.addMenuItem(elementIndex++, menuTitle, R.drawable.menu_bible, 0);
								break;
							//Settings
							case "settings":
								menuAdapter.addMenuItem(elementIndex++, menuTitle, R.drawable.menu_settings, 0);
								break;
						}
					}
					catch (JSONException e) {
						// An entry missing key or title is skipped, and the rest of the list is
						// still read.
						continue;
					}
				}
			}
			else {
				// Default custom layout. The blog sits at 2 and live broadcasts at 3, the same
				// positions the drawer listener uses when it re-adds them.
				menuAdapter.addMenuItem(0, R.string.custom_menu_home_studio, R.drawable.menu_home, 0);
				menuAdapter.addMenuItem(1, R.string.custom_menu_new_search, R.drawable.ic_search_white_24dp, newSubsEpisodes);
				menuAdapter.addMenuItem(2, R.string.custom_menu_blog, R.drawable.ic_rss_feed_white_24dp, 0);
				menuAdapter.addMenuItem(3, R.string.menu_live_broadcasts, R.drawable.menu_live_broadcasts, 0);
				menuAdapter.addMenuItem(4, R.string.custom_menu_about, R.drawable.menu_about, 0);
				menuAdapter.addMenuItem(5, R.string.custom_menu_events, R.drawable.ic_date_range_white_24dp, 0);
				menuAdapter.addMenuItem(6, R.string.menu_bible, R.drawable.menu_bible, 0);
				menuAdapter.addMenuItem(7, R.string.menu_settings, R.drawable.menu_settings, 0);
			}
		}
		drawerList.setAdapter(menuAdapter);

		// navigation menu drawer closed/opened
		drawerlayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {

			}

			@Override
			public void onDrawerClosed(View drawerView) {

			}

			// The other three callbacks are empty, so all syncing happens here. A drag then runs
			// it several times, once for each move between dragging, settling and idle.
			@Override
			public void onDrawerStateChanged(int newState) {
				// This runs on every drawer state change, whether or not some view has focus.
				hideKeyboard();
				// Refreshes the New badge from preferences and shows or hides the donation row.
				setupAppBySettings();
				setupDonateButtonForCustomApp();

				// Reloaded each time, so the row checks below follow the studio's current data.
				// This also replaces the copy loaded in onCreate.
				customStudio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
				if(customStudio!=null) {
					int indexBlog = menuAdapter.findMenuItem(R.drawable.ic_rss_feed_white_24dp);
					// The blog row is added at position 2 when the studio has an RSS link and no
					// row exists yet. It is removed once the link is gone.
					if (customStudio.getRssLink() != null && indexBlog < 0) {
						menuAdapter.addMenuItem(2, R.string.custom_menu_blog, R.drawable.ic_rss_feed_white_24dp, 0);
					}
					else if (customStudio.getRssLink() == null && indexBlog >= 0) {
						menuAdapter.removeMenuItem(indexBlog);
					}

					// Found again, as the blog item may just have been added or removed.
					indexBlog = menuAdapter.findMenuItem(R.drawable.ic_rss_feed_white_24dp);
					int indexLiveBroadcasts = menuAdapter.findMenuItem(R.drawable.menu_live_broadcasts);
					if (customStudio.hasLives() && indexLiveBroadcasts < 0) {
						// The live row goes right after the blog, or at 2 when there is no blog.
						// Blog at 2 gives 3; no blog gives 2.
						int index = (indexBlog >= 0) ? indexBlog + 1 : 2;
						menuAdapter.addMenuItem(index, R.string.menu_live_broadcasts, R.drawable.menu_live_broadcasts, 0);
					}
					else if (!customStudio.hasLives() && indexLiveBroadcasts >= 0) {
						menuAdapter.removeMenuItem(indexLiveBroadcasts);
					}

					int indexEvents = menuAdapter.findMenuItem(R.drawable.ic_date_range_white_24dp);
					if(customStudio.hasEvents() && indexEvents < 0){
						// The events row is inserted at the About row's position, pushing About
						// down by one. About is found by its custom_menu_about title, not by its
						// icon.
						int indexAbout = menuAdapter.findMenuItem(getString(R.string.custom_menu_about));
						menuAdapter.addMenuItem(indexAbout,R.string.custom_menu_events, R.drawable.ic_date_range_white_24dp,0);
					}else if(!customStudio.hasEvents() && indexEvents >= 0){
						menuAdapter.removeMenuItem(indexEvents);
					}
				}

				// A single refresh after every change to the list.
				menuAdapter.notifyDataSetChanged();
			}
		});

		// navigation menu items
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Each click first empties the back stack, so the chosen screen becomes the new root.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clearBackStack();

				Bundle bundle = new Bundle();

				// Clears the activated state on all rows, then marks only the clicked one.
				parent.dispatchSetActivated(false);
				view.setActivated(true);

				// Fixed-menu rows are matched by title text. Custom-menu rows are matched by icon
				// resource, since their titles come from config and can be anything.
				if (!isCustomStudio()) {
					if (menuAdapter.getItem(position).equals(getString(R.string.menu_sermons))) {
						Fragment fragment = new SearchFragment();
						// Sermons and ministries both open SearchFragment and differ only in the
						// MENU_POSITION passed.
						bundle.putInt("MENU_POSITION", position);
						fragment.setArguments(bundle);
						setCurrentFragment(fragment, false);
					}
					else if (menuAdapter.getItem(position).equals(getString(R.string.menu_ministries))) {
						Fragment fragment = new SearchFragment();
						bundle.putInt("MENU_POSITION", position);
						fragment.setArguments(bundle);
						setCurrentFragment(fragment, false);
					}
					else if (menuAdapter.getItem(position).equals(getString(R.string.menu_subscribed_channels))) {
						Fragment fragment = new SubscriptionFragment();
						setCurrentFragment(fragment, false);
					}
					else if (menuAdapter.getItem(position).equals(getString(R.string.menu_new))) {
						Fragment fragment = new NewFragment();
						setCurrentFragment(fragment, false);
					}
					else if (menuAdapter.getItem(position).equals(getString(R.string.menu_live_broadcasts))) {
						Fragment fragment = new LiveBroadcastsFragment();
						setCurrentFragment(fragment, false);

						//Google analytics
						analyticsTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Live Broadcasts")
								.setAction("From Menu")
								.build());
					}
					else if (menuAdapter.getItem(position).equals(getString(R.string.menu_bible))) {
						Fragment fragment = new WebViewer();
						bundle = new Bundle();
						// TITLE and LINK set what WebViewer shows, and BIBLE marks this as the
						// bible viewer.
						bundle.putString("TITLE", getString(R.string.menu_bible));
						bundle.putString("LINK", "https://www.bible.com");
						bundle.putBoolean("BIBLE", true);
						fragment.setArguments(bundle);
						setCurrentFragment(fragment, false);

						//Google analytics
						analyticsTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Menu")
								.setAction("Bible")
								.build());
					}
					else if (menuAdapter.getItem(position).equals(getString(R.string.menu_settings))) {
						SettingsFragment settingsFragment = new SettingsFragment();
						setCurrentFragment(settingsFragment, false);

						//Google analytics
						analyticsTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Menu")
								.setAction("Settings")
								.build());
					}
					else if (menuAdapter.getItem(position).equals(getString(R.string.menu_about))) {
						Fragment fragment = new AboutFragment();
						setCurrentFragment(fragment, false);

						//Google analytics
						analyticsTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Menu")
								.setAction("About")
								.build());
					}
				}
				else {
					// findMenuItem gives a negative index when no row has the icon. That never
					// equals a clicked position, so an absent row simply never matches.
					if (menuAdapter.findMenuItem(R.drawable.menu_live_broadcasts) == position) {
						Fragment fragment = new LiveBroadcastsFragment();
						bundle.putLong("STUDIO_ID", BuildConfig.CUSTOM_STUDIO_ID);
						fragment.setArguments(bundle);
						setCurrentFragment(fragment, false);

						//Google analytics
						analyticsTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Live Broadcasts")
								.setAction("From Menu")
								.build());
					}
					else if (menuAdapter.findMenuItem(R.drawable.menu_home) == position) {
						Fragment fragment = new StudioFragment();
						bundle.putLong("STUDIO_ID", BuildConfig.CUSTOM_STUDIO_ID);
						fragment.setArguments(bundle);
						setCurrentFragment(fragment, false);
					}
					else if (menuAdapter.findMenuItem(R.drawable.ic_date_range_white_24dp) == position) {
						Fragment fragment = new EventsListFragment();
						setCurrentFragment(fragment, false);
					}
					else if (menuAdapter.findMenuItem(R.drawable.ic_search_white_24dp) == position) {
						Fragment fragment = new PlaylistSearchFragment();
						bundle.putLong("STUDIO_ID", BuildConfig.CUSTOM_STUDIO_ID);
						// The clicked row's title, which can come from config, is passed on as
						// STUDIO_NAME.
						bundle.putString("STUDIO_NAME", menuAdapter.getItem(position));
						fragment.setArguments(bundle);
						setCurrentFragment(fragment, false);
					}
					else if (menuAdapter.findMenuItem(R.drawable.menu_bible) == position) {
						Fragment fragment = new WebViewer();
						bundle = new Bundle();
						bundle.putString("TITLE", menuAdapter.getItem(position));
						bundle.putString("LINK", "https://www.bible.com");
						bundle.putBoolean("BIBLE", true);
						fragment.setArguments(bundle);
						setCurrentFragment(fragment, false);

						//Google analytics
						analyticsTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Menu")
								.setAction("Bible")
								.build());
					}
					else if (menuAdapter.findMenuItem(R.drawable.menu_settings) == position) {
						SettingsFragment settingsFragment = new SettingsFragment();
						setCurrentFragment(settingsFragment, false);

						//Google analytics
						analyticsTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Menu")
								.setAction("Settings")
								.build());
					}
					else if (menuAdapter.findMenuItem(R.drawable.menu_about) == position) {
						Fragment fragment = new AboutFragment();
						setCurrentFragment(fragment, false);

						//Google analytics
						analyticsTracker.send(new HitBuilders.EventBuilder()
								.setCategory("Menu")
								.setAction("About")
								.build());
					}
					else if(menuAdapter.findMenuItem(R.drawable.ic_rss_feed_white_24dp) == position) {
						// customStudio is null when the studio could not be loaded, and a short
						// error toast is shown instead of the feed.
						if(customStudio != null) {
							bundle.putString("RSS_LINK", customStudio.getRssLink());
							bundle.putString("BACKGROUND", customStudio.getArtwork());
							RSSViewer rssFragment = new RSSViewer();
							rssFragment.setArguments(bundle);
							setCurrentFragment(rssFragment, false);
						}
						else {
							Toast.makeText(MainActivity.this, R.string.error_bad_internet, Toast.LENGTH_SHORT).show();
						}
					}
				}

				// Runs for every click, even one that matched no row.
				drawerlayout.closeDrawer(drawerContainer);
			}
		});
	}

	/*
	* Show View for making donation for custom studio
	*/
	private void setupDonateButtonForCustomApp() {
		if (isCustomStudio()) {
			final Studio studio = Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID);
			TextView donate_btn = findViewById(R.id.custom_donation);
			View donateBtnSeparator = findViewById(R.id.donate_separator);
			if (studio != null && studio.getDonateFromDB() != null) {
				donate_btn.setVisibility(View.VISIBLE);
				donateBtnSeparator.setVisibility(View.VISIBLE);
				donate_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Fragment paypal = new WebViewer();
						Bundle bundle = new Bundle();
						bundle.putBoolean("PAYPAL", true);
						bundle.putString("paypal_title", studio.getDonateFromDB().getTitle());
						bundle.putString("paypal_message", studio.getDonateFromDB().getMessage());
						bundle.putString("paypal_email", studio.getDonateFromDB().getEmail());
						bundle.putString("paypal_currency", studio.getDonateFromDB().getCurrency());
						paypal.setArguments(bundle);
						// Unlike drawer screens, the donation page goes on the back stack, so back
						// returns to the screen under it.
						setCurrentFragment(paypal, true);
						getDrawerlayout().closeDrawer(drawerContainer);
					}
				});
			}
			else {
				donate_btn.setVisibility(View.GONE);
				donateBtnSeparator.setVisibility(View.GONE);
			}
		}
	}

	// init toolbar
	private void initToolBar() {
		Toolbar toolBar = findViewById(R.id.toolbar);
		setSupportActionBar(toolBar);

		// Guards a layout or theme without a toolbar. The menu icon stands in for the up arrow
		// until navIconChange swaps it.
		if (getSupportActionBar() != null && toolBar != null) {
			getSupportActionBar().setTitle(R.string.app_name);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolBar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
		}
	}

	// set fragment on primary container
	public void setCurrentFragment(Fragment fragment, boolean addToBackStack) {
		// Does nothing once the activity is finishing. commit() runs later on the main thread, so
		// findFragmentById sees the new fragment only after that.
		if (!isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.replace(R.id.container, fragment);
			if (addToBackStack) {
				// Only back-stacked replacements can be undone with back. Other replacements
				// discard the previous fragment.
				ft.addToBackStack(null);
			}
			ft.commit();
		}
	}

	public DrawerLayout getDrawerlayout() {
		return drawerlayout;
	}

	// update subscribed channels data
	public void updateSubscribedChannelsData() {
		// Reads the last update time, stored in seconds and 0 on first run. It asks
		// SubscribeStudio for updates since then, then stores the current time as the new mark.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		long lastUpdate = prefs.getLong("LAST_SUBSCRIPTION_UPDATE", 0);
		Calendar calendar = Calendar.getInstance();
		// Milliseconds become whole seconds: 1,700,000,123,456 ms is stored as 1,700,000,123.
		long currentDate = calendar.getTimeInMillis() / 1000;
		SubscribeStudio.getSubscriptionUpdates(lastUpdate, prefs);
		prefs.edit().putLong("LAST_SUBSCRIPTION_UPDATE", currentDate).apply();
	}

	// update badge number on the app icon
	public void setUpBadgeData() {
		// Uses the same key as the New row's badge, so the icon and the menu show one count.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		int badgeCount = pref.getInt("BADGE_TOTAL_NEW_EPISODE", 0);
		ShortcutBadger.applyCount(this, badgeCount);
	}

	// update "New" item in the menu
	public void setupAppBySettings() {
		// Runs only with settings_refresh on. In custom builds the row is looked up by the
		// custom_menu_new_search title, otherwise by menu_new. The icon badge is updated only when
		// that row is found.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref.getBoolean("settings_refresh", true)) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			int newSubsEpisodes = prefs.getInt("BADGE_TOTAL_NEW_EPISODE", 0);

			int index = isCustomStudio() ? menuAdapter.findMenuItem(getString(R.string.custom_menu_new_search)) : menuAdapter.findMenuItem(getString(R.string.menu_new));
			if (index >= 0) {
				menuAdapter.setBadgeNumber(index, newSubsEpisodes);
				menuAdapter.notifyDataSetChanged();
				if (pref.getBoolean("settings_show_badge", true)) {
					setUpBadgeData();
				}
			}
		}
	}

	private void clearBackStack() {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, down to an empty stack.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * More than a check. When the intent's episode extra parses, this opens that episode and
	 * returns true, which makes onCreate skip its default screen. A missing extra returns false,
	 * and bad JSON is logged and returns false.
	 */
	private boolean isFromPushNotification() {
		boolean success = false;
		Intent intent = getIntent();
		if (intent != null) {
			String episodeString = intent.getStringExtra("episode");
			if (episodeString != null) {
				try {
					JSONObject jsonObject = new JSONObject(episodeString);
					Episode episode = new Episode(jsonObject);
					Fragment fragment = new EpisodeFragment();
					Bundle bundle = new Bundle();
					bundle.putLong("PLAYLIST_ID", episode.getPlaylistId());
					bundle.putLong("EPISODE_ID", episode.getEpisodeId());
					fragment.setArguments(bundle);
					setCurrentFragment(fragment, false);
					success = true;
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	public static MainActivity getInstance() {
		return instance;
	}

	public Tracker getAnalyticsTracker() {
		return analyticsTracker;
	}

	/**
	 * Static, so other classes can branch on the build type without an instance. Every
	 * custom-studio path in this activity is chosen by it.
	 */
	public static boolean isCustomStudio() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then steps back in a web page's history, then pops the
		// back stack. Only on a root screen does the double-press exit apply.
		if (drawerlayout.isDrawerOpen(Gravity.START)) {
			drawerlayout.closeDrawer(Gravity.START);
		}
		else {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if (fragment instanceof WebViewer && ((WebViewer) fragment).getWebView().canGoBack()) {
				((WebViewer) fragment).getWebView().goBack();
			}
			else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				// A second press within 2000 ms exits. For example, a press at 10,000 ms stores
				// 10,000, and a press at 11,500 gives 12,000 > 11,500, so the app exits.
				// lastBackPressTime is static, so it outlives this activity instance.
				if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
					super.onBackPressed();
				}
				else {
					Toast.makeText(getBaseContext(), getString(R.string.exit_from_app),
							Toast.LENGTH_SHORT).show();
				}
				lastBackPressTime = System.currentTimeMillis();
			}
			else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * When the blocked studio is the root screen, it is replaced by the subscription list.
	 * Otherwise back leaves the page opened over it. Either way, whether it was the root is passed
	 * on to Studio.removeBlockedStudio.
	 */
	public void deletedStudioAction(long studio_id) {
		boolean isDefaultStudio = false;
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 &&
				getSupportFragmentManager().findFragmentById(R.id.container) instanceof StudioFragment) {
			isDefaultStudio = true;
		}

		Studio.removeBlockedStudio(studio_id, isDefaultStudio);
		Toast.makeText(this, getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();

		if (isDefaultStudio) {
			Fragment subscribesFragment = new SubscriptionFragment();
			setCurrentFragment(subscribesFragment, false);
		}
		else {
			onBackPressed();
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// In touch mode no view may have focus, and then there is no keyboard to hide.
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Nothing is recorded unless Fabric is initialized. Null ids are stored as 0.
	 */
	public static void setCrashlyticsLoggingVariables(Long studio_id, Long episode_id) {
		if (Fabric.isInitialized()) {
			if (studio_id != null) {
				Crashlytics.setLong("STUDIO ID", studio_id);
			}
			else {
				Crashlytics.setLong("STUDIO ID", 0);
			}

			if (episode_id != null) {
				Crashlytics.setLong("EPISODE ID", episode_id);
			}
			else {
				Crashlytics.setLong("EPISODE ID", 0);
			}

			// UTC epoch in whole seconds, alongside the display name of the device's default time
			// zone.
			long time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
			Crashlytics.setLong("TIME", time);

			Crashlytics.setString("TIMEZONE", TimeZone.getDefault().getDisplayName());
		}
	}

	/**
	 * Shows the back arrow while anything is on the back stack and the menu icon at the root.
	 * Callers must invoke it after each stack change, since nothing here listens for changes.
	 */
	public void navIconChange() {
		if (getSupportActionBar() != null) {
			if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_keyboard_backspace_black_24dp);
			}
			else {
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
			}
		}
	}

	private void setupTutorialView() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int count = prefs.getInt("COUNT_OF_APP_RUNS", 0);

		// Shown only while the stored run count is at most 2, once per process, and never for
		// custom studios.
		if (count <= 2 && !isTutorialShowed && !isCustomStudio()) {
			isTutorialShowed = true;
			final View tutorialLayout = findViewById(R.id.tutorial_guide);
			View tutorialBackground = findViewById(R.id.tutorial_background);
			if (tutorialLayout != null && tutorialBackground != null) {
				tutorialLayout.setVisibility(View.VISIBLE);
				// Centred at the horizontal margin plus 12 dp on both axes, with a 20 dp radius.
				// At density 2 with a 32 px margin, the centre is at 56 px and the radius is 40
				// px.
				float holeCentre = getResources().getDimension(R.dimen.activity_horizontal_margin) + 12 * getResources().getDisplayMetrics().density;
				float radius = 20 * getResources().getDisplayMetrics().density;

				// A full-screen black bitmap sized from the default display.
				Bitmap bitmap = Bitmap.createBitmap(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				canvas.drawColor(Color.BLACK);

				// cut a transparent hole around the navigation icon
				paint.setColor(Color.TRANSPARENT);
				// CLEAR sets the pixels under the circle to zero alpha, whatever the paint colour.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawCircle(holeCentre, holeCentre, radius, paint);
				canvas.save();
				BitmapDrawable background = new BitmapDrawable(bitmap);

				tutorialBackground.setBackgroundDrawable(background);
				View button = findViewById(R.id.tutorial_exit_button);
				if (button != null) {
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only hides the overlay; the static flag keeps it hidden for the rest
							// of the process.
							tutorialLayout.setVisibility(View.GONE);
						}
					});
				}
			}
		}
	}

	/**
	 * Parse custom menu config.
	 *
	 * @return Return config as JSONArray if it parses properly else null.
	 */
	private JSONArray parseCustomMenuConfig() {
		JSONArray items = null;
		try {
			// Expects {"menu":{"items":[...]}}. Any missing level or bad JSON throws, is logged
			// and leaves null.
			JSONObject config = new JSONObject(BuildConfig.CUSTOM_STUDIO_CONFIG);
			items = config
					.getJSONObject("menu")
					.getJSONArray("items");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Get view ministry button title from the custom config.
	 *
	 * @return Return the view ministry button title as string if it parses properly else null
	 */
	public static String getViewMinistryButtonTitle() {
		String title = null;
		try {
			// Follows posting, then page, then view_ministry. Any missing key or bad JSON is
			// logged and gives null.
			JSONObject item = new JSONObject(BuildConfig.CUSTOM_STUDIO_CONFIG)
					.getJSONObject("posting")
					.getJSONObject("page")
					.getJSONObject("view_ministry");

			if (item != null) {
				title = item.getString("title");
			}

		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return title;
	}
}
